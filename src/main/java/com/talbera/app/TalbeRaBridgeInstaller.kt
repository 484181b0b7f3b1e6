/*
 * Equips a WebView with download handling and two JavaScript interfaces, and evaluates the
 * polyfill script in it. setup() creates a single WebDownloadHandler that serves both as the
 * WebView's download listener and as the bridge's handler. It registers the bridge and a legacy
 * wrapper around that same bridge.
 */
package com.talbera.app

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** Gives a WebView the shell's download handling and JavaScript bridges, and injects the polyfills. */
internal object TalbeRaBridgeInstaller {

    @SuppressLint("JavascriptInterface")
    fun setup(
        webView: WebView,
        activity: AppCompatActivity,
        permissionDelegate: WebPermissionDelegate,
        trustedH5Host: String,
        onExternalNavigationLaunched: () -> Unit,
        forceHttpUrlsInWebView: Boolean = false,
        openNonTrustedHttpUrlsExternally: Boolean = false,
    ) {
        // One handler instance serves both downloads started by the WebView and saves requested
        // through the bridge.
        val downloadHandler = WebDownloadHandler(activity, permissionDelegate)
        webView.setDownloadListener(downloadHandler)
        val bridge = TalbeRaJsBridge(
            activity,
            webView,
            downloadHandler,
            trustedH5Host,
            onExternalNavigationLaunched,
            forceHttpUrlsInWebView,
            openNonTrustedHttpUrlsExternally,
        )
        webView.addJavascriptInterface(bridge, TalbeRaJsBridge.BRIDGE_NAME)
        // The legacy interface wraps the same bridge instance, so calls under either name share
        // its state and flags.
        webView.addJavascriptInterface(TalbeRaLegacyJsBridge(bridge), TalbeRaLegacyJsBridge.NAME)
    }

    fun inject(webView: WebView?) {
        // A null WebView is skipped, and the script's result is discarded because no callback is
        // passed.
        webView?.evaluateJavascript(TalbeRaJsPolyfills.all(), null)
    }
}
