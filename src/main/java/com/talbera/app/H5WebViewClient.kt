/*
 * Turns the main WebView's callbacks into Listener events and logs each one through
 * WebNavigationLogger. Navigation checks run in a fixed order: AdjustH5EventTracker, then
 * AdjustDeepLinkTracker, then a subframe pass-through (request overload only), and last
 * Listener.shouldOpenExternally, whose answer becomes the override result. Network errors and HTTP
 * statuses of 400 or more on the main frame both reach Listener.onMainFrameError. A renderer crash
 * is left to the Listener to decide.
 */
package com.talbera.app

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 主 [WebView] 的 [WebViewClient]：跳转拦截、页面生命周期、进程崩溃。
 *
 * 全部逻辑委托给 [Listener]，由其决定是否由外壳处理跳转（返回 true）。
 * - [shouldOverrideUrlLoading] 仅对 **mainFrame** 询问 [Listener]；子帧返回 false 由 WebView 默认加载。
 * - [onReceivedError] 主框架失败时写日志并通知 [Listener]。
 */
class H5WebViewClient(private val listener: Listener) : WebViewClient() {

    /**
     * Single receiver of this client's events. Its request argument is null when the call comes
     * from the deprecated String overload.
     */
    interface Listener {
        fun shouldOpenExternally(uri: Uri, request: WebResourceRequest?): Boolean
        fun onUrlHistoryUpdated(url: String?)
        fun onPageStarted(url: String?)
        fun onPageFinished(url: String?)
        fun onRenderProcessCrashed(view: WebView): Boolean
        /**
         * 主框架加载失败（网络错误或 HTTP 状态码 >= 400）。
         */
        fun onMainFrameError(failedUrl: String?)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // Null or blank URLs are neither logged nor forwarded, but super still runs on every call.
        if (!url.isNullOrBlank()) {
            WebNavigationLogger.logHistoryUpdate(url, isReload)
            listener.onUrlHistoryUpdated(url)
        }
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        WebNavigationLogger.logPageStarted(url)
        listener.onPageStarted(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        WebNavigationLogger.logPageFinished(url)
        listener.onPageFinished(url)
    }

    /**
     * 主文档请求失败时记录；iframe 内资源错误（!isForMainFrame）不回调 [Listener]。
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource and iframe failures are ignored entirely and not even logged.
        if (request.isForMainFrame) {
            val failedUrl = request.url?.toString()
            WebNavigationLogger.logMainFrameError(
                failedUrl,
                error.errorCode,
                error.description
            )
            listener.onMainFrameError(failedUrl)
        }
    }

    /**
     * 主文档 HTTP 状态码错误（>=400），部分失败在此回调而非 [onReceivedError]。
     */
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // Statuses below 400 and subresource errors are ignored. This path uses the same Listener
        // callback as network failures, so the Listener cannot tell the two apart.
        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
            WebNavigationLogger.logMainFrameHttpError(request.url?.toString(), errorResponse.statusCode)
            listener.onMainFrameError(request.url?.toString())
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The Listener is consulted only for an actual crash on API 26 or later. A renderer killed
        // by the system, or any older SDK, returns false and gets the default handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()) {
            return listener.onRenderProcessCrashed(view)
        }
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url ?: return false
        // Adjust 事件请求在子帧判断之前拦截，主框架与子帧均不继续加载
        if (AdjustH5EventTracker.handle(uri)) {
            WebNavigationLogger.logOverrideRequest(request, true, "adjust H5 event")
            return true
        }
        // Deep-link handling also runs before the subframe check, so matching URIs are consumed
        // inside iframes too. It uses the WebView's own context.
        if (AdjustDeepLinkTracker.handle(view.context, uri)) {
            WebNavigationLogger.logOverrideRequest(request, true, "adjust deep link")
            return true
        }
        if (!request.isForMainFrame) {
            // iframe 内链接/子帧：保留页面内导航，勿改成外部应用
            WebNavigationLogger.logOverrideSubframeIgnored(uri)
            return false
        }
        val handledByShell = listener.shouldOpenExternally(uri, request)
        // 返回 true 表示由外壳处理（外部打开或拦截），WebView 不再加载
        WebNavigationLogger.logOverrideRequest(
            request,
            handledByShell,
            if (handledByShell) "handled by shell (external or blocked)" else "pass to WebView"
        )
        return handledByShell
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // This deprecated overload has no frame information, so it has no subframe pass-through
        // and the Listener receives a null request. If parsing throws, returning false lets
        // WebView load the URL normally.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        if (AdjustH5EventTracker.handle(uri)) {
            WebNavigationLogger.logOverrideLegacy(url, true, "adjust H5 event")
            return true
        }
        if (AdjustDeepLinkTracker.handle(view.context, uri)) {
            WebNavigationLogger.logOverrideLegacy(url, true, "adjust deep link")
            return true
        }
        val handledByShell = listener.shouldOpenExternally(uri, null)
        WebNavigationLogger.logOverrideLegacy(
            url,
            handledByShell,
            if (handledByShell) "handled by shell (legacy)" else "pass to WebView (legacy)"
        )
        return handledByShell
    }
}
