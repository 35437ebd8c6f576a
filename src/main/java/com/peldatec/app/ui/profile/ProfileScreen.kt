/*
 * Builds the profile screen from ProfileViewModel flows (login state, current user, loading,
 * delete state) plus the unread count from FeedbackBadgeService, and stacks a top bar, user card,
 * VIP banner, menu card and logged-in action card. Both view models are refreshed once when the
 * screen enters composition. Deleting an account takes several steps: the delete row only raises a
 * local flag, the confirmation dialog calls deleteAccount, and the screen then follows
 * deleteState. Loading shows an overlay, Error shows a dialog until resetDeleteState, and Success
 * resets the state and calls onBack. Every size is multiplied by the LocalWeatherScale factor s.
 */
package com.peldatec.app.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.data.model.TideUser
import com.peldatec.app.service.FeedbackBadgeService
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.components.SfIconChevronRight
import com.peldatec.app.ui.components.SfIconCrown
import com.peldatec.app.ui.components.SfIconMapFill
import com.peldatec.app.ui.components.SfIconPerson
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBackground
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideGreen
import com.peldatec.app.ui.theme.TideOrange
import com.peldatec.app.ui.theme.TideRed
import com.peldatec.app.ui.theme.TideSeparator
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onVip: () -> Unit,
    onFeedback: () -> Unit,
    onOfflineMap: () -> Unit,
    onAppSettings: () -> Unit,
    vm: ProfileViewModel = hiltViewModel()
) {
    // s multiplies every dp and sp value on this screen; for example, with s = 1.2 the top bar is
    // 52 * 1.2 = 62.4 dp tall and the title is 17 * 1.2 = 20.4 sp.
    val s = LocalWeatherScale.current
    val isLoggedIn by vm.isLoggedIn.collectAsState()
    val currentUser by vm.currentUser.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val deleteState by vm.deleteState.collectAsState()

    // Only this flag decides whether the delete confirmation dialog is shown. It lives in
    // remember, so it survives recomposition but not leaving the screen.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // 反馈红点
    val feedbackBadgeVM: FeedbackBadgeService = hiltViewModel()
    val unreadCount by feedbackBadgeVM.unreadCount.collectAsState()
    // Turns the count into badge text: 0 or less gives null and hides the badge, 1 to 9 shows the
    // digit, and 10 or more shows "..."; for example, 12 becomes "...".
    val feedbackBadgeText: String? = if (unreadCount > 0) {
        if (unreadCount > 9) "..." else unreadCount.toString()
    } else null
    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions. It refreshes the feedback count first, then the profile state.
    LaunchedEffect(Unit) { feedbackBadgeVM.refresh(); vm.refresh() }

    // Keyed on deleteState, so this reruns on each state change, and a Success state leaves the
    // screen once through onBack. It is reset to Idle first, so a later visit does not leave again.
    LaunchedEffect(deleteState) {
        if (deleteState is ProfileViewModel.DeleteState.Success) { vm.resetDeleteState(); onBack() }
    }

    // The outer Box lets the dialogs and the loading overlay, which are declared after the page
    // Column, draw on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(TideBackground)
        ) {
            // ── 顶栏 ─────────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFAFAFA))
                    .statusBarsPadding()
                    .height((52 * s).dp)
            ) {
                // The interaction source is remembered, and indication is null, so the back row
                // responds to taps without showing a ripple.
                val backInteractionSource = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .clickable(interactionSource = backInteractionSource, indication = null, onClick = onBack)
                        .padding(start = (8 * s).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SfIconChevronLeft(color = TideBlue, modifier = Modifier.size((18 * s).dp))
                    Text("返回", color = TideBlue, fontSize = (15 * s).sp)
                }
                Text(
                    "我的",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = (17 * s).sp,
                    fontWeight = FontWeight.SemiBold,
                    color = TideTextPrimary
                )
            }

            // This column scrolls. spacedBy puts 12 * s between the children that are present, so
            // the VIP banner and the action card leave no gap when they are skipped.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy((12 * s).dp)
            ) {
                // Together with the 12 * s column spacing, this puts the first card 4 + 12 = 16
                // units (times s) below the top bar.
                Spacer(Modifier.height((4 * s).dp))

                // ── 用户卡片 ──────────────────────────────────────────────
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = (16 * s).dp),
                    shape = RoundedCornerShape((16 * s).dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = (1 * s).dp)
                ) {
                    // The header receives plain state values and the login callback rather than
                    // the view model, and chooses between the login prompt and the user details
                    // itself.
                    ProfileHeader(s, onLogin, isLoading, isLoggedIn, currentUser)
                }

                // ── VIP 入口（仅登录后显示）───────────────────────────────
                currentUser?.let { user ->
                    if (isLoggedIn) {
                        // isVip is compared with true, so a null value counts as not VIP and gets
                        // the grey banner and the upgrade text.
                        val isVip = user.isVip == true
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = (16 * s).dp)
                                .clip(RoundedCornerShape((14 * s).dp))
                                .background(if (isVip) TideBlue else Color(0xFFF0F4FA))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding((14 * s).dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy((10 * s).dp)
                            ) {
                                SfIconCrown(
                                    color = if (isVip) Color(0xFFFFD60A) else TideTextSecondary,
                                    modifier = Modifier.size((20 * s).dp),
                                    size = (20 * s).dp
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "VIP 会员",
                                        fontSize = (15 * s).sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = if (isVip) Color.White else TideTextPrimary
                                    )
                                    // An expiry line appears only for a VIP user whose vipExpiryAt
                                    // is non-null, interpolated as it is. A VIP with no expiry
                                    // shows the title alone.
                                    if (isVip && user.vipExpiryAt != null) {
                                        Text(
                                            "有效期至：${user.vipExpiryAt}",
                                            fontSize = (12 * s).sp,
                                            color = Color.White.copy(alpha = 0.85f)
                                        )
                                    } else if (!isVip) {
                                        Text(
                                            "开通 VIP 解锁更多功能",
                                            fontSize = (12 * s).sp,
                                            color = TideTextSecondary
                                        )
                                    }
                                }
                                // Only this pill is clickable, not the whole banner. It calls
                                // onVip whether or not the user is already VIP; only its label and
                                // background change.
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape((20 * s).dp))
                                        .background(if (isVip) Color.White.copy(alpha = 0.25f) else TideBlue)
                                        .clickable(onClick = onVip)
                                        .padding(horizontal = (14 * s).dp, vertical = (7 * s).dp)
                                ) {
                                    Text(
                                        if (isVip) "已开通" else "立即开通",
                                        fontSize = (13 * s).sp,
                                        fontWeight = FontWeight.Medium,
                                        color = Color.White
                                    )
                                }
                            }
                        }
                    }
                }

                // ── 功能列表 ──────────────────────────────────────────────
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = (16 * s).dp),
                    shape = RoundedCornerShape((16 * s).dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = (1 * s).dp)
                ) {
                    // The menu card is shown whether or not the user is logged in. The badge text
                    // computed above reaches only the feedback row.
                    ProfileMenuItems(s, onFeedback, feedbackBadgeText, onOfflineMap, onAppSettings)
                }

                // ── 操作区（仅登录后显示）────────────────────────────────
                if (isLoggedIn) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = (16 * s).dp),
                        shape = RoundedCornerShape((16 * s).dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = (1 * s).dp)
                    ) {
                        // The trailing lambda only sets showDeleteConfirm; no deletion starts
                        // until the user confirms in the dialog.
                        ProfileActions(vm, onBack, s) { showDeleteConfirm = true }
                    }
                }

                // Bottom spacer, so the last card can scroll clear of the screen edge.
                Spacer(Modifier.height((32 * s).dp))
            }
        }

        // ── 删除账号确认弹窗 ──────────────────────────────────────────
        if (showDeleteConfirm) {
            // Confirming clears the flag before calling deleteAccount, so the confirmation dialog
            // is gone while the Loading overlay and any later Error dialog appear. Cancel and
            // outside dismissal only clear the flag.
            AlertDialog(
                onDismissRequest = { showDeleteConfirm = false },
                title = { DeleteDialogTitle() },
                text = {
                    Text(
                        "将永久删除账号及全部数据，包括钓点、订单、行为记录等。此操作不可撤销。",
                        fontSize = (14 * s).sp,
                        color = TideTextSecondary
                    )
                },
                confirmButton = {
                    TextButton(onClick = { showDeleteConfirm = false; vm.deleteAccount() }) { DeleteConfirmLabel() }
                },
                dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { CancelLabel() } }
            )
        }

        // ── 删除失败错误弹窗 ──────────────────────────────────────────
        val errMsg = if (deleteState is ProfileViewModel.DeleteState.Error)
            (deleteState as ProfileViewModel.DeleteState.Error).msg else null
        // The error dialog is visible whenever deleteState is Error. Dismissing or confirming it
        // resets deleteState to Idle, which closes it.
        if (errMsg != null) {
            // Outside dismissal and the confirm button both call resetDeleteState. The dialog
            // stays open until deleteState stops being Error.
            AlertDialog(
                onDismissRequest = { showDeleteConfirm = false; vm.resetDeleteState() },
                title = { ErrorDialogTitle() },
                text = { Text(errMsg, fontSize = (14 * s).sp) },
                confirmButton = { ErrorConfirmButton { vm.resetDeleteState() } }
            )
        }

        // ── 注销全屏加载遮罩 ─────────────────────────────────────────
        if (deleteState is ProfileViewModel.DeleteState.Loading) {
            // A translucent black layer with a white spinner, drawn above the page while
            // deleteState is Loading. It has no close action of its own and disappears when the
            // state changes.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable(enabled = false, onClick = {}),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }
}

