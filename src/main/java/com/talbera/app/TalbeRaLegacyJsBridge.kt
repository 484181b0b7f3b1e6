/*
 * Offers a smaller method set under the name in NAME, each method forwarding directly to a
 * TalbeRaJsBridge, so sanitizing, threading and routing stay in one place. If an object is already
 * present as window.android, the alias script leaves it in place.
 */
package com.talbera.app

import android.webkit.JavascriptInterface

/** 兼容旧 H5 调用 window.android.* */
class TalbeRaLegacyJsBridge(private val bridge: TalbeRaJsBridge) {

    companion object {
        const val NAME = "android"
    }

    @JavascriptInterface fun isApp(): Boolean = true

    @JavascriptInterface fun getVersion(): String = bridge.getAppVersion()

    /**
     * Takes only text and goes to shareText, unlike the script alias share(text, title, url).
     */
    @JavascriptInterface fun share(text: String?) = bridge.shareText(text)

    @JavascriptInterface fun copy(text: String?) = bridge.copyText(text)

    @JavascriptInterface fun copyText(text: String?) = bridge.copyText(text)

    @JavascriptInterface fun toast(message: String?) = bridge.toast(message)

    @JavascriptInterface fun vibrate(durationMs: Long) = bridge.vibrate(durationMs)

    @JavascriptInterface fun openBrowser(url: String?) = bridge.openBrowser(url)

    @JavascriptInterface fun openExternal(uri: String?) = bridge.openExternal(uri)

    @JavascriptInterface fun launchApp(deepLink: String?) = bridge.launchApp(deepLink)

    @JavascriptInterface fun openAppStore(packageName: String?) = bridge.openAppStore(packageName)

    @JavascriptInterface fun saveImage(dataUrl: String?) = bridge.saveImage(dataUrl)
}
