// Stand-in for Adjust's WebView bridge (com.adjust.sdk:adjust-android-webbridge, not served here):
// it keeps the current WebView and logs each call under the tag "Adjust"; it adds no JavaScript.
package com.adjust.sdk.webbridge

import android.app.Application
import android.util.Log
import android.webkit.WebView

object AdjustBridge {
    private const val TAG = "Adjust"

    var currentWebView: WebView? = null
        private set

    @JvmStatic
    fun registerAndGetInstance(application: Application, webView: WebView): AdjustBridge {
        Log.i(TAG, "AdjustBridge register ${application.packageName}")
        currentWebView = webView
        return this
    }

    @JvmStatic
    fun setWebView(webView: WebView) {
        currentWebView = webView
    }

    @JvmStatic
    fun unregister() {
        Log.i(TAG, "AdjustBridge unregister")
        currentWebView = null
    }
}
