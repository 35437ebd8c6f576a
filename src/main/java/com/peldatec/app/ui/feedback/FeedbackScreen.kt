/*
 * Renders a feedback screen with three parts: a top bar with a back action, a ticket list area,
 * and a bottom button that opens a form for a new ticket. Ticket data, loading, submitting and
 * error state come from FeedbackViewModel flows, which are collected as Compose state. The sheet's
 * visibility and the two draft texts live in remembered state inside FeedbackScreen and are passed
 * down to NewTicketSheet with change callbacks, so the sheet holds no state of its own. On first
 * composition the screen loads tickets and then marks badges seen, and submission goes through
 * vm.submitTicket with a callback that closes the form. Every size and font size is multiplied by
 * the scale factor taken from LocalWeatherScale.
 */
package com.peldatec.app.ui.feedback

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.data.model.FeedbackTicket
import com.peldatec.app.service.FeedbackBadgeService
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

// ── 意见反馈主页面 ──

private val PageBg    = Color(0xFFF8F8FA)
private val CardBg    = Color(0xFFFFFFFF)
private val iOSBlue   = Color(0xFF007AFF)
/**
 * TicketCard picks between these three status colours from the ticket's status string; they are
 * used at full strength for text and at 10% alpha for the backgrounds behind icons and labels.
 */
private val StatusGreen = Color(0xFF34C759)
private val StatusOrange = Color(0xFFFF9500)
private val StatusGray  = Color(0xFF8E8E93)
private val DividerColor = Color(0xFFE5E5EA)

/**
 * onTicketDetail receives the tapped ticket itself, not its id; vm defaults to the instance Hilt
 * provides for the current ViewModelStoreOwner, and a caller can pass another one.
 */
@Composable
fun FeedbackScreen(
    onBack: () -> Unit,
    onTicketDetail: (FeedbackTicket) -> Unit,
    vm: FeedbackViewModel = hiltViewModel()
) {
    // s is a Float multiplier applied to every dp and sp value below; for example, with s = 1.2
    // the 52 dp bar becomes 62.4 dp and the 17 sp title becomes 20.4 sp.
    val s = LocalWeatherScale.current

    // Each collectAsState subscription recomposes the screen when its flow emits; tickets and
    // isLoading together choose which body branch is drawn.
    val tickets      by vm.tickets.collectAsState()
    val isLoading    by vm.isLoading.collectAsState()
    val isSubmitting by vm.isSubmitting.collectAsState()
    val errorMsg     by vm.errorMsg.collectAsState()

    // These values are kept across recompositions with remember only, so they reset when the
    // screen leaves composition or the activity is recreated.
    var showSheet by remember { mutableStateOf(false) }
    var newContent by remember { mutableStateOf("") }
    var newContact by remember { mutableStateOf("") }

    // badgeService is resolved through hiltViewModel, from the same owner that supplies vm.
    val badgeService: FeedbackBadgeService = hiltViewModel()

    // Keyed on Unit, this effect runs once each time the screen enters composition, not on
    // recomposition; loadTickets is called first and markAllSeen after it, in the same coroutine.
    LaunchedEffect(Unit) {
        vm.loadTickets()
        badgeService.markAllSeen()
    }

    // Bar, body and bottom button are stacked in the Column; the sheet is composed after this Box,
    // as its sibling in the caller's layout.
    Box(Modifier.fillMaxSize().background(PageBg)) {
        Column(Modifier.fillMaxSize()) {

            // ① 导航栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CardBg)
                    .statusBarsPadding()
                    .height(52.dp * s)
            ) {
                // 返回按钮
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .clickable(onClick = onBack)
                        .padding(start = 8.dp * s),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SfIconChevronLeft(TideTextPrimary, Modifier.size(18.dp * s))
                    Text("返回", color = TideTextPrimary, fontSize = 15f.sp * s)
                }
                // 标题
                Text(
                    "意见反馈",
                    modifier = Modifier.align(Alignment.Center),
                    color = TideTextPrimary,
                    fontSize = 17f.sp * s,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // A hairline 0.5 dp divider, also scaled by s, separates the bar from the content.
            HorizontalDivider(thickness = 0.5.dp * s, color = DividerColor)

            // ② 内容
            when {
                // The spinner shows only while loading with no tickets yet, so a reload that keeps
                // old tickets leaves the list visible instead of flashing the spinner.
                isLoading && tickets.isEmpty() -> {
                    // Each branch uses weight(1f), so the body fills the space between the bar and
                    // the bottom button and the button stays pinned at the bottom.
                    Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                        CircularProgressIndicator(color = iOSBlue, strokeWidth = 2.dp * s)
                    }
                }
                // Reached when the list is empty and isLoading is false, which includes a load
                // that finished with no tickets.
                tickets.isEmpty() -> {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // 空状态
                        Box(
                            modifier = Modifier
                                .size(80.dp * s)
                                .clip(CircleShape)
                                .background(Color(0xFFF2F2F7)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("💬", fontSize = 36.sp * s)
                        }
                        Spacer(Modifier.height(20.dp * s))
                        Text("还没有反馈", color = TideTextPrimary, fontSize = 18f.sp * s, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp * s))
                        Text("遇到问题或有好建议，点击下方告诉我们", color = TideTextSecondary, fontSize = 14f.sp * s)
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(16.dp * s),
                        verticalArrangement = Arrangement.spacedBy(10.dp * s)
                    ) {
                        // Keying items by id keeps each item's identity when the list changes; ids
                        // must be unique, because LazyColumn throws on duplicate keys.
                        items(tickets, key = { it.id }) { ticket ->
                            TicketCard(ticket = ticket, onClick = { onTicketDetail(ticket) }, s = s)
                        }
                    }
                }
            }

            // ③ 底部创建按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CardBg)
                    .border(BorderStroke(0.5.dp * s, DividerColor))
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp * s, vertical = 12.dp * s)
            ) {
                // Tapping only sets showSheet; the draft fields were already cleared by the last
                // dismiss or successful submit.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp * s))
                        .background(iOSBlue)
                        .clickable { showSheet = true }
                        .padding(vertical = 15.dp * s),
                    contentAlignment = Alignment.Center
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp * s), verticalAlignment = Alignment.CenterVertically) {
                        Text("＋", color = Color.White, fontSize = 17.sp * s)
                        Text("创建新工单", color = Color.White, fontSize = 16f.sp * s, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }

    // ④ 新建工单 Sheet
    if (showSheet) {
        // onDismiss clears both drafts and the view model's error; onSubmit passes the current
        // drafts plus a callback, so the sheet closes and clears only when the view model invokes
        // that callback, and otherwise stays open with the text kept.
        NewTicketSheet(
            content      = newContent,
            onContentChange = { newContent = it },
            contact      = newContact,
            onContactChange = { newContact = it },
            isSubmitting = isSubmitting,
            error        = errorMsg,
            onDismiss    = { showSheet = false; newContent = ""; newContact = ""; vm.clearError() },
            onSubmit     = {
                vm.submitTicket(newContent, newContact) { showSheet = false; newContent = ""; newContact = "" }
            },
            s = s
        )
    }
}

