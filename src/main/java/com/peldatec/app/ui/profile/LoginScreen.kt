/*
 * Builds the login screen: a back bar, a scrollable column with logo, title, subtitle and feature
 * tags, a card whose body is drawn by LoginCardContent, and a footer with two agreement links.
 * LoginScreen collects the error and loading flows from LoginViewModel as State and keeps three
 * remembered flags, then hands all of them, with the model and the account-login callback, to
 * LoginCardContent. Leaving the screen goes through callbacks only: onBack from the back row, and
 * onSuccess for each value the model's loginSuccess flow emits. OtpLoginForm is a separate
 * phone-and-code form that calls the model's sendOtp and verifyOtp and runs its own 60-second
 * resend countdown.
 */
package com.peldatec.app.ui.profile

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.R
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary
import kotlinx.coroutines.delay

/**
 * The two background colours form the vertical gradient behind the whole screen, lighter at the
 * top and bluer at the bottom.
 */
private val BgGradientStart = Color(0xFFF7F7FF)
private val BgGradientEnd = Color(0xFFEDF4FF)
internal val WechatGreen = Color(0xFF07C160)
private val CardBg = Color.White
/**
 * Used by OtpLoginForm for the cancel link, the enabled send button and the login button.
 */
internal val iOSBlue = Color(0xFF007AFF)

/**
 * The model defaults to the Hilt-provided LoginViewModel from the nearest ViewModelStoreOwner. A
 * caller can pass its own instance instead.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    onAccountLogin: () -> Unit,
    model: LoginViewModel = hiltViewModel()
) {
    // Every dp and sp size on this screen is multiplied by scale. With scale 1.2, for example, the
    // 52.dp bar becomes 62.4.dp and the 28.sp title becomes 33.6.sp.
    val scale = LocalWeatherScale.current
    // error and isLoading are kept as State holders rather than unwrapped with by, so the holders
    // themselves are passed to LoginCardContent.
    val error = model.error.collectAsState()
    val isLoading = model.isLoading.collectAsState()
    val context = LocalContext.current
    // Held with remember, so these flags reset whenever LoginScreen leaves composition. Agreement
    // must then be given again.
    val showMoreOptions = remember { mutableStateOf(false) }
    val showOtpFallback = remember { mutableStateOf(false) }
    val agreed = remember { mutableStateOf(false) }

    // The Unit key launches this collector once each time the screen enters composition, and
    // cancels it when the screen leaves. The onSuccess captured at launch is the one called, even
    // if a later recomposition passes a different lambda.
    LaunchedEffect(Unit) {
        model.loginSuccess.collect { onSuccess() }
    }

    // The gradient box sits behind both the top bar and the scrolling content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BgGradientStart, BgGradientEnd)))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The bar sits below the status-bar inset, so its 52.dp height is added to that inset
            // rather than overlapping it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(52.dp * scale)
            ) {
                // With indication set to null, tapping the back row shows no ripple. The
                // interaction source is remembered so it survives recomposition.
                val backInteractionSource = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .clickable(interactionSource = backInteractionSource, indication = null, onClick = onBack)
                        .padding(start = 8.dp * scale),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SfIconChevronLeft(TideBlue, Modifier.size(18.dp * scale))
                    Text("返回", color = TideBlue, fontSize = (15 * scale).sp)
                }
            }
            // weight(1f, fill = false) lets this column take at most the height left under the
            // bar, and verticalScroll makes overflow scrollable on small screens or large scales.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .weight(1f, fill = false),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.weight(1f))

                // spacedBy puts 12.dp times scale between the logo, title, subtitle and tag row.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp * scale),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // App logo
                    Box(
                        modifier = Modifier
                            .size(88.dp * scale)
                            .shadow(8.dp * scale, RoundedCornerShape(20.dp * scale))
                            .clip(RoundedCornerShape(20.dp * scale))
                            .background(CardBg)
                    ) {
                        // In the modifier chain above, shadow comes before clip, so the shadow is
                        // drawn outside the rounded clip. Swapping the two would clip the shadow
                        // away. ContentScale.Crop then fills the 88.dp square.
                        Image(
                            painter = painterResource(R.drawable.logo),
                            contentDescription = "嗨潮汐",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }

                    Text(
                        "嗨·潮汐",
                        color = Color(0xFF1A1A33),
                        fontSize = (28 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "记录每一个钓点，不错过最佳潮时",
                        color = TideTextSecondary,
                        fontSize = (14 * scale).sp,
                        textAlign = TextAlign.Center
                    )
                    // Top alignment keeps the three pills level even if their glyphs render at
                    // different heights.
                    Row(
                        modifier = Modifier.padding(top = 4.dp * scale),
                        horizontalArrangement = Arrangement.spacedBy(16.dp * scale),
                        verticalAlignment = Alignment.Top
                    ) {
                        FeatureTag("★", "永久保存", scale)
                        FeatureTag("☁", "多端同步", scale)
                        FeatureTag("🔔", "潮汐提醒", scale)
                    }
                }

                Spacer(modifier = Modifier.weight(1f))

                // The same radius is used for the card's shape.
                val cornerRadius = 20.dp * scale
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp * scale),
                    shape = RoundedCornerShape(cornerRadius),
                    colors = CardDefaults.cardColors(containerColor = CardBg),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp * scale)
                ) {
                    // The card body receives the very State holders this screen remembered. Any
                    // change it makes to showMoreOptions, showOtpFallback or agreed therefore
                    // lives in this screen's state and resets with it.
                    LoginCardContent(scale, model, onAccountLogin, showMoreOptions, context, showOtpFallback, isLoading, error, agreed)
                }

                // The annotated string alternates two grey plain spans with two link spans. Each
                // LinkAnnotation.Url opens its address through the platform UriHandler when
                // tapped, styled in TideBlue.
                val privacyText = buildAnnotatedString {
                    withStyle(SpanStyle(color = TideTextSecondary.copy(alpha = 0.7f))) {
                        append("注册即代表同意")
                    }
                    withLink(LinkAnnotation.Url(
                        "https://www.harborapp.example/terms",
                        TextLinkStyles(SpanStyle(color = TideBlue))
                    )) { append("《用户协议》") }
                    withStyle(SpanStyle(color = TideTextSecondary.copy(alpha = 0.7f))) { append("和") }
                    withLink(LinkAnnotation.Url(
                        "https://www.harborapp.example/privacy",
                        TextLinkStyles(SpanStyle(color = TideBlue))
                    )) { append("《隐私政策》") }
                }
                // A Text given link annotations handles the taps itself, so no clickable modifier
                // is needed here.
                Text(
                    privacyText,
                    modifier = Modifier
                        .padding(top = 20.dp * scale, bottom = 32.dp * scale),
                    style = TextStyle(fontSize = (11 * scale).sp, textAlign = TextAlign.Center)
                )
            }
        }
    }
}

/**
 * The form keeps phone, code and countdown in its own remembered state. isLoading arrives as a
 * plain Boolean from the caller, and onCancel is only invoked, never interpreted.
 */
