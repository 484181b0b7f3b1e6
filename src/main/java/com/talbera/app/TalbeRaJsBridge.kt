/*
 * Exposes native actions to web pages in a WebView: platform and version info, safe-area insets,
 * sharing, clipboard, toasts, vibration, opening links and apps, and saving images. String
 * arguments pass through sanitizeJsArg first, so blank, "null" or "undefined" values become null
 * or end the call early. Share, copy, toast, vibrate and the link openers post their work to the
 * activity's UI thread with runOnUiThread. Link requests go through handleOpenUriPayload or
 * openBrowserTask, which use the two constructor flags and trustedH5Host to choose between loading
 * in the WebView and launching outside it, calling onExternalNavigationLaunched only after a
 * successful outside launch.
 */
package com.talbera.app

import androidx.appcompat.app.AppCompatActivity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import java.util.Locale

import org.json.JSONObject

/**
 * trustedH5Host is passed to every ExternalUriLauncher trust check and to H5UrlBuilder.
 * onExternalNavigationLaunched runs only when an outside launch reports success, never on failure
 * or on a WebView load.
 */
class TalbeRaJsBridge internal constructor(
    private val activity: AppCompatActivity,
    private val webView: WebView,
    private val downloadHandler: WebDownloadHandler,
    private val trustedH5Host: String,
    private val onExternalNavigationLaunched: () -> Unit,
    /** HTTP/HTTPS 强制走 WebView */
    private val forceHttpUrlsInWebView: Boolean,
    /** 对非信任站 HTTP/HTTPS 在 WebView 外打开 */
    private val openNonTrustedHttpUrlsExternally: Boolean,
) {

    companion object {
        /**
         * The polyfill scripts interpolate this value as window.<name>, so changing it also
         * changes the global those scripts look for.
         */
        const val BRIDGE_NAME = "BingoPlusShell"
        private const val TAG = "H5ShellJsBridge"
    }

    /**
     * Turns blank values and the literal strings "null" and "undefined" into null, so callers can
     * end with ?: return; for example copyText("  ") copies nothing. A non-blank value comes back
     * unchanged, so sanitizing twice is harmless.
     */
    internal fun sanitizeJsArg(value: String?): String? {
        if (value.isNullOrBlank() || value == "null" || value == "undefined") return null
        return value
    }

    /**
     * The checks run in a fixed order and the first match wins: an Adjust event is consumed,
     * forced-WebView http(s) loads, an untrusted http(s) host launches outside, then
     * ExternalUriLauncher decides, and otherwise the link loads in the WebView. With
     * forceHttpUrlsInWebView set, an https link on an untrusted host still loads in the WebView,
     * because that check comes first.
     */
    private fun handleOpenUriPayload(rawPayload: String) {
        WebNavigationLogger.logJsBridgeOpenExternal(rawPayload)
        val targetUri = Uri.parse(rawPayload)
        // A true result means the tracker consumed the URI, so it is neither loaded nor launched.
        if (AdjustH5EventTracker.handle(targetUri)) {
            Log.i(TAG, "openExternal adjust H5 event: $targetUri")
            return
        }
        if (forceHttpUrlsInWebView && isHttpUrl(targetUri)) {
            loadInWebView(targetUri, rawPayload)
            return
        }
        if (shouldOpenNonTrustedHttpExternally(targetUri)) {
            // On failure the user sees a toast and the callback is not fired.
            if (!ExternalUriLauncher.tryLaunch(activity, targetUri)) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.unable_to_open_app),
                    Toast.LENGTH_SHORT,
                ).show()
            } else {
                onExternalNavigationLaunched()
            }
            return
        }
        if (ExternalUriLauncher.shouldLaunchOutsideWebView(targetUri, trustedH5Host)) {
            if (ExternalUriLauncher.tryLaunchOutsideWebView(activity, targetUri, trustedH5Host)) {
                onExternalNavigationLaunched()
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.unable_to_open_app),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return
        }
        loadInWebView(targetUri, rawPayload)
    }

    /**
     * Lowercasing with Locale.ROOT lets "HTTPS" match, and a URI with no scheme gives false.
     */
    private fun isHttpUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return scheme == "http" || scheme == "https"
    }

    /**
     * The loaded URL is built from rawPayload rather than the parsed Uri, with the package query
     * ensured for trustedH5Host. Non-http(s) schemes that reach this method go to
     * tryLaunchWithFeedback instead.
     */
    private fun loadInWebView(uri: Uri, rawPayload: String) {
        if (uri.scheme?.lowercase(Locale.ROOT) in listOf("http", "https")) {
            val loadUrl = H5UrlBuilder.ensurePackageQuery(
                rawPayload,
                H5UrlBuilder.h5PackageQueryValue(),
                trustedH5Host,
            )
            Log.i(TAG, "openExternal load in WebView: $loadUrl")
            webView.loadUrl(loadUrl)
        } else {
            ExternalUriLauncher.tryLaunchWithFeedback(activity, uri)
        }
    }

    /**
     * Returns false when the flag is off, the scheme is not http(s) or the URI has no host.
     * Otherwise it returns true only when isTrustedH5Site rejects the host.
     */
    private fun shouldOpenNonTrustedHttpExternally(uri: Uri): Boolean {
        if (!openNonTrustedHttpUrlsExternally || !isHttpUrl(uri)) return false
        val host = uri.host ?: return false
        return !ExternalUriLauncher.isTrustedH5Site(host, trustedH5Host)
    }

    // --- H5 / 平台信息 ---

    @JavascriptInterface
    fun isNativeShell(): Boolean = true

    @JavascriptInterface
    fun getPlatform(): String = "android"

    /**
     * Returns a fixed string rather than reading package info.
     */
    @JavascriptInterface
    fun getAppVersion(): String = "1.0.3"

    @JavascriptInterface
    fun getPackageName(): String = activity.packageName

    @JavascriptInterface
    fun isAlreadyFullscreen(): Boolean = false

    /**
     * Reads the current ShellSafeAreaInsets values at call time. The safe-area script divides them
     * by devicePixelRatio, so a top of 96 at a ratio of 3 becomes 32px in CSS.
     */
    @JavascriptInterface
    fun getSafeAreaInsets(): String {
        return JSONObject().apply {
            put("top", ShellSafeAreaInsets.topPx)
            put("bottom", ShellSafeAreaInsets.bottomPx)
            put("left", ShellSafeAreaInsets.leftPx)
            put("right", ShellSafeAreaInsets.rightPx)
        }.toString()
    }

    // --- 分享 ---

    @JavascriptInterface
    fun share(title: String?, text: String?, url: String?) {
        // The arguments are sanitized again here, which leaves already-sanitized values from
        // shareText and shareJson unchanged.
        activity.runOnUiThread {
            WebShareHelper.openShareChooser(
                activity,
                sanitizeJsArg(title),
                sanitizeJsArg(text),
                sanitizeJsArg(url),
            )
        }
    }

    @JavascriptInterface
    fun shareText(text: String?) {
        share(null, sanitizeJsArg(text), null)
    }

    @JavascriptInterface
    fun shareJson(json: String?) {
        if (json.isNullOrBlank()) {
            Log.w(TAG, "shareJson: empty payload")
            return
        }
        // Missing keys fall back: {"content":"hi"} gives text "hi". A "text" key that is present
        // but empty gives "", which is sanitized to null, and "content" is not consulted. Bad JSON
        // is only logged and nothing is shared.
        runCatching {
            val o = JSONObject(json)
            val title = sanitizeJsArg(o.optString("title"))
            val text = sanitizeJsArg(
                o.optString("text", o.optString("content")),
            )
            val url = sanitizeJsArg(
                o.optString("url", o.optString("link")),
            )
            share(title, text, url)
        }.onFailure { e ->
            Log.e(TAG, "shareJson parse failed: $json", e)
        }
    }

    // --- 复制 ---

    @JavascriptInterface
    fun copyText(text: String?) {
        // Returns before touching the clipboard, so an empty string never overwrites the current
        // clip.
        val safeText = sanitizeJsArg(text) ?: return
        activity.runOnUiThread {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", safeText)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
            // Only the first 40 characters are logged.
            Log.i(TAG, "copyText: ${safeText.take(40)}")
        }
    }

    // --- 提示 / 震动 ---

    @JavascriptInterface
    fun toast(message: String?) {
        val safeMessage = sanitizeJsArg(message) ?: return
        activity.runOnUiThread {
            Toast.makeText(activity, safeMessage, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun vibrate(durationMs: Long) {
        // Clamps the duration, so 0 becomes 1 ms and 10000 becomes 5000 ms.
        val ms = durationMs.coerceIn(1L, 5000L)
        activity.runOnUiThread {
            // Any exception is logged instead of escaping the UI-thread runnable.
            runCatching {
                // API 31 and later get the vibrator through VibratorManager, older versions
                // through the vibrator service. API 26 and later use a one-shot effect at default
                // amplitude.
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val manager = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    manager.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(ms)
                }
            }.onFailure { e -> Log.w(TAG, "vibrate failed", e) }
        }
    }

    // --- 外链 ---

    @JavascriptInterface
    fun openBrowser(url: String?) {
        val safeUrl = sanitizeJsArg(url) ?: return
        activity.runOnUiThread { openBrowserTask(safeUrl) }
    }

    @JavascriptInterface
    fun launchApp(deepLink: String?) {
        // Identical to openExternal; deep links follow the same routing.
        openExternal(deepLink)
    }

    @JavascriptInterface
    fun openExternal(uri: String?) {
        val safeUri = sanitizeJsArg(uri) ?: return
        activity.runOnUiThread { openExternalTask(safeUri) }
    }

    @JavascriptInterface
    fun openAppStore(packageName: String?) {
        // A missing package name falls back to this app's own package.
        val pkg = sanitizeJsArg(packageName) ?: activity.packageName
        activity.runOnUiThread { openAppStoreTask(pkg) }
    }

    // --- 保存图片 ---

    @JavascriptInterface
    fun saveImage(dataUrl: String?) {
        val safeDataUrl = sanitizeJsArg(dataUrl) ?: return
        // Runs on the calling thread, not posted to the UI thread.
        downloadHandler.saveImage(safeDataUrl)
    }

    /**
     * Unlike handleOpenUriPayload, this method has no Adjust check and no
     * shouldLaunchOutsideWebView step, and the default path is openInBrowser.
     */
    private fun openBrowserTask(safeUrl: String) {
        val uri = Uri.parse(safeUrl)
        when {
            forceHttpUrlsInWebView && isHttpUrl(uri) -> loadInWebView(uri, safeUrl)
            shouldOpenNonTrustedHttpExternally(uri) -> {
                if (!ExternalUriLauncher.tryLaunch(activity, uri)) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.unable_to_open_app),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    onExternalNavigationLaunched()
                }
            }
            else -> ExternalUriLauncher.openInBrowser(activity, safeUrl)
        }
    }

    private fun openExternalTask(safeUri: String) {
        handleOpenUriPayload(safeUri)
    }

    private fun openAppStoreTask(pkg: String) {
        ExternalUriLauncher.openPlayStore(activity, pkg)
    }
}
