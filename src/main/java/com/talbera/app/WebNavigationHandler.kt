/*
 * Decides what happens to a main-frame navigation that comes from a WebView callback or from a
 * bridge call. It either hands the URI to an external app, reloads it with the package query
 * added, or lets the WebView load it unchanged. A true result means the WebView must not load the
 * original URI itself.
 */
package com.talbera.app

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** 主框架 URL 路由：需外部打开的交给系统处理，其余补上 package 参数后留在 WebView。 */
internal object WebNavigationHandler {

    private const val TAG = "H5Navigation"

    fun handleMainFrameNavigation(
        activity: AppCompatActivity,
        webView: WebView?,
        uri: Uri,
        trustedH5Host: String,
        webRequest: WebResourceRequest? = null,
    ): Boolean {
        // Subframe requests are never touched. A null request means a bridge call, which is
        // treated as main frame.
        if (webRequest != null && !webRequest.isForMainFrame) {
            return false
        }

        val source = if (webRequest != null) "webview" else "bridge"

        if (ExternalUriLauncher.shouldInterceptWebViewNavigation(uri, trustedH5Host)) {
            Log.i(TAG, "handleNavigation | source=$source | decision=external | url=$uri")
            val launched = ExternalUriLauncher.tryLaunch(activity, uri)
            if (!launched) {
                Log.w(TAG, "external launch failed, keep in WebView: $uri")
            }
            WebNavigationLogger.logOpenExternal(uri, launched)
            // When no app could take the URI, the result is false, so the WebView goes on and
            // loads it itself.
            return launched
        }

        val packageQueryValue = H5UrlBuilder.h5PackageQueryValue()
        val appended = H5UrlBuilder.ensurePackageQuery(uri, packageQueryValue, trustedH5Host)
        // Comparing as strings means any change from ensurePackageQuery triggers a reload of the
        // new URL, and true cancels the original load.
        if (appended.toString() != uri.toString()) {
            Log.i(TAG, "handleNavigation | source=$source | decision=append_package | url=$appended")
            Log.i(TAG, "append package query: $appended")
            webView?.loadUrl(appended.toString())
            return true
        }
        Log.i(TAG, "handleNavigation | source=$source | decision=pass_webview | url=$uri")
        WebNavigationLogger.logAllowWebView(uri, webRequest)
        return false
    }
}