@Composable
internal fun OtpLoginForm(
    scale: Float,
    model: LoginViewModel,
    isLoading: Boolean,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // The phone number starts as whatever PhoneNumberDetector.detect returns, or empty when it
    // returns null. Because of remember, detection runs only on first composition.
    var phone by remember { mutableStateOf(PhoneNumberDetector.detect(context) ?: "") }
    var code by remember { mutableStateOf("") }
    var countdown by remember { mutableStateOf(0) }
    val phoneValid = phone.isNotBlank()

    // The effect is keyed on countdown, so each decrement relaunches it. Starting at 60, it waits
    // one second and writes 59, relaunches, and so on until it reaches 0 and stops. Any change to
    // countdown cancels a pending delay.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp * scale)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("手机号登录", modifier = Modifier.weight(1f), color = TideTextPrimary, fontSize = (14 * scale).sp, fontWeight = FontWeight.Medium)
            val cancelInteractionSource = remember { MutableInteractionSource() }
            Text("取消", modifier = Modifier.clickable(interactionSource = cancelInteractionSource, indication = null) { onCancel() }, color = iOSBlue, fontSize = (13 * scale).sp)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp * scale))
                .background(Color(0xFFF2F2F7))
                .padding(horizontal = 14.dp * scale, vertical = 4.dp * scale)
        ) {
            // The phone filter accepts a new value if it is at most 11 characters, or if it is
            // shorter than the current one. A pre-filled 13-character value can therefore be
            // edited down (13 to 12 is accepted) but not grown (13 to 14 is rejected). Characters
            // are not checked beyond the phone keyboard type.
            TextField(
                value = phone,
                onValueChange = { if (it.length <= 11 || it.length < phone.length) phone = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("输入手机号", color = TideTextSecondary.copy(alpha = 0.4f), fontSize = (15 * scale).sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent
                )
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp * scale),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp * scale))
                    .background(Color(0xFFF2F2F7))
                    .padding(horizontal = 14.dp * scale, vertical = 4.dp * scale)
            ) {
                // The code is capped at 6 characters. Only the number keyboard steers what is
                // typed, since characters are not filtered.
                TextField(
                    value = code,
                    onValueChange = { if (it.length <= 6) code = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("验证码", color = TideTextSecondary.copy(alpha = 0.4f), fontSize = (15 * scale).sp) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent
                    )
                )
            }
            // Sending needs exactly 11 characters and an idle countdown. A tap calls sendOtp and
            // sets countdown to 60 at once, whatever the request's outcome, which starts the
            // effect above and disables the button for about 60 seconds.
            val canSend = phone.length == 11 && countdown == 0
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp * scale))
                    .background(if (canSend) iOSBlue else Color(0xFFB0BEC5))
                    .clickable(enabled = canSend) { model.sendOtp(phone); countdown = 60 }
                    .padding(horizontal = 14.dp * scale, vertical = 16.dp * scale)
            ) {
                // While counting, the button shows the seconds left, such as "42s", in place of
                // its label.
                Text(
                    if (countdown > 0) "${countdown}s" else "获取验证码",
                    color = Color.White,
                    fontSize = (13 * scale).sp
                )
            }
        }
        // Login needs an 11-character phone, a 6-character code and no request in flight. Because
        // clickable is disabled while loading, repeated taps cannot send a second verifyOtp.
        val canLogin = phone.length == 11 && code.length == 6 && !isLoading
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp * scale))
                .background(if (canLogin) iOSBlue else iOSBlue.copy(alpha = 0.4f))
                .clickable(enabled = canLogin) { model.verifyOtp(phone, code) }
                .padding(vertical = 14.dp * scale),
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the label while loading, scaled with the rest: 20 and 2 dp at
            // scale 1.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size((20 * scale).dp), color = Color.White, strokeWidth = (2 * scale).dp)
            } else {
                Text("登录", color = Color.White, fontSize = (16 * scale).sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * The pill is clipped before its background is drawn, so the background takes the rounded shape.
 * Padding comes after both, so it is space inside the pill.
 */
@Composable
private fun FeatureTag(icon: String, label: String, scale: Float) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp * scale))
            .background(Color.White.copy(alpha = 0.8f))
            .padding(horizontal = 10.dp * scale, vertical = 5.dp * scale),
        horizontalArrangement = Arrangement.spacedBy(4.dp * scale),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, fontSize = (10 * scale).sp)
        Text(label, color = TideTextSecondary, fontSize = (12 * scale).sp)
    }
}
