/*
 * Builds the account login screen in Compose: a gradient background, a top bar with a back control
 * and a centred title, and a scrolling white card that holds the form. The screen keeps its form
 * state (mode flag, password visibility, username, password, confirmation) in remembered state and
 * reads error, loading and username hint from the view model as Compose state. All of these are
 * handed to AccountLoginFormContent, which renders the form inside the card. A LaunchedEffect
 * collects the view model's loginSuccess stream and calls onSuccess on each emission. AccountField
 * is a labelled single-line input with a rounded frame that can mask its text for passwords, and
 * every size in the file is multiplied by the LocalWeatherScale factor.
 */
package com.peldatec.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextSecondary

internal val AccountPurple = Color(0xFF5856D6)

/**
 * Top and bottom stops of the vertical gradient painted behind the whole screen.
 */
private val AccBgStart = Color(0xFFF7F7FF)
private val AccBgEnd = Color(0xFFEDF4FF)

@Composable
fun AccountLoginScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    vm: LoginViewModel = hiltViewModel(),
) {
    // Every dp and sp size below is multiplied by this factor; for example, a scale of 1.2 makes
    // the 52 dp top bar 62.4 dp tall and the 17 sp title 20.4 sp.
    val scale = LocalWeatherScale.current
    // collectAsState yields State holders rather than plain values, so whatever reads them
    // recomposes when the view model emits a new error or loading flag.
    val error = vm.error.collectAsState()
    val isLoading = vm.isLoading.collectAsState()
    // The hint shows as a line under the username field in register mode and is never sent as the
    // username.
    val usernameHint = vm.usernameHint.collectAsState()

    // ── 本地表单状态 ─────────────────────────────────────────────────────
    val isLogin = remember { mutableStateOf(true) }
    // remember keeps these values only across recompositions; because rememberSaveable is not
    // used, they reset if the screen leaves composition, for example on a configuration change.
    val passwordHidden = remember { mutableStateOf(true) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    // The effect is keyed on the flow instance, so collection starts once and restarts only if the
    // view model exposes a different flow. Each emission calls onSuccess, so a stream that emits
    // twice calls it twice.
    LaunchedEffect(vm.loginSuccess) {
        vm.loginSuccess.collect { onSuccess() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(AccBgStart, AccBgEnd))),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {

            // ── 顶部导航栏 ────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height((52 * scale).dp),
            ) {
                // indication = null suppresses the ripple. The remembered interaction source
                // survives recomposition, and the tap target covers the chevron, the label and the
                // start padding.
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onBack,
                        )
                        .padding(start = (8 * scale).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SfIconChevronLeft(
                        modifier = Modifier.size((18 * scale).dp),
                        color = TideBlue,
                    )
                    Text(
                        text = "返回",
                        color = TideBlue,
                        fontSize = (15f * scale).sp,
                    )
                }
                // The title is aligned to the centre of the Box independently of the back row, so
                // its position does not depend on the width of the back label.
                Text(
                    text = "账号登录",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF1A1A33),
                    fontSize = (17f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // ── 主内容区 ─────────────────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .weight(1f, fill = false)
                    .padding(horizontal = (20 * scale).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The scaled 32 dp spacers above and below the card keep it clear of the top bar
                // and give the end of the scroll area some room.
                Spacer(modifier = Modifier.height((32 * scale).dp))

                // ── 登录卡片 ─────────────────────────────────────────
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape((20 * scale).dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = (4 * scale).dp),
                ) {
                    // The State holders themselves are passed rather than their values, so the
                    // form content can both read and write username, password and the mode flags
                    // owned by this screen.
                    AccountLoginFormContent(scale, vm, isLogin, username, usernameHint, password, confirmPassword, isLoading, error, passwordHidden)
                }

                Spacer(modifier = Modifier.height((32 * scale).dp))
            }
        }
    }
}

/**
 * AccountField is stateless: the caller owns value and must store it in onValueChange. The
 * TextField only ever shows value, so if the caller ignores the callback, typed characters are
 * dropped.
 */
@Composable
internal fun AccountField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    scale: Float,
    isPassword: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy((4 * scale).dp)) {
        Text(
            text = label,
            color = TideTextSecondary,
            fontSize = (12f * scale).sp,
            fontWeight = FontWeight.Medium,
        )
        // Clipping comes before the background so the fill follows the 10 dp rounded corners. The
        // 1 dp border at 8% black uses the same shape, and the inner padding comes after it so the
        // text sits inside the frame.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((10 * scale).dp))
                .background(Color(0xFFF9F9FB))
                .border(
                    width = (1 * scale).dp,
                    color = Color.Black.copy(alpha = 0.08f),
                    shape = RoundedCornerShape((10 * scale).dp),
                )
                .padding(horizontal = (14 * scale).dp, vertical = (2 * scale).dp),
        ) {
            // Transparent container and indicator colours let only the surrounding Box's fill and
            // border show. singleLine keeps the input to one line.
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = placeholder,
                        color = TideTextSecondary.copy(alpha = 0.4f),
                        fontSize = (14f * scale).sp,
                    )
                },
                visualTransformation = if (isPassword) {
                    // Masking affects display only; the text passed back through onValueChange is
                    // still the plain characters.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
                ),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        }
    }
}
