/*
 * Draws a scaled drop-down menu of three rows (share, navigate and favourite) inside an
 * animated-visibility scope. Every size is multiplied by scale, so the caller sets the menu's
 * overall size; for example, scale 1.5 gives a width of 315 dp. Each row's click first calls
 * onDismiss and then does its action. The share row sends the station name through a chooser, and
 * the navigate row tries a route-planning URI, then falls back to a geo URI. The favourite state
 * is owned by the caller and only read here, to pick the row's label and icon colour, while the
 * toggle itself is handed to onToggleFavorite.
 */
package com.peldatec.app.ui.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldatec.app.ui.components.SfIconMapFill
import com.peldatec.app.ui.components.SfIconShare
import com.peldatec.app.ui.components.SfIconStarFill
import com.peldatec.app.ui.detail.panes.IosMenuDivider
import com.peldatec.app.ui.detail.panes.IosMenuRow

/**
 * 导航下拉菜单内容组件
 */
@Composable
internal fun AnimatedVisibilityScope.NavMenuDropdownContent(
    scale: Float,
    onDismiss: () -> Unit,
    stationName: String,
    context: Context,
    latitude: Double,
    longitude: Double,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit
) {
    // 下拉菜单
    Column(
        modifier = Modifier
            .width((210 * scale).dp)
            .shadow(
                elevation = (16 * scale).dp,
                shape = RoundedCornerShape((13 * scale).dp),
                clip = false,
                spotColor = Color.Black.copy(alpha = 0.18f),
                ambientColor = Color.Black.copy(alpha = 0.08f)
            )
            .clip(RoundedCornerShape((13 * scale).dp))
            .background(Color(0xFFF8F8F8)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 分享
        IosMenuRow(text = "分享", trailing = {
            val iconSize = (20 * scale).dp
            SfIconShare(color = Color(0xFF007AFF), modifier = Modifier.size(iconSize), size = iconSize)
        }, scale = scale, onClick = {
            onDismiss()
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // The plain-text type lets any app that accepts text appear in the chooser, and
                // the shared message holds only the station name, not its coordinates.
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "查看潮汐站：$stationName")
            }
            context.startActivity(Intent.createChooser(shareIntent, "分享"))
        })
        IosMenuDivider(scale)
        // 导航
        IosMenuRow(text = "导航", trailing = {
            val iconSize = (20 * scale).dp
            SfIconMapFill(color = Color(0xFF007AFF), modifier = Modifier.size(iconSize), size = iconSize)
        }, scale = scale, onClick = {
            onDismiss()
            val uri = Uri.parse("amapuri://route/plan?dlat=$latitude&dlon=$longitude&dname=$stationName&dev=0&t=0")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                // Throws ActivityNotFoundException when no app handles this scheme, which sends
                // control to the geo fallback below.
                context.startActivity(intent)
            } catch (_: Exception) {
                // The coordinates go in both the path and the query, with the station name in
                // parentheses as the pin's label; for example, 30.5, 122.1 and name A give
                // geo:30.5,122.1?q=30.5,122.1(A).
                val geoUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude($stationName)")
                // With no map app at all, nothing opens rather than the app crashing.
                try { context.startActivity(Intent(Intent.ACTION_VIEW, geoUri)) } catch (_: Exception) {}
            }
        })
        IosMenuDivider(scale)
        // 收藏（动态显示）
        IosMenuRow(text = if (isFavorite) "取消收藏" else "收藏", trailing = {
            val iconSize = (20 * scale).dp
            SfIconStarFill(color = Color(if (isFavorite) 0xFF8E8E93 else 0xFFFF9F0A), modifier = Modifier.size(iconSize), size = iconSize)
        }, scale = scale, onClick = {
            onDismiss()
            onToggleFavorite()
        })
    }
}
