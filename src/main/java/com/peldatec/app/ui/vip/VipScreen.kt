/*
 * Renders a scrollable VIP upsell page in Compose: a gradient hero with a layered wave edge, a
 * free-versus-VIP feature table, a price card, a purchase button and an agreement note, with a
 * back bar laid over the top. Every size and font size is multiplied by the scale read from
 * LocalWeatherScale, so the whole layout grows or shrinks together. The scroll position drives the
 * overlay: as the page scrolls through about the hero height, the bar's background fades in and
 * its text changes colour. Purchase state comes from VipViewModel. The screen calls purchase(),
 * then reads back a loading flag, which disables the button, and an error message, which appears
 * in red below it.
 */
package com.peldatec.app.ui.vip

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.ui.components.SfIconCheckmark
import com.peldatec.app.ui.components.SfIconCheckmarkSealFill
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

/**
 * Gold accent pair for the VIP column, the header cell and the price badge; GoldBg is also used at
 * reduced alpha as a column tint.
 */
private val GoldText = Color(0xFFCC941A)
private val GoldBg   = Color(0xFFFFEDB2)
private val PageBg   = Color(0xFFFAFAFA)
/**
 * Hairline colour for the table border and dividers; its low alpha keeps it faint on both white
 * rows and the alternating tinted rows.
 */
private val Sep      = Color(0xFF3C3C43).copy(alpha = 0.08f)

/**
 * Table content in display order; each entry pairs a title with whether the free tier includes it,
 * read later as title and hasFree. Only the free column depends on the flag, since the VIP column
 * draws a checkmark for every row. Adding an entry adds a row and, unless it is last, a divider
 * below it.
 */
private val featureRows = listOf(
    Feature("今明两天潮汐预报", true),
    Feature("七天潮汐走势图", false),
    Feature("七天潮汐预报", false),
    Feature("今日天气", true),
    Feature("六天天气预报", false),
    Feature("分时鱼类活跃度评分", false),
    Feature("历史卫星地图", false),
    Feature("无广告体验", false),
)

/**
 * Takes onBack for the overlay's back control and gets its view model from Hilt by default;
 * callers can pass their own vm instead.
 */