// ── 工单卡片 ──

@Composable
private fun TicketCard(ticket: FeedbackTicket, onClick: () -> Unit, s: Float) {
    // Only the exact strings "replied" and "closed" get their own colour; any other value,
    // including an unknown or differently cased status, falls through to orange.
    val statusColor = when (ticket.status) {
        "replied" -> StatusGreen
        "closed"  -> StatusGray
        else      -> StatusOrange
    }
    // The icon mapping mirrors the colour mapping case for case, so the glyph and colour always
    // agree for a given status.
    val statusIcon = when (ticket.status) {
        "replied" -> "✓"
        "closed"  -> "✕"
        else      -> "●"
    }

    // The whole card is the click target and has zero elevation, so it is set off from the page
    // only by the white background against PageBg.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape    = RoundedCornerShape(14.dp * s),
        colors   = CardDefaults.cardColors(containerColor = CardBg),
        elevation = CardDefaults.cardElevation(0.dp * s)
    ) {
        Column(Modifier.padding(16.dp * s)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // 状态图标
                Box(
                    modifier = Modifier
                        .size(36.dp * s)
                        .clip(CircleShape)
                        .background(statusColor.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(statusIcon, color = statusColor, fontSize = 15.sp * s, fontWeight = FontWeight.Medium)
                }

                Spacer(Modifier.width(12.dp * s))

                // weight(1f) gives this column all the width left after the 36 dp icon and the 12
                // dp spacer, so long content wraps and is then cut to two lines with an ellipsis.
                Column(Modifier.weight(1f)) {
                    // 内容
                    Text(
                        ticket.content,
                        color = Color(0xFF1C1C1E),
                        fontSize = 15f.sp * s,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 20f.sp * s
                    )

                    Spacer(Modifier.height(4.dp * s))

                    // 状态标签
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp * s))
                            .background(statusColor.copy(alpha = 0.1f))
                            .padding(horizontal = 8.dp * s, vertical = 3.dp * s)
                    ) {
                        // The label text comes from statusText while its colour comes from status;
                        // the two fields are read independently, so the text shown is whatever the
                        // model supplies.
                        Text(
                            ticket.statusText,
                            color = statusColor,
                            fontSize = 11f.sp * s,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp * s))

            // 底部信息
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // take(16) keeps at most the first 16 characters and never throws; a shorter
                // createdAt is shown whole, and for a string of the form yyyy-MM-dd HH:mm:ss it
                // drops the seconds.
                Text(
                    ticket.createdAt.take(16),
                    color = TideTextSecondary,
                    fontSize = 12f.sp * s
                )
                // The weighted spacer pushes the reply count to the card's right edge.
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp * s),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("💬", fontSize = 11.sp * s)
                    // A count of 0 is still shown, in the secondary colour; it turns blue once the
                    // ticket has at least one reply.
                    Text(
                        "${ticket.replies.size}",
                        color = if (ticket.replies.isNotEmpty()) iOSBlue else TideTextSecondary,
                        fontSize = 12f.sp * s,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

// ── 新建工单 Sheet ──

@Composable
private fun NewTicketSheet(
    content: String, onContentChange: (String) -> Unit,
    contact: String, onContactChange: (String) -> Unit,
    isSubmitting: Boolean, error: String?,
    onDismiss: () -> Unit, onSubmit: () -> Unit,
    s: Float
) {
    // Content that is empty or whitespace only, such as "   ", disables submission, and so does a
    // submission already in flight, which blocks double taps; contact is optional and never
    // checked.
    val canSubmit = content.isNotBlank() && !isSubmitting

    // 遮罩
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    ) {
        // The scrim behind this panel dismisses the sheet on tap, so the panel has its own no-op
        // clickable without ripple to absorb taps; without it, a tap inside the form would reach
        // the scrim and close it. imePadding lifts the panel above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 20.dp * s, topEnd = 20.dp * s))
                .background(CardBg)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 32.dp * s)
        ) {
            // ① 拖拽条
            Box(
                Modifier.padding(top = 8.dp * s).align(Alignment.CenterHorizontally)
                    .width(36.dp * s).height(4.dp * s).clip(RoundedCornerShape(2.dp * s))
                    .background(Color(0xFFD1D1D6))
            )

            // ② 标题栏
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp * s, top = 14.dp * s, end = 8.dp * s, bottom = 8.dp * s),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("提交工单", Modifier.weight(1f), fontSize = 17f.sp * s, fontWeight = FontWeight.SemiBold)
                // Cancel uses the same onDismiss as tapping the scrim, so it also discards both
                // drafts and clears the error.
                TextButton(onClick = onDismiss) {
                    Text("取消", color = iOSBlue, fontSize = 15f.sp * s)
                }
            }

            Text(
                "请描述您遇到的问题或建议，我们会尽快回复您。",
                Modifier.padding(horizontal = 20.dp * s, vertical = 6.dp * s),
                color = TideTextSecondary, fontSize = 14f.sp * s
            )

            Spacer(Modifier.height(10.dp * s))

            // 问题描述
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * s)
                    .height(160.dp * s)
                    .clip(RoundedCornerShape(14.dp * s))
                    .background(Color(0xFFF2F2F7))
                    .border(BorderStroke(0.5.dp * s, DividerColor), RoundedCornerShape(14.dp * s))
            ) {
                // Not single-line, so the text can span several lines inside the fixed 160 dp box;
                // the transparent container and indicator colours let the rounded grey Box behind
                // it show through.
                TextField(
                    value = content,
                    onValueChange = onContentChange,
                    modifier = Modifier.fillMaxSize().padding(14.dp * s),
                    placeholder = { Text("请描述您的问题或建议...", color = Color(0xFF3C3C43).copy(alpha=0.3f), fontSize = 15f.sp * s) },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor   = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor   = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }

            Spacer(Modifier.height(12.dp * s))

            // 联系方式
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * s)
                    .clip(RoundedCornerShape(14.dp * s))
                    .background(Color(0xFFF2F2F7))
                    .border(BorderStroke(0.5.dp * s, DividerColor), RoundedCornerShape(14.dp * s))
            ) {
                // The contact field is single-line and is passed to submitTicket as typed,
                // including as an empty string when left blank.
                TextField(
                    value = contact,
                    onValueChange = onContactChange,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp * s),
                    placeholder = { Text("联系方式（选填，方便我们回访）", color = Color(0xFF3C3C43).copy(alpha=0.3f), fontSize = 15f.sp * s) },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor   = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor   = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }

            // The message comes from the view model's errorMsg; FeedbackScreen clears it on
            // dismiss, so a reopened sheet shows an error only if the view model sets one again.
            if (error != null) {
                Text(error, Modifier.padding(start = 20.dp * s, top = 8.dp * s), color = Color(0xFFFF3B30), fontSize = 13f.sp * s)
            }

            Spacer(Modifier.height(20.dp * s))

            // 提交按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * s)
                    .clip(RoundedCornerShape(14.dp * s))
                    .background(
                        if (canSubmit) Brush.horizontalGradient(listOf(iOSBlue, Color(0xFF5856D6)))
                        else Brush.horizontalGradient(listOf(iOSBlue.copy(0.4f), Color(0xFF5856D6).copy(0.4f)))
                    )
                    .clickable(enabled = canSubmit, onClick = onSubmit)
                    .padding(vertical = 15.dp * s),
                contentAlignment = Alignment.Center
            ) {
                // The label tracks isSubmitting only, so it reads as in progress until the view
                // model resets that flag.
                Text(if (isSubmitting) "提交中..." else "提交工单", color = Color.White, fontSize = 16f.sp * s, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
