/*
 * Tests the login and background services with a TestGraph against the test server and Robolectric
 * shadows. It covers WeChat login through its entry activity, one-tap login with the SDK key, and
 * the key's seven-day refresh. It also covers satellite tile downloads, including a broken one,
 * and one-time install tracking. Device state is set through shadows before each flow: an
 * installed WeChat, the phone permission and the line number.
 */
package com.peldatec.app.service

import android.Manifest
import android.app.Activity
import android.app.Application
import android.telephony.TelephonyManager
import com.peldatec.app.TestGraph
import com.peldatec.app.data.remote.TideApi
import com.peldatec.app.installWechat
import com.peldatec.app.ui.profile.LoginViewModel_Factory
import com.peldatec.app.ui.profile.NumberAuthHelper
import com.peldatec.app.waitFor
import com.peldatec.app.wxapi.WXEntryActivity
import com.peldatec.app.wxapi.WechatHelper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServicesTest {
    private val g = TestGraph()
    private val vm = LoginViewModel_Factory.newInstance(g.authRepo)

    @Test fun wechatCodeHandedOnByTheEntryActivityLogsIn() {
        WechatHelper.init(g.ctx)
        // Without WeChat the request can't go out, and the caller hears so at once.
        var unsent: Result<String>? = null
        // With WeChat not installed, the callback runs before sendLoginRequest returns and carries
        // a failure.
        WechatHelper.sendLoginRequest { unsent = it }
        assertTrue(unsent!!.isFailure)
        installWechat(g.ctx)
        // This callback fires when the entry activity gets the response below, and it hands that
        // code to loginWithWechat.
        WechatHelper.sendLoginRequest { r -> r.onSuccess { vm.loginWithWechat(it) } }
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        // An ERR_OK response with a code drives the login, and the activity finishes once it has
        // handed the code on.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1" })
        waitFor(what = "wechat login") { g.authRepo.isLoggedIn.value }
        assertTrue(g.authRepo.currentUser.value!!.nickname.startsWith("微信钓友"))
        assertTrue(entry.isFinishing)
    }

    @Test fun oneTapFetchesTheSdkKeyAndLogsInWithTheDevicesNumber() {
        runBlocking { AliyunAuthService_Factory.newInstance(g.ctx, g.prefs, g.api).registerIfNeeded() }
        assertEquals(g.server.sdkSecret(), g.prefs.aliyunSdkSecret)
        shadowOf(g.ctx as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The line number carries a country code, a space and dashes; the logged-in phone is
        // expected as the bare eleven digits.
        shadowOf(g.ctx.getSystemService(TelephonyManager::class.java)).setLine1Number("+86 138-0000-0104")
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        NumberAuthHelper.startOneKeyLogin(activity, onResult = { vm.loginWithAliyunToken(it) }, onError = { fail(it) })
        waitFor(what = "one-tap login") { g.authRepo.isLoggedIn.value }
        assertEquals("13800000104", g.authRepo.currentUser.value?.phone)
    }

    @Test fun sdkKeyIsRefetchedOnlyOnceSevenDaysOld() = runBlocking {
        val svc = AliyunAuthService_Factory.newInstance(g.ctx, g.prefs, g.api)
        g.prefs.aliyunSdkSecret = "cached"
        // 86_400_000 ms is one day. A key six days old is kept, while one seven days old is
        // fetched again.
        g.prefs.aliyunSdkSecretFetchedAt = System.currentTimeMillis() - 6L * 86_400_000
        svc.registerIfNeeded()
        assertEquals("cached", g.prefs.aliyunSdkSecret)
        g.prefs.aliyunSdkSecretFetchedAt = System.currentTimeMillis() - 7L * 86_400_000
        svc.registerIfNeeded()
        assertEquals(g.server.sdkSecret(), g.prefs.aliyunSdkSecret)
    }

    @Test fun satelliteDatesAndTilesDownloadForAStation() {
        val dates = runBlocking { g.apiRepo.fetchSatelliteDates(30.0, 122.0).getOrThrow() }
        assertTrue(dates.isNotEmpty())
        g.offline.enqueueDownload("sat1", 30.0, 122.0, "卫星站")
        waitFor(60_000, "download") { g.offline.downloadedStations.value.isNotEmpty() }
        val meta = g.offline.downloadedStations.value.single()
        assertEquals("sat1" to dates, meta.stationId to meta.dates)
        val (x, y) = g.offline.centerTile(30.0, 122.0)
        // centerTile gives the middle tile, and x+1, y-1 is a corner of the block around it, which
        // must exist for each date.
        assertTrue(dates.all { g.offline.localTileFile("sat1", it, x + 1, y - 1).length() > 0 })
        val jpgs = File(g.ctx.filesDir, "SatelliteTiles/sat1").walk().filter { it.extension == "jpg" }.toList()
        // Nine files per date form a 3 by 3 block, and totalBytes must equal the bytes actually on
        // disk.
        assertEquals(dates.size * 9 to jpgs.sumOf { it.length() }, jpgs.size to meta.totalBytes)
        // A finished download leaves no station queued.
        assertTrue(g.prefs.pendingStations.isEmpty())
    }

    @Test fun aTileCutOffMidwayLeavesNoFileBehind() {
        // Every tile's body breaks after its first bytes, as a dropped connection does.
        val api = object : TideApi by g.api {
            override suspend fun fetchSatelliteTile(date: String, x: Int, y: Int, q: Int): Response<ResponseBody> {
                // Each tile body yields 100 bytes on the first read and throws on the next, so
                // every copy fails partway.
                val cut = object : ForwardingSource(Buffer().write(ByteArray(100))) {
                    var sent = false
                    override fun read(sink: Buffer, byteCount: Long): Long =
                        if (sent) throw IOException("connection reset") else super.read(sink, byteCount).also { sent = true }
                }
                return Response.success(cut.buffer().asResponseBody())
            }
        }
        val offline = OfflineTileManager_Factory.newInstance(g.ctx, api, g.prefs)
        offline.enqueueDownload("cut1", 30.0, 122.0, "断线站")
        // The station still appears among the downloaded stations; the point is that no partial
        // jpg remains.
        waitFor(60_000, "download") { offline.downloadedStations.value.any { it.stationId == "cut1" } }
        val jpgs = File(g.ctx.filesDir, "SatelliteTiles/cut1").walk().filter { it.extension == "jpg" }.toList()
        assertEquals(emptyList<File>(), jpgs)
    }

    @Test fun theInstallIsTrackedOnce() {
        val before = g.server.installCount()
        val analytics = AnalyticsService_Factory.newInstance(g.ctx, g.api, g.prefs, g.deviceId)
        analytics.trackInstallIfNeeded()
        waitFor(what = "install sent") { g.prefs.trackInstallSent }
        // Neither a second call nor a new service on the same prefs sends again, because
        // trackInstallSent is already set.
        analytics.trackInstallIfNeeded()
        AnalyticsService_Factory.newInstance(g.ctx, g.api, g.prefs, g.deviceId).trackInstallIfNeeded()
        // The pause gives any duplicate request time to reach the server before the count is read.
        Thread.sleep(300)
        assertEquals(before + 1, g.server.installCount())
    }
}