// ── Sub-composables ──────────────────────────────────────────────────────────

@Composable
private fun ProfileHeader(s: Float, onLoginClick: () -> Unit, isLoading: Boolean, isLoggedIn: Boolean, currentUser: TideUser?) {
    // The whole header row is clickable only while logged out, and then opens login. Once logged
    // in, taps on it do nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isLoggedIn, onClick = onLoginClick)
            .padding((16 * s).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((12 * s).dp)
    ) {
        Box(
            modifier = Modifier
                .size((56 * s).dp)
                .clip(CircleShape)
                .background(TideBlue.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) { SfIconPerson(TideBlue, Modifier.size((28 * s).dp), (28 * s).dp) }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy((4 * s).dp)) {
            if (isLoggedIn) {
                // Picks the display name: a non-blank nickname, otherwise the phone, otherwise an
                // empty string. A blank nickname with a phone shows the phone; a null user while
                // logged in shows empty text.
                Text(
                    currentUser?.nickname?.ifBlank { null } ?: currentUser?.phone ?: "",
                    fontSize = (17 * s).sp,
                    fontWeight = FontWeight.SemiBold,
                    color = TideTextPrimary
                )
                // The phone goes on a second line only when the nickname is non-blank, so a user
                // without a nickname does not see the phone twice.
                if (currentUser?.nickname?.isNotBlank() == true && currentUser.phone != null) {
                    Text(currentUser.phone, fontSize = (13 * s).sp, color = TideTextSecondary)
                }
            } else {
                Text("登录 / 注册", fontSize = (17 * s).sp, fontWeight = FontWeight.SemiBold, color = TideTextPrimary)
            }
        }
        // While loading, a small spinner takes the chevron's place. The chevron appears only when
        // not loading and logged out, hinting that the row opens login.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size((20 * s).dp), color = TideBlue, strokeWidth = (2 * s).dp)
        } else if (!isLoggedIn) {
            SfIconChevronRight(color = TideTextSecondary, modifier = Modifier.size((14 * s).dp), size = (14 * s).dp)
        }
    }
}