@Composable
fun VipScreen(onBack: () -> Unit, vm: VipViewModel = hiltViewModel()) {
    // Scale factor applied to every dp and sp below; at 1f the literal sizes are used as written.
    val scale = LocalWeatherScale.current
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Fade distance in pixels for the nav bar: 150dp times the scale, converted with the current
    // density. At scale 1 on a density-3 screen this is 450px.
    val heroPx = with(density) { (150.dp * scale).toPx() }
    // Scroll offset as a fraction of the fade distance; with heroPx at 450, scrolling 225px gives
    // 0.5 and 900px gives 2.0 before clamping.
    val rawAlpha = scrollState.value / heroPx
    // Clamped so the bar stays fully opaque once the page has scrolled past heroPx; at the top the
    // value is 0 and the bar is transparent.
    val navAlpha = rawAlpha.coerceIn(0f, 1f)
    // The text turns blue only once the background is more than half opaque, so it stays readable
    // against either the hero or the page colour; at exactly 0.5 it is still translucent white.
    val navTextColor = if (navAlpha > 0.5f) Color(0xFF007AFF) else Color.White.copy(alpha = 0.9f)
    // Height of the status bar inset; it is added to the hero padding and to the overlay height
    // because the content draws under the status bar.
    val statusPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Both values are collected as Compose state, so changes in the view model recompose the
    // button's enabled state and the error text.
    val payError by vm.payError.collectAsState()
    val isLoading by vm.isLoading.collectAsState()

    Box(modifier = Modifier.fillMaxSize()) {
        // ── Scrollable content ──────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
        ) {
            // ── Hero ────────────────────────────────────────────────────────
            Box(modifier = Modifier.fillMaxWidth()) {
                // Gradient backdrop whose height comes from its padded content rather than a fixed
                // size; the wave strip below is laid over its bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF3D91C7),
                                    Color(0xFF59ADDE),
                                    Color(0xFF8CC9EF),
                                    Color(0xFFC7E5F5),
                                    Color(0xFFEBF7FC),
                                ),
                            ),
                        ),
                ) {
                    // The 72dp bottom padding leaves room for the 56dp wave strip, so the wave
                    // never covers the icon, title or subtitle.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                top = statusPad + 64.dp * scale,
                                bottom = 72.dp * scale,
                            ),
                        verticalArrangement = Arrangement.spacedBy(8.dp * scale),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SfIconCheckmarkSealFill(
                            color = Color.White.copy(alpha = 0.95f),
                            modifier = Modifier.size(48.dp * scale),
                            size = 48.dp * scale,
                        )
                        Text(
                            text = "嗨潮汐 VIP",
                            color = Color.White,
                            fontSize = (24f * scale).sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.4f * scale).sp,
                        )
                        Text(
                            text = "解锁精准潮汐，让每次出钓满载而归",
                            color = Color.White.copy(alpha = 0.75f),
                            fontSize = (13f * scale).sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Wave at bottom
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(56.dp * scale),
                ) {
                    // Draws three filled wave layers from back to front; each path is defined in a
                    // 360 by 60 design space and stretched to the real canvas.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        // Horizontal and vertical factors map design units to pixels; for a 1080
                        // by 168px canvas sx is 3 and sy is 2.8, so a design y of 40 lands at
                        // 112px. The strip is 56dp tall while the design uses 60 units, so a point
                        // drawn at design y 56 still falls inside it.
                        val sx = w / 360f
                        val sy = h / 60f

                        // ---- Layer 3: back ----
                        val lp3 = Path()
                        // Each layer starts at the left edge, runs two cubic curves to the right
                        // edge, then closes along the bottom so the whole area under the curve is
                        // filled.
                        lp3.moveTo(0f, 40f * sy)
                        lp3.cubicTo(60f * sx, 22f * sy, 120f * sx, 50f * sy, 190f * sx, 34f * sy)
                        lp3.cubicTo(250f * sx, 20f * sy, 308f * sx, 44f * sy, w, 28f * sy)
                        lp3.lineTo(w, h); lp3.lineTo(0f, h); lp3.close()
                        // The back layers use pale tints with partial alpha so the gradient shows
                        // through; each later layer sits lower and overlaps the one before.
                        drawPath(lp3, Color(0xFFC3E1F5).copy(alpha = 0.28f))

                        // ---- Layer 2: mid ----
                        val lp2 = Path()
                        lp2.moveTo(0f, 46f * sy)
                        lp2.cubicTo(70f * sx, 30f * sy, 140f * sx, 54f * sy, 210f * sx, 40f * sy)
                        lp2.cubicTo(268f * sx, 28f * sy, 318f * sx, 48f * sy, w, 36f * sy)
                        lp2.lineTo(w, h); lp2.lineTo(0f, h); lp2.close()
                        drawPath(lp2, Color(0xFFD2E8F8).copy(alpha = 0.38f))

                        // ---- Layer 1: front, page background colour ----
                        val lp1 = Path()
                        // The front layer is the lowest curve and is painted in the page
                        // background colour, so the hero appears to melt into the page below;
                        // drawing it last keeps it above both tinted layers.
                        lp1.moveTo(0f, 52f * sy)
                        lp1.cubicTo(85f * sx, 38f * sy, 168f * sx, 56f * sy, 248f * sx, 46f * sy)
                        lp1.cubicTo(298f * sx, 40f * sy, 332f * sx, 50f * sy, w, 44f * sy)
                        lp1.lineTo(w, h); lp1.lineTo(0f, h); lp1.close()
                        drawPath(lp1, PageBg)
                    }
                }
            }

            // This gap sits between the wave's page-coloured front layer and the table card, so
            // the two read as one continuous background.
            Spacer(Modifier.height(16.dp * scale))

            // ── Comparison table ─────────────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * scale)
                    .clip(RoundedCornerShape(14.dp * scale))
                    .background(Color.White)
                    .border(BorderStroke(1.dp * scale, Sep), RoundedCornerShape(14.dp * scale))
                    .shadow(3.dp * scale, RoundedCornerShape(14.dp * scale),
                        ambientColor = Color.Black.copy(alpha = 0.03f),
                        spotColor = Color.Black.copy(alpha = 0.03f)),
            ) {
                // Header row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp * scale)
                        .background(Color(0xFFF5F5F7))
                        .padding(horizontal = 14.dp * scale),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "功能对比",
                        modifier = Modifier.weight(1f),
                        color = TideTextSecondary,
                        fontSize = (13f * scale).sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = "免费",
                        modifier = Modifier.width(58.dp * scale),
                        color = TideTextSecondary,
                        fontSize = (13f * scale).sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "VIP",
                        modifier = Modifier
                            .width(58.dp * scale)
                            .background(GoldBg.copy(alpha = 0.3f)),
                        color = GoldText,
                        fontSize = (13f * scale).sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                }
                // Separates the header from the first feature row with the same hairline used
                // between rows.
                HorizontalDivider(thickness = 0.5.dp * scale, color = Sep)

                // Feature rows
                featureRows.forEachIndexed { idx, row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp * scale)
                            .background(if (idx % 2 == 0) Color.White else Color(0xFFFAFAFC))
                            .padding(horizontal = 14.dp * scale),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Rows alternate between white and a faint tint by index parity, so the
                        // first row is white; the title takes whatever width is left after the two
                        // fixed 58dp columns.
                        Text(
                            text = row.title,
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF1C1C1E),
                            fontSize = (14f * scale).sp,
                        )
                        Box(
                            modifier = Modifier.width(58.dp * scale),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The free column shows a green checkmark when the tier includes the
                            // feature and a faint dash otherwise.
                            if (row.hasFree) {
                                SfIconCheckmark(
                                    color = Color(0xFF34C759),
                                    modifier = Modifier.size(13.dp * scale),
                                    size = 13.dp * scale,
                                )
                            } else {
                                Text(
                                    text = "—",
                                    color = Color(0xFF3C3C43).copy(alpha = 0.25f),
                                    fontSize = (14f * scale).sp,
                                )
                            }
                        }
                        // The VIP column repeats the header's gold tint at lower alpha and always
                        // shows a gold checkmark, whatever the row's flag.
                        Box(
                            modifier = Modifier
                                .width(58.dp * scale)
                                .background(GoldBg.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            SfIconCheckmark(
                                color = GoldText,
                                modifier = Modifier.size(13.dp * scale),
                                size = 13.dp * scale,
                            )
                        }
                    }
                    // Dividers go only between rows: with eight entries there are seven, and the
                    // last row meets the card's rounded bottom edge directly.
                    if (idx < featureRows.size - 1) {
                        HorizontalDivider(thickness = 0.5.dp * scale, color = Sep)
                    }
                }
            }

            Spacer(Modifier.height(14.dp * scale))

            // ── Subscription card ────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * scale)
                    .clip(RoundedCornerShape(14.dp * scale))
                    .background(Color.White)
                    .border(
                        BorderStroke(1.5f.dp * scale, GoldBg.copy(alpha = 0.6f)),
                        RoundedCornerShape(14.dp * scale),
                    )
                    .shadow(3.dp * scale, RoundedCornerShape(14.dp * scale),
                        ambientColor = Color.Black.copy(alpha = 0.03f),
                        spotColor = Color.Black.copy(alpha = 0.03f))
                    .padding(horizontal = 16.dp * scale, vertical = 14.dp * scale),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The price text is fixed in these strings and is not read from the view model, so
                // changing the price means editing them here.
                Column(verticalArrangement = Arrangement.spacedBy(3.dp * scale)) {
                    Text(
                        text = "年度会员",
                        color = TideTextSecondary,
                        fontSize = (11f * scale).sp,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp * scale),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            text = "¥5.7",
                            color = Color(0xFF1C1C1E),
                            fontSize = (26f * scale).sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The row aligns its children to the bottom, and this padding lifts the
                        // smaller unit text so it sits level with the large price's baseline area.
                        Text(
                            text = "/ 月",
                            modifier = Modifier.padding(bottom = 3.dp * scale),
                            color = TideTextSecondary,
                            fontSize = (13f * scale).sp,
                        )
                    }
                    Text(
                        text = "按年付 ¥68 · 到期不续费",
                        color = TideTextSecondary,
                        fontSize = (11f * scale).sp,
                    )
                }
                // The weighted spacer pushes the badge to the card's right edge, whatever the
                // width of the price text.
                Spacer(Modifier.weight(1f))
                // This badge has no click handler; only the button below starts a purchase.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp * scale))
                        .background(GoldBg)
                        .padding(horizontal = 14.dp * scale, vertical = 7.dp * scale),
                ) {
                    Text(
                        text = "现在开通",
                        color = GoldText,
                        fontSize = (13f * scale).sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The shadow below is applied before the clip and with clip = false, so the blue glow
            // spreads outside the rounded shape. A gradient end at infinity makes Compose run it
            // corner to corner across the button's size. While isLoading is true the click is
            // disabled, so repeated taps cannot call purchase again.
            Spacer(Modifier.height(16.dp * scale))

            // ── CTA button ───────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * scale)
                    .shadow(
                        elevation = 16.dp * scale,
                        shape = RoundedCornerShape(14.dp * scale),
                        clip = false,
                        ambientColor = Color(0xFF007AFF).copy(alpha = 0.1f),
                        spotColor = Color(0xFF007AFF).copy(alpha = 0.4f),
                    )
                    .clip(RoundedCornerShape(14.dp * scale))
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF007AFF), Color(0xFF0052CC)),
                            start = Offset(0f, 0f),
                            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                        ),
                    )
                    .clickable(enabled = !isLoading) { vm.purchase() },
                contentAlignment = Alignment.Center,
            ) {
                // The vertical padding on the label sets the button's height, since the Box has no
                // fixed height.
                Text(
                    text = "立即开通 VIP",
                    modifier = Modifier.padding(vertical = 16.dp * scale),
                    color = Color.White,
                    fontSize = (17f * scale).sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // The error line exists only while payError is non-null; it takes the full width so
            // the centred text sits under the button.
            payError?.let {
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp * scale),
                    color = Color(0xFFFF3B30),
                    fontSize = (13f * scale).sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(6.dp * scale))
            // The note is static and does not change with purchase state; the 100dp spacer after
            // it leaves room for the last text to scroll clear of the bottom edge.
            Text(
                text = "开通即同意《VIP服务协议》· 到期不自动续费",
                modifier = Modifier.fillMaxWidth(),
                color = TideTextSecondary.copy(alpha = 0.6f),
                fontSize = (11f * scale).sp,
                textAlign = TextAlign.Center,
            )

            // Bottom spacing
            Spacer(Modifier.height(100.dp * scale))
        }

        // ── Nav bar overlay ──────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(statusPad + 52.dp * scale)
                .background(PageBg.copy(alpha = navAlpha))
                .padding(top = statusPad),
        ) {
            // The overlay Box is declared after the scrolling column, so it draws on top, and its
            // background alpha follows navAlpha. The back control uses no indication, so taps give
            // no ripple, and its remembered interaction source is kept across recompositions.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack,
                    )
                    .padding(start = 16.dp * scale),
                horizontalArrangement = Arrangement.spacedBy(3.dp * scale),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and the label share navTextColor, so both change colour at the same
                // scroll point.
                SfIconChevronLeft(color = navTextColor, modifier = Modifier.size(15.dp * scale))
                Text(text = "返回", color = navTextColor, fontSize = (15f * scale).sp)
            }
        }
    }
}
