package com.peldatec.app.ui.detail.panes

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── iOS-style menu dropdown with AnimatedVisibilityScope ──
private class WeatherMenuDropdownAnimatedContent(
    private val scale: Float,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val stationName: String,
    private val latitude: Double,
    private val longitude: Double,
    private val isFavorite: Boolean,
    private val onToggleFavorite: () -> Unit
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Every size is multiplied by scale, so at scale 1.5 the corner radius is 19.5dp and the
        // width is 315dp.
        val shape = RoundedCornerShape(13.dp * scale)
        // The shadow comes before the clip so it is drawn outside the rounded shape; the clip then
        // rounds only the background and rows.
        Column(
            modifier = Modifier
                .width(210.dp * scale)
                .shadow(
                    elevation = 16.dp * scale,
                    shape = shape,
                    ambientColor = Color.Black.copy(alpha = 0.08f),
                    spotColor = Color.Black.copy(alpha = 0.18f)
                )
                .clip(shape)
                .background(Color(0xFFF8F8F8)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The keys list every captured value, so the remembered lambda never keeps a stale
            // station name or context.
            val onShare = remember(onDismiss, context, stationName) {
                {
                    // Each action dismisses the menu first, so it is already closed when another
                    // activity opens or a call throws.
                    onDismiss()
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, "查看潮汐站：$stationName")
                    }
                    // The chooser is shown on every share instead of reusing a default app.
                    context.startActivity(Intent.createChooser(shareIntent, "分享"))
                }
            }
            IosMenuRow(
                label = "分享",
                icon = { ShareIcon(scale) },
                scale = scale,
                onClick = onShare
            )
            IosMenuDivider(scale)
            val onNavigate = remember(onDismiss, latitude, longitude, stationName, context) {
                {
                    onDismiss()
                    val uri = Uri.parse("amapuri://route/plan?dlat=$latitude&dlon=$longitude&dname=$stationName&dev=0&t=0")
                    try {
                        // This throws when no installed app handles the amapuri scheme, which
                        // sends control to the geo URI below.
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: Exception) {
                        // Fall back to a generic geo URI when the map app is not installed
                        val geoUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude($stationName)")
                        context.startActivity(Intent(Intent.ACTION_VIEW, geoUri))
                    }
                }
            }
            IosMenuRow(
                label = "导航",
                icon = { NavigateIcon(scale) },
                scale = scale,
                onClick = onNavigate
            )
            IosMenuDivider(scale)
            // The label shows the current state; the toggle runs only after the menu is dismissed.
            val favoriteLabel = if (isFavorite) "取消收藏" else "收藏"
            val onFavorite = remember(onDismiss, onToggleFavorite) {
                {
                    onDismiss()
                    onToggleFavorite()
                }
            }
            IosMenuRow(
                label = favoriteLabel,
                icon = { FavoriteIcon(isFavorite, scale) },
                scale = scale,
                onClick = onFavorite
            )
        }
    }
}
