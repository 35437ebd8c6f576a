/*
 * Receives WeChat SDK results without showing any UI. Each incoming intent, whether at creation or
 * redelivered, goes to WechatHelper.handleIntent, which has the SDK call back onReq or onResp
 * here. onResp turns an auth response into either the auth code or a readable failure for
 * WechatHelper, treats any other response type as a failure, and then closes the activity.
 */
package com.peldatec.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WXEntryActivity — 微信授权回调接收 Activity。
 *
 * 微信 SDK 约定：授权结果必须在 **{package}.wxapi.WXEntryActivity** 中接收。
 * 类路径：com.peldatec.app.wxapi.WXEntryActivity
 *
 * 此 Activity 不会显示 UI。
 * 用户完成微信授权后，微信会将授权结果通过 Intent 回调到这里，
 * 然后 Activity 立即将结果转发给 WechatHelper，并 finish() 自己。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatHelper.handleIntent(intent, this)
    }

    /**
     * Handles the case where this activity already exists and receives a fresh callback intent
     * instead of being recreated.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        WechatHelper.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // 无需处理请求
    }

    override fun onResp(resp: BaseResp) {
        val isAuth = resp is SendAuth.Resp
        Log.e("WXEntry", "=== onResp === type=${if (isAuth) "SendAuth" else resp.javaClass.simpleName} errCode=${resp.errCode} errStr=${resp.errStr}")
        // Only a successful SendAuth.Resp forwards its code; the cast holds because isAuth was
        // checked first.
        if (isAuth && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WechatHelper.onAuthSuccess((resp as SendAuth.Resp).code)
        } else if (isAuth) {
            // Known SDK error codes map to fixed messages; any other code falls back to a message
            // carrying the raw errCode and errStr.
            val msg = when (resp.errCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> "微信拒绝授权（签名或包名不匹配，errCode=-4）"
                BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消授权"
                BaseResp.ErrCode.ERR_UNSUPPORT -> "微信版本不支持"
                BaseResp.ErrCode.ERR_COMM -> "微信通信错误"
                else -> "微信授权失败（errCode=${resp.errCode}, errStr=${resp.errStr}）"
            }
            Log.e("WXEntry", "auth failed: $msg")
            WechatHelper.onAuthFailed(msg)
        } else {
            // Any non-auth response, such as a share result, is still reported as an auth failure,
            // which also clears WechatHelper's waiting callbacks.
            Log.e("WXEntry", "unexpected resp type: ${resp.javaClass}")
            WechatHelper.onAuthFailed("微信返回异常响应")
        }
        // Runs on every branch so the invisible activity never stays open.
        finish()
    }
}
