package com.peldatec.app

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.amap.api.maps.TextureMapView
import com.peldatec.app.data.local.PrefsManager_Factory
import com.peldatec.app.data.repository.AppRepository_Factory
import com.peldatec.app.data.repository.TideApiRepository_Factory
import com.peldatec.app.data.repository.TideAuthRepository_Factory
import com.peldatec.app.di.NetworkModule
import com.peldatec.app.service.OfflineTileManager_Factory
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.TideStubServer

/**
 * The stand-in server, started once per Robolectric sandbox (each has its own copy of this object);
 * the app reaches it through tide.baseUrl, which every use points back at this sandbox's server.
 */
object TestServer {
    private val started by lazy { TideStubServer.start(0) }
    val server: TideStubServer get() = started.also { System.setProperty("tide.baseUrl", it.baseUrl()) }
}

/** The app's singletons, built as their given factories and NetworkModule build them. */
class TestGraph(val ctx: Context = ApplicationProvider.getApplicationContext()) {
    val server = TestServer.server
    val prefs = PrefsManager_Factory.newInstance(ctx)
    val deviceId = NetworkModule.provideDeviceId(ctx)
    val retrofit = NetworkModule.provideRetrofit(NetworkModule.provideOkHttp(deviceId, prefs))
    val api = NetworkModule.provideTideApi(retrofit)
    val authRepo = TideAuthRepository_Factory.newInstance(api, prefs)
    val apiRepo = TideApiRepository_Factory.newInstance(api, prefs)
    val offline = OfflineTileManager_Factory.newInstance(ctx, api, prefs)
    val appRepo by lazy { AppRepository_Factory.newInstance(prefs, authRepo, apiRepo, offline) }
}

/**
 * Android creates the manifest's providers as the process starts, and androidx.startup's attaches
 * ProcessLifecycleOwner; Robolectric creates none, so it is created here for each test's
 * application, with androidx.startup's record of a previous test's process cleared.
 */
fun startProviders() {
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.peldatec.app.androidx-startup")
}

/** The map view that the screen shows (a picker's TextureMapView). */
fun AppTest.mapView(v: View = rule.activity.window.decorView): TextureMapView? =
    v as? TextureMapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { mapView(it) }

/** WeChat is installed, with the certificate the SDK checks it by. */
fun installWechat(ctx: Context) {
    val cls = IWXAPI::class.java.getResourceAsStream("WXApiImplComm.class")!!.readBytes()
    val cert = Regex("308202eb[0-9a-f]+").find(String(cls, Charsets.ISO_8859_1))!!.value
    shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(cert)) })
}

/** Polls until the condition holds (background work runs on real threads), or fails. */
fun waitFor(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/**
 * Base of the tests through the real screens: MainActivity as the app starts, with its Hilt graph,
 * against the stand-in server. Compose frames run on the test clock (rule.mainClock).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() { TestServer.server }
    }

    @get:Rule(order = 0) val providers = TestRule { base, _ ->
        object : Statement() { override fun evaluate() { startProviders(); base.evaluate() } }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    val app: TideApplication get() = rule.activity.application as TideApplication
}
