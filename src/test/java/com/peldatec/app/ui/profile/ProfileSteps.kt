package com.peldatec.app.ui.profile

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.peldatec.app.AppTest
import com.peldatec.app.ui.AppViewModel
import com.peldatec.app.ui.Screen
import kotlin.random.Random
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Steps the profile, VIP, feedback and satellite tests share. */
val AppTest.nav: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

/** The server keeps its accounts for the whole run: a fresh number per test. */
fun newPhone() = "139" + (10_000_000 + Random.nextInt(90_000_000))

/** Home's profile button does this. */
fun AppTest.openProfile() {
    rule.runOnIdle { nav.navigate(Screen.PROFILE) }
    rule.onNodeWithText("意见反馈").assertExists()
}

/** An account already signed in (the login screens have their own tests). */
fun AppTest.signIn(phone: String = newPhone()) = phone.also {
    runBlocking { app.authRepo.loginWithAliyunToken(it) }
}

/** Runs the main thread's timers (delays in view models and the app) as that much time passing. */
fun letTimePass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
