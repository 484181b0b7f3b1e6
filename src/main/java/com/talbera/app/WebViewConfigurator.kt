/*
 * Configures a WebView to host the H5 app through a single call, apply. That call first passes the
 * view to WebViewDeviceCompat for a possible layer-type change. It then sets the view's appearance
 * and focus and turns on cookies, including third-party cookies for this view. Next it fills in
 * WebSettings and appends the H5 package marker to the user agent. Last, it switches off dark-mode
 * and off-screen pre-raster features where the installed WebView reports support for them.
 */
package com.talbera.app

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

/**
 * WebView 兼容配置：
 * - UA 注入 H5 包名
 * - 深色模式（FORCE_DARK）
 * - 按特性支持情况开关算法化暗色、离屏光栅化
 */
object WebViewConfigurator {

    private const val TAG = "WebViewConfigurator"

    private fun applyUserAgent(settings: WebSettings) {
        val suffix = H5UrlBuilder.h5PackageQueryValue()
        val current = settings.userAgentString.orEmpty()
        // The suffix is added only when it is absent, so calling apply again on the same view does
        // not grow the string. For example, "UA" with suffix "s" becomes "UA s", and a second call
        // leaves it as "UA s".
        settings.userAgentString = if (current.contains(suffix)) current else "$current $suffix"
        Log.i(TAG, "userAgent: ${settings.userAgentString}")
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun apply(webView: WebView, context: Context) {
        // The layer choice is delegated, and on unmatched devices the view keeps its current layer
        // type.
        WebViewDeviceCompat.applyMemoryOptimizations(webView, context)
        // The background uses the splash colour, which shows through until the page paints.
        webView.setBackgroundColor(context.getColor(R.color.splash_background))
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.requestFocus()

        // WebView 引擎使用这里的 Cookie 策略。
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Accepting cookies is set process-wide on the shared CookieManager, while third-party
        // cookies are set per WebView, which is why the view is passed here.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // A textZoom of 100 keeps text at the page's own size whatever the system font scale.
            textZoom = 100
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // 允许 H5 视频/音频无需用户手势自动播放。
            mediaPlaybackRequiresUserGesture = false
            // With multiple-window support on, window.open and target=_blank requests go to
            // WebChromeClient.onCreateWindow instead of loading in this view.
            setSupportMultipleWindows(true)
            loadsImagesAutomatically = true
            blockNetworkImage = false
            defaultTextEncodingName = "utf-8"
            cacheMode = WebSettings.LOAD_DEFAULT
            setGeolocationEnabled(true)

            // safeBrowsingEnabled exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }

            // This call sits inside the apply block, so it edits the same settings object after
            // the fields above are set.
            applyUserAgent(this)
        }

        // Each block below runs only when its feature name passes the check. Dark modes stay off,
        // so the H5 site keeps its own colours. WebSettingsCompat throws
        // UnsupportedOperationException out of apply() when neither the framework nor the WebView
        // APK offers the call.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            @Suppress("DEPRECATION")
            WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_OFF)
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, false)
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.OFF_SCREEN_PRERASTER)) {
            webView.settings.setOffscreenPreRaster(false)
            Log.i(TAG, "offscreenPreRaster=false (game memory)")
        }
    }
}