/**
 * Three rows with dividers between them. The 60 * s divider inset is 16 row padding + 32 icon tile
 * + 12 spacing, so each divider starts under the row titles rather than under the icons.
 */
@Composable
private fun ProfileMenuItems(s: Float, onFeedback: () -> Unit, feedbackBadgeText: String?, onOfflineMap: () -> Unit, onAppSettings: () -> Unit) {
    Column {
        // Only the feedback row receives a badge; the other rows use the default null and show
        // none.
        ProfileMenuRow({ FeedbackIcon(Color.White, Modifier.size((18 * s).dp)) }, TideOrange, "意见反馈", onFeedback, feedbackBadgeText)
        HorizontalDivider(modifier = Modifier.padding(start = (60 * s).dp), color = TideSeparator)
        ProfileMenuRow({ SfIconMapFill(Color.White, Modifier.size((18 * s).dp), (18 * s).dp) }, TideGreen, "离线地图", onOfflineMap)
        HorizontalDivider(modifier = Modifier.padding(start = (60 * s).dp), color = TideSeparator)
        ProfileMenuRow({ Icon(Icons.Filled.Settings, null, Modifier.size((18 * s).dp), tint = Color.White) }, TideTextSecondary, "设置", onAppSettings)
    }
}

/**
 * Unlike the other sub-composables, this one takes the view model directly so that logout can be
 * called here. The delete action is passed out as a callback.
 */
