/*
 * Shows one feedback ticket as a chat thread with a reply bar at the bottom. TicketDetailScreen
 * collects the ticket list, the sending flag and the error message from FeedbackViewModel, looks
 * the ticket up by id, and turns its opening content and replies into one MessageItem list that
 * MessageBubble draws. A processing banner and a notice show only while the ticket has no admin
 * reply and is not closed. A closed ticket replaces the input row with a read-only footer. Every
 * dp and sp size is multiplied by the scale from LocalWeatherScale.
 */
package com.peldatec.app.ui.feedback

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

/**
 * Shared colours for this file. iOSBlue is the accent for the spinner, the back button, the send
 * button, the user bubble and the admin label.
 */
private val iOSBlue = Color(0xFF007AFF)
private val DetailBg = Color(0xFFF8F8FA)
private val InputBg = Color(0xFFF2F2F7)

/**
 * Gives the ticket's opening text and its replies one shape, so a single items() call can draw
 * both. isAdmin picks the side of the screen, and createdAt is shown cut to 16 characters.
 */
private data class MessageItem(
    val content: String,
    val isAdmin: Boolean,
    val createdAt: String
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketDetailScreen(
    ticketId: Int,
    onBack: () -> Unit,
    viewModel: FeedbackViewModel
) {
    // Scale factor. It multiplies every size on this screen and is passed to MessageBubble, so one
    // value resizes the whole layout.
    val s = LocalWeatherScale.current
    // A null ticket shows only a spinner and returns early, so nothing below ever runs without a
    // ticket. Reading the list keeps the screen following it, so the ticket shows once it loads.
    val tickets by viewModel.tickets.collectAsState()
    // The remember is keyed on tickets and ticketId, so getTicket runs again only when the flow
    // emits a new list or the id changes.
    val ticket = remember(tickets, ticketId) { viewModel.getTicket(ticketId) }
    val isSending by viewModel.isSending.collectAsState()
    val errorMsg by viewModel.errorMsg.collectAsState()
    // This is a local draft held by remember, not rememberSaveable, so it survives recomposition
    // but is reset when the activity is recreated.
    var replyText by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Caps a bubble's column at 75% of the screen width, and this cap is not multiplied by s. For
    // example, a 400dp-wide screen gives a 300dp cap.
    val bubbleMaxWidth = LocalConfiguration.current.screenWidthDp.dp * 0.75f

    if (ticket == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = iOSBlue) }
        return
    }

    // The match is exact. Any other status string, including one that differs only in case, leaves
    // the ticket open and keeps the input row.
    val isClosed = ticket.status == "closed"
    // Together with isClosed, this controls the banner, the notice and the scroll target. All
    // three must test the same condition, or the scroll index misses the last message.
    val hasAdminReply = ticket.replies.any { it.isAdmin }
    // The opening content is always first and always drawn as a user message. For example, a
    // ticket with two replies gives three items, so the list is never empty once a ticket exists.
    val messages = remember(ticket) {
        listOf(MessageItem(ticket.content, false, ticket.createdAt)) +
        ticket.replies.map { MessageItem(it.content, it.isAdmin, it.createdAt) }
    }

    // Keyed on the message count, so this runs on first display and whenever the count changes,
    // not on every recomposition. The processing banner, when shown, is item 0 and moves the last
    // message to index messages.size.
    LaunchedEffect(messages.size) {
        // With the banner, the indices are banner 0, messages 1..n and notice n+1, so index
        // messages.size is the last message. Without it, the last message is n-1. For example,
        // three messages with no admin reply scroll to index 3.
        if (messages.isNotEmpty()) listState.animateScrollToItem(if (!hasAdminReply && !isClosed) messages.size else messages.size - 1)
    }

    // imePadding on the root shrinks the column above the keyboard. The list's weight(1f) then
    // gives up that space, so the input row stays visible.
    Column(Modifier.fillMaxSize().background(DetailBg).imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // NavBar
        Box(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().height(52.dp * s), contentAlignment = Alignment.TopStart) {
            // The title is centred over the full bar, so the button on the right does not push it
            // off centre.
            Text("工单详情", modifier = Modifier.align(Alignment.Center), color = TideTextPrimary, fontSize = (17f * s).sp, fontWeight = FontWeight.SemiBold)
            // This is the only way out of the screen, and it sits at the right end of the bar. It
            // just calls onBack.
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp * s)) {
                Text("完成", color = iOSBlue, fontSize = (15f * s).sp)
            }
        }
        // This hairline matches the borders drawn on the footer and the input row.
        HorizontalDivider(thickness = 0.5.dp * s, color = Color(0xFFE5E5EA))

        // Messages
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(bottom = 8.dp * s)) {
            // Processing banner
            if (!hasAdminReply && !isClosed) {
                // When shown, the banner is the first list item and shifts every message index by
                // one.
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp * s), contentAlignment = Alignment.Center) {
                        Text("工单处理中，请耐心等待", color = TideTextSecondary, fontSize = (13f * s).sp)
                    }
                }
            }
            // Messages are drawn in list order, so the opening content comes first and replies
            // follow in the order the ticket holds them.
            items(messages) { message ->
                MessageBubble(message, bubbleMaxWidth, s)
            }
            // Auto-reply notice
            if (!hasAdminReply && !isClosed) {
                // This item comes after the last message and is not the scroll target.
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp * s, vertical = 20.dp * s).clip(RoundedCornerShape(12.dp * s)).background(Color(0xFFF2F2F7)).padding(12.dp * s),
                        contentAlignment = Alignment.Center
                    ) {
                        // Multiplying 13.sp by s gives the same size as (13f * s).sp, which the
                        // other texts use.
                        Text("客服将在工作时间内回复您", color = TideTextSecondary, fontSize = 13.sp * s)
                    }
                }
            }
        }

        // Error
        val error = errorMsg
        // errorMsg is a delegated property, so it is copied to a local val first to allow the
        // smart cast to non-null. The strip stays until the view model clears the value.
        if (error != null) {
            Box(Modifier.fillMaxWidth().background(Color(0xFFFFF3F0)).padding(horizontal = 16.dp * s, vertical = 10.dp * s), contentAlignment = Alignment.TopStart) {
                Text(error, color = Color(0xFFFF3B30), fontSize = (13f * s).sp)
            }
        }

        // Input
        if (isClosed) {
            // A closed ticket shows only this footer, so no reply can be typed or sent.
            Box(
                Modifier.fillMaxWidth()
                    .background(Color.White)
                    .border(BorderStroke(0.5.dp * s, Color(0xFFE5E5EA)))
                    .navigationBarsPadding()
                    .padding(vertical = 14.dp * s),
                contentAlignment = Alignment.Center
            ) {
                Text("工单已关闭", color = TideTextSecondary, fontSize = (14f * s).sp)
            }
        } else {
            // The input row keeps the same white background, border and navigation-bar padding as
            // the closed footer, so switching between them keeps the bottom edge in place.
            Row(
                Modifier.fillMaxWidth()
                    .background(Color.White)
                    .border(BorderStroke(0.5.dp * s, Color(0xFFE5E5EA)))
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp * s, vertical = 10.dp * s),
                horizontalArrangement = Arrangement.spacedBy(10.dp * s),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(22.dp * s))
                        .background(InputBg)
                        .padding(horizontal = 16.dp * s, vertical = 11.dp * s),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The container and indicator colours are transparent, so the rounded InputBg
                    // box around the field supplies its whole look.
                    TextField(
                        value = replyText, onValueChange = { replyText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("输入消息...", color = TideTextSecondary.copy(alpha = 0.4f), fontSize = (15f * s).sp) },
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                        )
                    )
                }
                // Sending needs text that is not just whitespace and no send already in progress.
                // The isSending check blocks a second tap while a reply is in flight.
                val canSend = replyText.isNotBlank() && !isSending
                Box(
                    Modifier.size(38.dp * s)
                        .background(if (canSend) iOSBlue else iOSBlue.copy(alpha = 0.3f), CircleShape)
                        .clickable(enabled = canSend) {
                            // The trimmed text is sent. The draft is cleared only inside the
                            // callback, so it stays in the field until sendReply invokes that
                            // lambda.
                            viewModel.sendReply(ticketId, replyText.trim()) { replyText = "" }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // This is a plain text glyph drawn in white, so it stays readable on both the
                    // full and faded button backgrounds.
                    Text("➤", color = Color.White, fontSize = (16f * s).sp)
                }
            }
        }
    }
}

