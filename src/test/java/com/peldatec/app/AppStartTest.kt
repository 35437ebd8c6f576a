package com.peldatec.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.peldatec.app.data.local.PrefsManager_Factory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the stand-in server comes up, MainActivity is launched from the launcher intent as
 * Android launches it, and a picture of its screen goes to the file named by -Dscreenshot
 * (app/target/screen.png by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.server }
    }

    @get:Rule val rule = createEmptyComposeRule()

    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Before fun providers() = startProviders()

    @Test fun theAppStartsOnTheHomeScreen() {
        val ctx = ApplicationProvider.getApplicationContext<TideApplication>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        ActivityScenario.launch<MainActivity>(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
            rule.waitUntil(10_000) { ctx.appRepo.allStations.value.isNotEmpty() }
            rule.onNodeWithText("我的收藏").assertExists()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(System.getProperty("screenshot") ?: "target/screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    /** TideApplication.onCreate: the install is tracked, the one-tap key fetched after 500 ms, and
     *  each return to the foreground refreshes the account, here bringing its new VIP flag. */
    @Test fun theApplicationStartsItsWork() {
        val app = ApplicationProvider.getApplicationContext<TideApplication>()
        val prefs = PrefsManager_Factory.newInstance(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(10_000) { mainLooper.idleFor(Duration.ofMillis(100)); prefs.trackInstallSent && prefs.aliyunSdkSecret.isNotBlank() }
            val phone = "13700000077"
            runBlocking {
                app.authRepo.sendOtp(phone)
                app.authRepo.verifyOtp(phone, TestServer.server.lastOtp(phone))
            }
            // The refresh that follows the login is back (a loopback call) before the user turns VIP,
            // and nothing but the return to the foreground brings the flag.
            Thread.sleep(1_000)
            TestServer.server.setVip(phone, true, "2027-12-31")
            mainLooper.idleFor(Duration.ofSeconds(1))
            assertFalse(app.authRepo.isVip.value)
            scenario.moveToState(Lifecycle.State.CREATED)
            // ProcessLifecycleOwner reports the stop 700 ms after the last activity stops.
            mainLooper.idleFor(Duration.ofSeconds(1))
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitUntil(10_000) { mainLooper.idleFor(Duration.ofMillis(100)); app.authRepo.isVip.value }
        }
    }
}