@Composable
private fun ProfileActions(vm: ProfileViewModel, onBack: () -> Unit, s: Float, onDeleteClick: () -> Unit) {
    Column {
        Text(
            "退出登录",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { vm.logout(); onBack() }
                .padding(vertical = (14 * s).dp),
            color = TideBlue,
            fontSize = (15 * s).sp,
            textAlign = TextAlign.Center
        )
        HorizontalDivider(color = TideSeparator)
        Text(
            "注销账号",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onDeleteClick)
                .padding(vertical = (14 * s).dp),
            color = TideRed,
            fontSize = (15 * s).sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun DeleteDialogTitle() {
    // These dialog helpers read LocalWeatherScale themselves instead of taking s, so they pick up
    // the same scale from composition.
    Text("注销账号", fontSize = (17 * LocalWeatherScale.current).sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun DeleteConfirmLabel() {
    Text("确认注销", color = TideRed, fontSize = (15 * LocalWeatherScale.current).sp)
}

@Composable
private fun CancelLabel() {
    Text("取消", fontSize = (15 * LocalWeatherScale.current).sp)
}

@Composable
private fun ErrorDialogTitle() {
    Text("注销失败", fontSize = (17 * LocalWeatherScale.current).sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ErrorConfirmButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("确定", fontSize = (15 * LocalWeatherScale.current).sp) }
}

/**
 * One menu row: a 32 * s coloured tile holding the icon, a title that takes the remaining width
 * through weight(1f), an optional badge, and a chevron at the end. onClick defaults to a no-op and
 * badge defaults to none.
 */
@Composable
private fun ProfileMenuRow(icon: @Composable () -> Unit, color: Color, title: String, onClick: () -> Unit = {}, badge: String? = null) {
    val s = LocalWeatherScale.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = (16 * s).dp, vertical = (14 * s).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((12 * s).dp)
    ) {
        Box(
            modifier = Modifier
                .size((32 * s).dp)
                .clip(RoundedCornerShape((9 * s).dp))
                .background(color),
            contentAlignment = Alignment.Center
        ) { icon() }
        Text(title, fontSize = (15 * s).sp, modifier = Modifier.weight(1f))
        // A null badge draws nothing. Otherwise the text, such as "3" or "...", sits in a red pill
        // just before the chevron.
        if (badge != null) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape((20 * s).dp))
                    .background(Color.Red)
                    .padding(horizontal = (6 * s).dp, vertical = (2.5f * s).dp)
            ) {
                Text(badge, fontSize = (11 * s).sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
        }
        // The chevron is drawn on every row, with or without a badge.
        SfIconChevronRight(color = TideTextSecondary, modifier = Modifier.size((14 * s).dp), size = (14 * s).dp)
    }
}

@Composable
private fun FeedbackIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The drawing uses a 24 by 24 unit grid scaled to the canvas; for example, a 48 px square
        // gives sx = sy = 2, so the body rectangle starts at (2, 2) and measures 40 by 28 px.
        val sx = w / 24f
        val sy = h / 24f
        // 对话框主体（圆角矩形）
        drawRoundRect(
            color = color,
            topLeft = Offset(1f * sx, 1f * sy),
            size = Size(20f * sx, 14f * sy),
            cornerRadius = CornerRadius(4f * sx, 4f * sy)
        )
        // 左下小三角（气泡尾巴）
        val path = Path().apply {
            // In grid units the tail is the triangle (7, 15), (0, 22), (3, 15). It hangs from the
            // body's bottom edge at y = 15, since the body spans y = 1 to 15, and reaches down and
            // left to x = 0.
            moveTo(1f * sx + 6f * sx, 1f * sy + 14f * sy)
            lineTo(1f * sx - 1f * sx, 1f * sy + 14f * sy + 7f * sy)
            lineTo(1f * sx + 2f * sx, 1f * sy + 14f * sy)
            close()
        }
        drawPath(path, color)
        // 两行横线（白色，第二行半透明）
        val lineColor = Color.White
        // Both bars are white whatever the color parameter is. They start at x = 7, at y = 6 and y
        // = 10, are 1.2 units tall with a corner radius of half that height, and the second bar is
        // 8 * 0.65 = 5.2 units wide at 60% alpha.
        drawRoundRect(lineColor, Offset(1f*sx+6f*sx, 1f*sy+5f*sy), Size(8f*sx, 1.2f*sy), CornerRadius(1.2f*sy/2f))
        drawRoundRect(lineColor.copy(alpha=0.6f), Offset(1f*sx+6f*sx, 1f*sy+9f*sy), Size(8f*sx*0.65f, 1.2f*sy), CornerRadius(1.2f*sy/2f))
    }
}
