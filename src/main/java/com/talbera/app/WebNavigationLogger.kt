/*
 * Gathers the logcat lines of the H5 loading path under a single tag, so one filter shows WebView
 * callbacks, bridge decisions and page-side click logs together. Each function formats its
 * arguments into one log line and returns nothing. No state is kept, so the calls may come in any
 * order. Errors log at warning level, ignored subframe overrides at debug level, and everything
 * else at info.
 */
package com.talbera.app

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest

/**
 * H5 加载链路调试日志（logcat，过滤 tag：H5Navigation）。
 */
object WebNavigationLogger {

    /**
     * Public, and the same value as WebNavigationHandler's private TAG, so both files share one
     * filter.
     */
    const val TAG = "H5Navigation"
    private const val JS_PREFIX = "[H5Navigation]"

    fun logOpenExternal(uri: Uri, launched: Boolean) {
        Log.i(TAG, "navigate EXTERNAL | launched=$launched | url=$uri")
    }

    fun logAllowWebView(uri: Uri, request: WebResourceRequest?) {
        // The gesture field prints "null" for bridge navigations, which pass no request.
        Log.i(TAG, "navigate IN WebView | url=$uri | gesture=${request?.hasGesture()}")
    }

    fun logJsBridgeOpenExternal(url: String) {
        Log.i(TAG, "JS openExternal | url=$url")
    }

    fun logCreateWindow(isDialog: Boolean, isUserGesture: Boolean) {
        Log.i(TAG, "onCreateWindow | isDialog=$isDialog | userGesture=$isUserGesture")
    }

    fun logPopupNavigation(uri: Uri, loadInWebView: Boolean) {
        Log.i(TAG, "window.open first URL | loadInWebView=$loadInWebView | url=$uri")
    }

    fun logHistoryUpdate(url: String, isReload: Boolean) {
        Log.i(TAG, "historyUpdate (SPA/hash?) | isReload=$isReload | url=$url")
    }

    fun logPageStarted(url: String?) {
        Log.i(TAG, "onPageStarted | url=$url")
    }

    fun logPageFinished(url: String?) {
        Log.i(TAG, "onPageFinished | url=$url")
    }

    fun logMainFrameError(url: String?, code: Int, description: CharSequence?) {
        Log.w(TAG, "onReceivedError | url=$url | code=$code | desc=$description")
    }

    fun logMainFrameHttpError(url: String?, statusCode: Int) {
        Log.w(TAG, "onReceivedHttpError | url=$url | status=$statusCode")
    }

    fun logClickFromPage(consoleLine: String) {
        // For example, "[H5Navigation] click a" logs "click a". A line without the marker is
        // logged whole, because substringAfter then returns the whole string. A line that is only
        // the marker logs the original text.
        Log.i(TAG, consoleLine.substringAfter(JS_PREFIX).trim().ifEmpty { consoleLine })
    }

    fun logOverrideSubframeIgnored(uri: Uri) {
        Log.d(TAG, "shouldOverrideUrlLoading | intercept=false | subframe | url=$uri")
    }

    fun logOverrideRequest(
        request: WebResourceRequest,
        intercept: Boolean,
        detail: String,
    ) {
        val url = request.url
        Log.i(
            TAG,
            "shouldOverrideUrlLoading | intercept=$intercept | $detail | url=$url" +
                " | gesture=${request.hasGesture()} | redirect=${request.isRedirect} | method=${request.method}",
        )
    }

    fun logOverrideLegacy(url: String, intercept: Boolean, detail: String) {
        Log.i(
            TAG,
            "shouldOverrideUrlLoading(legacy) | intercept=$intercept | $detail | url=$url",
        )
    }
}
