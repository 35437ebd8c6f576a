package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Calendar

@Composable
private fun TideDatePickerSheet(
    selectedIndex: Int,
    isVip: Boolean,
    maxDays: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    onVipClick: () -> Unit,
) {
    // Every dp and sp size below is multiplied by this factor.
    val scale = LocalWeatherScale.current
    // Remembered once, so "today" stays fixed for as long as the sheet stays in composition, even
    // across midnight.
    val today = remember { Calendar.getInstance() }
    val todayY = today.get(Calendar.YEAR)
    val todayM = today.get(Calendar.MONTH)
    // add(MONTH, 1) rolls the year over, so month 11 of one year becomes month 0 of the next.
    // Calendar.MONTH is zero-based.
    val nextMonthCal = remember { Calendar.getInstance().apply { add(Calendar.MONTH, 1) } }
    val nextY = nextMonthCal.get(Calendar.YEAR)
    val nextM = nextMonthCal.get(Calendar.MONTH)

    // Skipping the partial state makes the sheet open straight to full height, which matches the
    // screen-high column below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val iOSBlue = Color(0xFF007AFF)
    // The sheet content is sized to the whole screen height in dp, so the weighted scroll area
    // gets whatever is left after the header and VIP row.
    val sheetHeight = LocalConfiguration.current.screenHeightDp.dp

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp * scale, topEnd = 16.dp * scale),
        containerColor = Color.White,
        tonalElevation = 0.dp * scale,
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 拖拽指示条
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp * scale, bottom = 12.dp * scale),
                contentAlignment = Alignment.Center,
            ) {
                // RoundedCornerShape(50) is a percentage, so this gives a pill-shaped handle.
                Box(
                    modifier = Modifier
                        .width(36.dp * scale)
                        .height(5.dp * scale)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x4D3C3C43))
                )
            }

            // 标题栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * scale)
                    .padding(bottom = 8.dp * scale),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel and Done both only dismiss. No pending choice is kept here, so a
                // selection reaches the caller solely through onSelect.
                Text(
                    text = "取消",
                    color = iOSBlue,
                    fontSize = (15f * scale).sp,
                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onDismiss() }),
                )
                // Equal weights on both spacers put the title midway between the two buttons.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "选择日期",
                    fontSize = (17f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "完成",
                    color = iOSBlue,
                    fontSize = (15f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onDismiss() }),
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp * scale)
                    .background(Color.Black.copy(alpha = 0.08f))
            )

            // 月历区域 - 可滚动
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                Spacer(Modifier.height(8.dp * scale))

                // Both months get the same today, selectedIndex and maxDays, so they are measured
                // against one reference day.
                MonthGrid(todayY, todayM, selectedIndex, maxDays, today, iOSBlue, onSelect)

                Spacer(Modifier.height(28.dp * scale))

                MonthGrid(nextY, nextM, selectedIndex, maxDays, today, iOSBlue, onSelect)

                Spacer(Modifier.height(16.dp * scale))
            }

            // VIP 入口
            if (!isVip) {
                // Placed after the weighted scroll column, this entry stays pinned below the
                // calendar. Its tap handler is keyed on Unit, so it is set up once and keeps the
                // onVipClick from that first setup.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp * scale)
                        .padding(bottom = 8.dp * scale)
                        .clip(RoundedCornerShape(12.dp * scale))
                        .background(iOSBlue.copy(alpha = 0.08f))
                        .pointerInput(Unit) { detectTapGestures { onVipClick() } }
                        .padding(vertical = 12.dp * scale),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp * scale),
                    ) {
                        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(11.dp * scale), tint = iOSBlue)
                        Text("升级VIP查看历史与更多日期", color = iOSBlue, fontSize = (13f * scale).sp, fontWeight = FontWeight.Medium)
                    }
                }
            }

            // The spacer takes the height of the navigation bar inset, so the last row clears the
            // system bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}
