/*
 * Drives the feedback screens from the profile page against TestServer. Tickets made and answered
 * on the server side show up in the list, in a ticket's chat, and as an unread badge on the
 * profile entry. Helpers create tickets for the signed-in user through a separate TestGraph api,
 * and server.adminReply adds the answers. Waits poll through the rule for up to 10 s.
 */
package com.peldatec.app.ui.feedback

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.peldatec.app.AppTest
import com.peldatec.app.TestGraph
import com.peldatec.app.TestServer
import com.peldatec.app.ui.Screen
import com.peldatec.app.ui.profile.nav
import com.peldatec.app.ui.profile.openProfile
import com.peldatec.app.ui.profile.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class FeedbackTest : AppTest() {
    private val server = TestServer.server
    private val vm get() = ViewModelProvider(rule.activity)[FeedbackViewModel::class.java]

    /**
     * Text fields are found by their placeholder text together with the set-text action, so plain
     * labels with the same words are skipped.
     */
    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A ticket with replies sent earlier by the same signed-in user (another client, same token). */
    private fun ticket(content: String, vararg replies: String): Int = runBlocking {
        val api = TestGraph().api
        val id = api.submitFeedback(mapOf("content" to content, "contact" to "")).id
        replies.forEach { api.sendFeedbackReply(id, mapOf("content" to it)) }
        id
    }

    private fun openFeedback() {
        openProfile()
        rule.onNodeWithText("意见反馈").performClick()
        rule.onNodeWithText("创建新工单").assertExists()
    }

    @Test fun submitATicketAndTheUnreadBadgeForItsAnswer() {
        signIn()
        openFeedback()
        rule.waitUntil(10_000) { shows("还没有反馈") }
        rule.onNodeWithText("创建新工单").performClick()
        field("请描述您的问题或建议...").performTextInput("潮汐时间不准")
        field("联系方式（选填，方便我们回访）").performTextInput("wx:angler")
        // 提交工单 appears on two nodes of the form, and the second one is clicked to submit.
        rule.onAllNodesWithText("提交工单")[1].performClick()
        // The ticket counts as submitted once its text shows and the form's 提交工单 is gone.
        rule.waitUntil(10_000) { shows("潮汐时间不准") && !shows("提交工单") }

        server.adminReply(vm.tickets.value.single().id, "已修正")
        rule.onNodeWithText("返回").performClick()
        // The answer shows as a badge reading 1 on the profile page.
        rule.waitUntil(10_000) { shows("1") }
        // Opening the list marks the answer seen: the badge goes.
        rule.onNodeWithText("意见反馈").performClick()
        rule.waitUntil(10_000) { vm.tickets.value.single().replies.isNotEmpty() }
        // Seen state is kept in the feedback_badge prefs, where a positive seen_admin_reply_id
        // means the answer was marked seen.
        rule.waitUntil(10_000) { app.getSharedPreferences("feedback_badge", 0).getInt("seen_admin_reply_id", 0) > 0 }
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("意见反馈").assertExists()
        rule.onNodeWithText("1").assertDoesNotExist()
    }

    @Test fun aTicketShowsTheAnswerAndSendsAReply() {
        signIn()
        val id = ticket("地图打不开")
        server.adminReply(id, "请更新到最新版本")
        openFeedback()
        rule.waitUntil(10_000) { shows("地图打不开") }
        rule.onNodeWithText("地图打不开").performClick()
        rule.onNodeWithText("官方客服").assertExists()
        rule.onNodeWithText("请更新到最新版本").assertExists()
        field("输入消息...").performTextInput("好的，谢谢")
        rule.onNodeWithText("➤").performClick()
        // The reply is shown and the placeholder is back, so the input was cleared after sending.
        rule.waitUntil(10_000) { shows("好的，谢谢") && shows("输入消息...") }
        val replies = runBlocking { TestGraph().api.fetchFeedbackTickets() }.tickets.single().replies
        assertEquals("好的，谢谢", replies.last().content)
        rule.onNodeWithText("完成").performClick()
        // 完成 returns to the ticket list screen.
        assertEquals(Screen.FEEDBACK, nav.screen.value)
    }

    @Test fun aTicketOpenedWhileTheListLoadsShowsOnceItArrives() {
        signIn()
        val id = ticket("推送收不到")
        // The ticket detail opens before the list has loaded, and loadTickets then has to fill it
        // in.
        rule.runOnIdle { nav.openTicketDetail(id) }
        rule.waitForIdle()
        rule.runOnIdle { vm.loadTickets() }
        rule.waitUntil(10_000) { shows("推送收不到") }
    }

    @Test fun anOpenTicketScrollsToItsLastMessage() {
        signIn()
        // A 30-line first message pushes the last reply below the fold unless the chat scrolls to
        // it.
        ticket("截图上传失败", (1..30).joinToString("\n") { "第${it}行" }, "最后一条")
        openFeedback()
        rule.waitUntil(10_000) { shows("截图上传失败") }
        rule.onNodeWithText("截图上传失败").performClick()
        rule.onNodeWithText("工单处理中，请耐心等待").assertDoesNotExist()
        rule.onNodeWithText("最后一条").assertIsDisplayed()
    }
}
