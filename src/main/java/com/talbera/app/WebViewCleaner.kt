/*
 * Tears down a WebView and deletes the on-disk data that WebView engines keep for this app.
 * releaseAll calls destroy first and then deleteWebViewStorage, so the view is detached and
 * destroyed before its directories are removed. Each stage wraps its work in runCatching and only
 * logs failures, so a failure in one stage does not stop the stages after it.
 */
package com.talbera.app

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

/**
 * WebView 资源释放与本地存储清理。
 */
object WebViewCleaner {

    private const val TAG = "WebViewCleaner"

    fun releaseAll(context: Context, webView: WebView?, parent: ViewGroup?) {
        destroy(webView, parent)
        deleteWebViewStorage(context)
    }

    fun destroy(webView: WebView?, parent: ViewGroup?) {
        if (webView == null) return
        // The steps run in order, and one throw skips the rest of this block, including destroy().
        // The clients are replaced with plain ones so no further callbacks reach the app's
        // handlers. pauseTimers acts on every WebView in the process. The view is detached from
        // whatever parent it currently has and also from the given parent.
        runCatching {
            webView.stopLoading()
            webView.webChromeClient = WebChromeClient()
            webView.webViewClient = WebViewClient()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(true)
            webView.clearFormData()
            webView.settings.javaScriptEnabled = false
            webView.onPause()
            webView.pauseTimers()
            webView.removeAllViews()
            webView.parent?.let { (it as? ViewGroup)?.removeView(webView) }
            parent?.removeView(webView)
            webView.destroy()
        }.onFailure { error ->
            Log.w(TAG, "WebView destroy failed", error)
        }

        // The flush still runs when the teardown above failed, but not when webView was null,
        // because of the early return.
        runCatching {
            CookieManager.getInstance().flush()
        }.onFailure { error ->
            Log.w(TAG, "Cookie flush failed", error)
        }
    }

    fun deleteWebViewStorage(context: Context) {
        val dataDir = context.applicationInfo.dataDir
        // These are two directories under the app data dir and two under the cache dir.
        // Directories that do not exist are skipped, and each deletion is guarded on its own.
        val targets = listOf(
            File(dataDir, "app_webview"),
            File(dataDir, "app_hws_webview"),
            File(context.cacheDir, "WebView"),
            File(context.cacheDir, "org.chromium.android_webview"),
        )
        targets.forEach { dir ->
            if (dir.exists()) {
                runCatching {
                    dir.deleteRecursively()
                    Log.d(TAG, "deleted ${dir.absolutePath}")
                }.onFailure { error ->
                    Log.w(TAG, "delete failed: ${dir.absolutePath}", error)
                }
            }
        }
    }
}
