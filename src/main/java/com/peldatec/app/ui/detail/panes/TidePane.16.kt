package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

// Fish activity card: draws the title, the activity score ring and the
// solunar major and minor period blocks separated by a hairline divider.
@Composable
private fun FishActivityCard(response: FishingScoreResponse, selIdx: Int = 0) {
    // Every size below is multiplied by this scale, so 16f at a scale of 1.5 gives 24.dp.
    val s = LocalWeatherScale.current
    // selIdx is used only to pick the score shown in the ring.
    val displayScore = computeDisplayScore(response, selIdx)

    Column(
        modifier              = Modifier.fillMaxWidth(),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        Text(
            text       = "鱼类活性",
            color      = TideTextSecondary,
            fontSize   = (11f * s).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (0.9f * s).sp,
            modifier   = Modifier.padding(
                start  = (16f * s).dp, top = 0.dp,
                end    = (16f * s).dp, bottom = (8f * s).dp,
            ),
        )
        // Padding follows iOSCard, so it insets the content inside the card.
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .iOSCard((14f * s).dp, (0f * s).dp, s)
                .padding(horizontal = (16f * s).dp, vertical = (18f * s).dp),
            horizontalArrangement = Arrangement.spacedBy((14f * s).dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            FishScoreRing(displayScore)

            // Weight 1f gives this column all width left after the ring and the gap.
            Column(
                modifier              = Modifier.weight(1f).padding(start = (10f * s).dp),
                verticalArrangement   = Arrangement.spacedBy((10f * s).dp),
                horizontalAlignment   = Alignment.Start,
            ) {
                // When solunar is null the column stays empty and the ring is drawn alone; an
                // empty major or minor list drops only its own block.
                response.solunar?.let { solunar ->
                    if (solunar.major.isNotEmpty()) FishBlockView(solunar.major, 4)
                    // The divider is drawn whenever solunar is present, even with both lists
                    // empty.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((0.5f * s).dp)
                            .background(Color(0xFF3C3C43).copy(alpha = 0.07f)),
                    )
                    if (solunar.minor.isNotEmpty()) FishBlockView(solunar.minor, 2)
                }
            }
        }
    }
}
