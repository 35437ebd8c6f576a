/*
 * Keeps one SDK handle, created by init or register, that login, sharing and intent handling all
 * go through; before init they do nothing or report failure. Login offers two callback styles:
 * launchAuth stores a plain code callback, and sendLoginRequest stores a Result callback.
 * WXEntryActivity later calls onAuthSuccess or onAuthFailed, which invoke whichever callbacks are
 * stored and then clear both. Sharing sends a screenshot with a small JPEG thumbnail to a WeChat
 * chat.
 */
package com.peldatec.app.wxapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * WechatHelper — 微信开放平台 SDK 封装。
 *
 * 支持：
 * 1. launchAuth — 拉起微信登录授权页面
 * 2. shareScreenshot — 微信分享截图
 */
object WechatHelper {

    private var wxApi: IWXAPI? = null

    // ── 初始化 ──

    fun init(ctx: Context) {
        wxApi = WXAPIFactory.createWXAPI(ctx.applicationContext, APP_ID, true)
        wxApi?.registerApp(APP_ID)
        // Logs the signing certificate's MD5 so it can be compared with the one registered for the
        // app id.
        logApkSignatureMd5(ctx)
    }

    fun register(ctx: Context) {
        init(ctx)
    }

    /**
     * Uses signing info on Android P and later and the deprecated signatures field before that;
     * returns silently if no signer is found and only logs any exception.
     */
    private fun logApkSignatureMd5(ctx: Context) {
        try {
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
            }
            val sigBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                pInfo.signatures?.firstOrNull()?.toByteArray()
            } ?: return
            // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 prints as 32
            // characters.
            val md5 = MessageDigest.getInstance("MD5").digest(sigBytes)
                .joinToString("") { "%02x".format(it) }
            Log.e("WechatHelper", "当前APK签名MD5: $md5 (请与微信后台比对)")
        } catch (e: Throwable) {
            Log.e("WechatHelper", "获取签名失败: ${e.message}")
        }
    }

    /**
     * Also false whenever init has not run yet.
     */
    val isInstalled: Boolean
        get() = wxApi?.isWXAppInstalled ?: false

    // ── 微信登录授权 ──

    var pendingAuthCallback: ((String) -> Unit)? = null

    fun launchAuth(onCodeReceived: (String) -> Unit) {
        // Stored before sending because the reply arrives later through WXEntryActivity; a second
        // launch replaces the first waiting callback.
        pendingAuthCallback = onCodeReceived
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wechat_login_${System.currentTimeMillis()}"
        }
        // Not sent (WeChat absent, no init, or the SDK refused): the waiting caller hears it now.
        if (wxApi?.sendReq(req) != true) onAuthFailed("微信登录请求发送失败")
    }

    private var authCallback: ((Result<String>) -> Unit)? = null

    /**
     * launchAuth installs an empty code callback, which is replaced below; if sending fails,
     * launchAuth has already delivered the failure to authCallback and cleared it.
     */
    fun sendLoginRequest(callback: (Result<String>) -> Unit) {
        authCallback = callback
        launchAuth { }
        // On success, onAuthSuccess runs this lambda first, which delivers the code and nulls
        // authCallback, so the direct authCallback call that follows does nothing and the caller
        // hears once.
        pendingAuthCallback = { code ->
            authCallback?.invoke(Result.success(code))
            authCallback = null
        }
    }

    // ── 分享截图 ──

    fun shareScreenshot(bitmap: Bitmap, title: String, description: String) {
        val imgObj = WXImageObject(bitmap)
        // The thumbnail is forced to 150x150 regardless of aspect ratio and compressed as JPEG at
        // quality 70 to keep thumbData small.
        val thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        val baos = ByteArrayOutputStream()
        thumb.compress(Bitmap.CompressFormat.JPEG, 70, baos)
        val thumbData = baos.toByteArray()
        val msg = WXMediaMessage().apply {
            mediaObject = imgObj
            this.title = title
            this.description = description
            this.thumbData = thumbData
        }
        val req = SendMessageToWX.Req().apply {
            transaction = "shareScreenshot_${System.currentTimeMillis()}"
            message = msg
            // WXSceneSession sends the image to a chat rather than to Moments.
            scene = SendMessageToWX.Req.WXSceneSession
        }
        // Gives no result back; without init the share is skipped silently.
        wxApi?.sendReq(req)
    }

    // ── WXEntryActivity Intent 处理 ──

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler) {
        wxApi?.handleIntent(intent, handler)
    }

    // ── WXEntry 回调 ──

    fun onAuthSuccess(code: String?) {
        // A null code reaches only authCallback, as a failure; a launchAuth callback is cleared
        // without being called.
        if (code != null) {
            pendingAuthCallback?.invoke(code)
            authCallback?.invoke(Result.success(code))
        } else {
            authCallback?.invoke(Result.failure(Exception("微信授权码为空")))
        }
        // Both are cleared in every case so one response is never delivered to a later login.
        pendingAuthCallback = null
        authCallback = null
    }

    /**
     * Only the Result-style callback hears of the failure; a plain launchAuth callback is dropped
     * without being called.
     */
    fun onAuthFailed(msg: String) {
        authCallback?.invoke(Result.failure(Exception(msg)))
        pendingAuthCallback = null
        authCallback = null
    }

    const val APP_ID = "YOUR_WECHAT_APP_ID"
}