/**
 * Lays out one message, using isAdmin alone to choose the side. Admin messages sit on the left
 * with an avatar, a label and a white bubble. User messages sit on the right in a blue bubble.
 * Both cap their column at maxWidth, show createdAt when it is not blank, and add a 14dp-times-s
 * spacer below.
 */
@Composable
private fun MessageBubble(item: MessageItem, maxWidth: Dp, s: Float) {
    if (item.isAdmin) {
        // Admin: left side with avatar
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp * s, end = 50.dp * s).padding(bottom = 0.dp * s),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // This is a fixed letter avatar that is the same for every admin message.
            Box(
                Modifier.size(30.dp * s).clip(CircleShape).background(Color(0xFFE8F2FE)),
                contentAlignment = Alignment.Center
            ) { Text("T", fontWeight = FontWeight.Bold, fontSize = (13f * s).sp, color = iOSBlue) }

            Spacer(Modifier.width(8.dp * s))

            // widthIn caps the bubble column. The row's 50dp end padding also keeps a gap opposite
            // the bubble.
            Column(Modifier.widthIn(max = maxWidth), verticalArrangement = Arrangement.spacedBy(4.dp * s), horizontalAlignment = Alignment.Start) {
                Text("官方客服", modifier = Modifier.padding(start = 2.dp * s, top = 8.dp * s), color = iOSBlue, fontSize = (12f * s).sp, fontWeight = FontWeight.Medium)
                // The shape leaves out topStart, so that corner stays square on the avatar's side.
                Box(
                    Modifier.clip(RoundedCornerShape(topEnd = 16.dp * s, bottomEnd = 16.dp * s, bottomStart = 16.dp * s))
                        .background(Color.White)
                        .padding(horizontal = 14.dp * s, vertical = 10.dp * s),
                    contentAlignment = Alignment.TopStart
                ) { Text(item.content, color = Color(0xFF1C1C1E), fontSize = (15f * s).sp) }
                // take(16) keeps the first 16 characters, and shorter strings show whole. A blank
                // createdAt hides the line, so it takes no space.
                if (item.createdAt.isNotBlank()) {
                    Text(item.createdAt.take(16), modifier = Modifier.padding(start = 2.dp * s), color = TideTextSecondary.copy(alpha = 0.5f), fontSize = (11f * s).sp)
                }
            }
        }
        // This spacer after every message sets the gap between bubbles. The bottom padding of 0 on
        // the row adds nothing.
        Spacer(Modifier.height(14.dp * s))
    } else {
        // User: right side with timestamp
        Row(
            Modifier.fillMaxWidth().padding(start = 50.dp * s, end = 14.dp * s).padding(bottom = 0.dp * s),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // End alignment pushes both the bubble and the timestamp to the right edge.
            Column(Modifier.widthIn(max = maxWidth), verticalArrangement = Arrangement.spacedBy(4.dp * s), horizontalAlignment = Alignment.End) {
                // The shape leaves out topEnd, so the user bubble's top-right corner stays square,
                // mirroring the admin bubble.
                Box(
                    Modifier.clip(RoundedCornerShape(topStart = 16.dp * s, bottomEnd = 16.dp * s, bottomStart = 16.dp * s))
                        .background(iOSBlue)
                        .padding(horizontal = 14.dp * s, vertical = 10.dp * s),
                    contentAlignment = Alignment.TopStart
                ) { Text(item.content, color = Color.White, fontSize = (15f * s).sp) }
                // The same 16-character cut and blank check as the admin branch, padded at the end
                // instead of the start.
                if (item.createdAt.isNotBlank()) {
                    Text(item.createdAt.take(16), modifier = Modifier.padding(end = 2.dp * s), color = TideTextSecondary.copy(alpha = 0.5f), fontSize = (11f * s).sp)
                }
            }
        }
        // This matches the admin branch, so the spacing stays the same whichever side a message is
        // on.
        Spacer(Modifier.height(14.dp * s))
    }
}
