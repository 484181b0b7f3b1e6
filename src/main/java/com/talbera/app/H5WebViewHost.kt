/*
 * Hosts the app's main WebView and an optional overlay popup WebView inside one container, and
 * decides where every navigation and window.open request goes: the current WebView, the popup, an
 * isolated confirm page, or an external app. initialize must run first; it creates the main view,
 * wires its clients to the listeners below, and registers the Adjust bridge. loadUrl drives the
 * splash and error panel, and the page callbacks update the tracked URL. A crashed renderer is
 * rebuilt in place. release tears everything down, and the released flag turns later posted loads
 * and resumes into no-ops.
 */
package com.talbera.app

import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.adjust.sdk.webbridge.AdjustBridge

/**
 * 主 WebView 与弹窗 WebView 宿主，集中处理导航、错误页与 Adjust 桥接。
 */
class H5WebViewHost(
    private val activity: AppCompatActivity,
    private val rootLayout: FrameLayout,
    private val webContainer: FrameLayout,
    private val errorPanel: View,
    private val btnRetry: Button,
    private val permissionDelegate: WebPermissionDelegate,
    private val trustedH5Host: String,
    private val onOpenConfirmInIsolatedPage: ((Uri) -> Unit)? = null,
    /**
     * 强制所有 http/https 留在应用内 WebView（不外跳）。
     */
    private val forceHttpUrlsInWebView: Boolean = false,
    /**
     * 非 H5 域名但命中 INTERNAL_POPUP_HOST_MARKERS 的弹窗是否留在应用内 WebView。
     */
    private val allowThirdPartyPopupHostsInWebView: Boolean = true,
    /**
     * 外跳成功回调；为空时恢复外跳前的页面。
     */
    private val onExternalNavigationLaunched: (() -> Unit)? = null,
    /**
     * 非 H5 域名的 http/https 是否交给外部应用打开。
     */
    private val openNonTrustedHttpUrlsExternally: Boolean = false,
) {
    companion object {
        private const val TAG = "H5WebView"

        /** 这些主机标记命中时，即使不是 H5 域名也在应用内打开主 WebView。 */
        private val INTERNAL_POPUP_HOST_MARKERS = listOf("payments.")

        /**
         * Matched against the lowercased path with trailing slashes removed, so "/Order/Confirm/"
         * counts as a confirm page.
         */
        private const val CONFIRM_PATH_SUFFIX = "/confirm"
    }

    /**
     * Host callbacks; any left null are skipped. onHostLayoutChanged fires whenever a WebView is
     * added to or removed from the container.
     */
    var onSplashShow: (() -> Unit)? = null
    var onSplashDismiss: (() -> Unit)? = null
    var onHostLayoutChanged: (() -> Unit)? = null
    var onPageUrlChanged: ((String?) -> Unit)? = null

    /**
     * Null before initialize, after release, and briefly during a renderer rebuild, so every use
     * goes through a safe call.
     */
    var webView: WebView? = null
        private set

    private var popupWebView: WebView? = null
    /**
     * Set by loadUrl and cleared by the first browsable page finish or main-frame error, so the
     * splash is dismissed at most once per loadUrl.
     */
    private var awaitingSplashDismiss = false
    private var showingError = false
    /**
     * Set once by release and never reset; posted loads and onResume check it.
     */
    private var released = false
    private var adjustBridgeRegistered = false
    /**
     * Written only by loadUrl, not by in-page navigation, so a renderer rebuild reloads the last
     * URL given to loadUrl rather than the page the user had reached.
     */
    private var lastUrl: String? = null
    var initialLoadUrl: String? = null
        private set
    /**
     * Falls back in order: the live WebView URL, then the last browsable page URL, then lastUrl.
     * Example: while the view reports "about:blank", the previous page URL is returned instead.
     */
    val currentUrl: String?
        get() = webView?.url?.takeIf(::isBrowsableUrl)
            ?: currentPageUrl?.takeIf(::isBrowsableUrl)
            ?: lastUrl

    val currentHost: String?
        get() = WebPageInfo.hostOf(currentUrl)

    /**
     * Memory-guard binding comes first and WebView creation second; the retry button hides the
     * error panel before reloading so the reload is visible.
     */
    fun initialize() {
        WebViewMemoryGuard.bind(this)
        createWebView()
        btnRetry.setOnClickListener {
            hideError()
            webView?.reload()
        }
    }

    /**
     * Adds the package query before anything else, so lastUrl, initialLoadUrl and currentPageUrl
     * all hold the rewritten URL. It also resets the error panel and shows the splash before the
     * load starts.
     */
    fun loadUrl(url: String) {
        val finalUrl = H5UrlBuilder.ensurePackageQuery(url, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
        lastUrl = finalUrl
        initialLoadUrl = finalUrl
        currentPageUrl = finalUrl
        showingError = false
        errorPanel.visibility = View.GONE
        webView?.visibility = View.VISIBLE
        awaitingSplashDismiss = true
        onSplashShow?.invoke()
        Log.i(TAG, "loadUrl: $finalUrl")
        webView?.loadUrl(finalUrl)
    }

    /**
     * The popup takes priority: it steps back when it can, otherwise it is closed, and either way
     * the back press is consumed. False is returned only when neither view can go back.
     */
    fun handleBack(): Boolean {
        popupWebView?.let { popup ->
            if (popup.canGoBack()) popup.goBack() else dismissPopupWebView()
            return true
        }
        webView?.let { wv ->
            if (wv.canGoBack()) {
                wv.goBack()
                return true
            }
        }
        return false
    }

    fun onPause() {
        webView?.onPause()
        popupWebView?.onPause()
        webView?.pauseTimers()
        popupWebView?.pauseTimers()
    }

    /**
     * Skipped after release, when both views have been destroyed.
     */
    fun onResume() {
        if (released) return
        webView?.onResume()
        popupWebView?.onResume()
        webView?.resumeTimers()
        popupWebView?.resumeTimers()
    }

    /**
     * Reinjects the bridge into both views so pages can pick up the new insets; a null popup is
     * passed as-is.
     */
    fun onSafeAreaInsetsChanged() {
        TalbeRaBridgeInstaller.inject(webView)
        TalbeRaBridgeInstaller.inject(popupWebView)
    }

    /**
     * The Adjust bridge is unregistered and the memory guard unbound first. The popup is then
     * closed before the main view is released, and webView is nulled so later safe calls do
     * nothing.
     */
    fun release() {
        if (released) return
        released = true
        unregisterAdjustBridge()
        WebViewMemoryGuard.unbind(this)
        dismissPopupWebView()
        WebViewCleaner.releaseAll(activity, webView, webContainer)
        webView = null
    }

    /**
     * Also used by rebuildWebView, so it must work when a previous view has just been removed from
     * the container.
     */
    private fun createWebView() {
        val wv = WebView(activity).also {
            webContainer.addView(it, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        webView = wv
        wv.isClickable = true
        wv.isFocusable = true
        wv.isFocusableInTouchMode = true
        // Keeps the container from taking clicks or focus meant for the WebView.
        webContainer.isClickable = false
        webContainer.isFocusable = false
        // Elevation 0 here and 1 for the popup keep the popup drawn above the main view in the
        // shared container.
        wv.elevation = 0f
        wv.translationZ = 0f
        WebViewConfigurator.apply(wv, activity)
        // The external-launch callback here is handleExternalNavigationLaunched; the popup's setup
        // passes dismissPopupWebView instead.
        TalbeRaBridgeInstaller.setup(
            wv,
            activity,
            permissionDelegate,
            trustedH5Host,
            ::handleExternalNavigationLaunched,
            forceHttpUrlsInWebView,
            openNonTrustedHttpUrlsExternally,
        )
        // On a rebuild this rebinds the bridge to the new view rather than registering again.
        registerAdjustBridge(wv)
        wv.webViewClient = H5WebViewClient(webViewListener)
        wv.webChromeClient = H5WebChromeClient(permissionDelegate, ::handlePopupUrl)
        onHostLayoutChanged?.invoke()
    }

    /**
     * A supplied callback fully replaces the default restore behaviour.
     */
    private fun handleExternalNavigationLaunched() {
        if (onExternalNavigationLaunched != null) {
            onExternalNavigationLaunched.invoke()
            return
        }
        restorePageAfterExternalNavigation()
    }

    /**
     * Listener for the main WebView; it alone updates the tracked URL, the splash and the error
     * panel.
     */
    private val webViewListener = object : H5WebViewClient.Listener {
        override fun onPageStarted(url: String?) {
            TalbeRaBridgeInstaller.inject(webView)
            notifyUrlChanged(url)
            hideError()
        }

        override fun onUrlHistoryUpdated(url: String?) = Unit

        override fun onPageFinished(url: String?) {
            val resolvedUrl = url ?: webView?.url
            TalbeRaBridgeInstaller.inject(webView)
            notifyUrlChanged(resolvedUrl)
            // An "about:" or "javascript:" finish does not end the splash, so a blank page shown
            // first keeps the splash up until real content loads.
            if (resolvedUrl != null && isBrowsableUrl(resolvedUrl)) {
                dismissSplashIfNeeded()
            }
        }

        override fun onMainFrameError(error: String?) {
            Log.w(TAG, "onMainFrameError: $error")
            dismissSplashIfNeeded()
            showError()
        }

        // A true result reports the navigation as taken over here; false lets the main WebView
        // load it. The checks run in a fixed order, and the first one that applies decides.
        override fun shouldOpenExternally(uri: Uri, request: WebResourceRequest?): Boolean {
            // Sub-frame requests always stay; a null request is treated as a main-frame
            // navigation.
            if (request != null && !request.isForMainFrame) return false
            // With forcing on, every http/https URL stays in the WebView. When adding the package
            // query changes the string, the rewritten URL is loaded in place of the original.
            if (forceHttpUrlsInWebView && isHttpUrl(uri)) {
                val forcedUri = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
                if (forcedUri.toString() != uri.toString()) {
                    Log.i(TAG, "force keep in WebView with package query: $forcedUri")
                    webView?.loadUrl(forcedUri.toString())
                    return true
                }
                WebNavigationLogger.logAllowWebView(uri, request)
                return false
            }
            // If the launch fails, false is returned, so the WebView loads the page instead of
            // leaving a blank navigation.
            if (shouldOpenNonTrustedHttpExternally(uri)) {
                val launched = ExternalUriLauncher.tryLaunch(activity, uri)
                if (launched) handleExternalNavigationLaunched()
                else Log.w(TAG, "external launch failed for non-trusted host: $uri")
                WebNavigationLogger.logOpenExternal(uri, launched)
                return launched
            }
            // URLs that ExternalUriLauncher does not intercept stay in the WebView, with the same
            // package-query rewrite as above.
            if (!ExternalUriLauncher.shouldInterceptWebViewNavigation(uri, trustedH5Host)) {
                val queryUri = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
                if (queryUri.toString() != uri.toString()) {
                    Log.i(TAG, "append package query: $queryUri")
                    webView?.loadUrl(queryUri.toString())
                    return true
                }
                WebNavigationLogger.logAllowWebView(uri, request)
                return false
            }
            val opened = openExternally(uri)
            WebNavigationLogger.logOpenExternal(uri, opened)
            return opened
        }

        // Returns true to report the crash as handled after the view has been replaced.
        override fun onRenderProcessCrashed(view: WebView): Boolean {
            Log.w(TAG, "render process gone (often OOM), rebuilding WebView")
            rebuildWebView()
            return true
        }
    }

    /**
     * lastUrl is read before the old view is destroyed; loadUrl then shows the splash again and
     * overwrites initialLoadUrl.
     */
    private fun rebuildWebView() {
        val pendingUrl = lastUrl
        webView?.let { WebViewCleaner.destroy(it, webContainer) }
        webView = null
        createWebView()
        pendingUrl?.let { loadUrl(it) }
    }

    /**
     * With an isolated-page callback, confirm pages never reach the overlay popup; the overlay
     * branch below runs only without one.
     */
    private fun handlePopupUrl(uri: Uri) {
        if (AdjustH5EventTracker.handle(uri)) {
            Log.i(TAG, "window.open -> adjust H5 event: $uri")
            return
        }
        // Order matters: Adjust events first, then confirm pages to the isolated page (or, without
        // one, to the overlay popup WebView), then forced in-WebView, then non-trusted external,
        // then in-WebView, and anything left goes to an external app.
        if (onOpenConfirmInIsolatedPage != null && shouldLoadPopupInOverlayWebView(uri)) {
            val confirmUri = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
            Log.i(TAG, "window.open -> isolated confirm page: $confirmUri")
            onOpenConfirmInIsolatedPage.invoke(confirmUri)
            return
        }
        if (shouldLoadPopupInOverlayWebView(uri)) {
            showPopupWebView(uri)
            return
        }
        if (forceHttpUrlsInWebView && isHttpUrl(uri)) {
            val forcedUri = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
            Log.i(TAG, "window.open -> force in current WebView: $forcedUri")
            webView?.loadUrl(forcedUri.toString())
            return
        }
        if (shouldOpenNonTrustedHttpExternally(uri)) {
            Log.i(TAG, "window.open -> external non-trusted host: $uri")
            if (ExternalUriLauncher.tryLaunch(activity, uri)) {
                handleExternalNavigationLaunched()
            } else {
                Log.w(TAG, "window.open external launch failed: $uri")
            }
            return
        }
        if (shouldLoadPopupInWebView(uri)) {
            // Remembers the page window.open replaced, so restorePageAfterExternalNavigation can
            // return to it if a later navigation launches externally.
            popupReturnUrl = currentUrl
            val finalUrl = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
            Log.i(TAG, "window.open -> in WebView: $finalUrl")
            webView?.loadUrl(finalUrl.toString())
            return
        }
        Log.i(TAG, "window.open -> external: $uri")
        val opened = ExternalUriLauncher.tryLaunch(activity, uri)
        if (opened) {
            handleExternalNavigationLaunched()
        } else {
            Log.w(TAG, "popup external launch failed, keep WebView content: $uri")
        }
    }

    /**
     * Popup-side window.open: confirm pages stay in the popup, other WebView-eligible pages close
     * the popup and load in the main view, and anything else goes external. The forced and
     * non-trusted checks of the main path are not applied here.
     */
    private fun handlePopupUrlInPopupWebView(uri: Uri) {
        if (AdjustH5EventTracker.handle(uri)) {
            Log.i(TAG, "popup window.open -> adjust H5 event: $uri")
            return
        }
        if (shouldLoadPopupInWebView(uri)) {
            if (shouldLoadPopupInOverlayWebView(uri)) {
                val finalUrl = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
                Log.i(TAG, "popup window.open -> keep in popup WebView: $finalUrl")
                popupWebView?.loadUrl(finalUrl.toString())
            } else {
                handoffPopupNavigationToMainWebView(uri)
            }
            return
        }
        Log.i(TAG, "popup window.open -> external: $uri")
        val opened = ExternalUriLauncher.tryLaunch(activity, uri)
        if (opened) {
            // The popup is closed only on a successful launch; on failure its content stays.
            dismissPopupWebView()
        } else {
            Log.w(TAG, "popup external launch failed, keep popup WebView content: $uri")
        }
    }

    private fun shouldLoadPopupInOverlayWebView(uri: Uri): Boolean {
        if (!shouldLoadPopupInWebView(uri)) return false
        return uri.path?.lowercase()?.trimEnd('/')?.endsWith(CONFIRM_PATH_SUFFIX) == true
    }

    /**
     * The popup is destroyed first, and the load is posted so it runs after the current callback
     * returns. The post rechecks released because the host may be torn down in between.
     */
    private fun handoffPopupNavigationToMainWebView(uri: Uri) {
        val finalUrl = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
        Log.i(TAG, "popup handoff -> main WebView: $finalUrl")
        dismissPopupWebView()
        webView?.post {
            if (released) return@post
            webView?.loadUrl(finalUrl.toString())
        }
    }

    private fun shouldLoadPopupInWebView(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host ?: return false
        if (ExternalUriLauncher.isTrustedH5Site(host, trustedH5Host)) return true
        if (!allowThirdPartyPopupHostsInWebView) return false
        val lowerHost = host.lowercase().removePrefix("www.")
        return INTERNAL_POPUP_HOST_MARKERS.any { lowerHost.contains(it) }
    }

    /**
     * False whenever the option is off, so with default settings non-trusted hosts are never
     * opened externally through this check.
     */
    private fun shouldOpenNonTrustedHttpExternally(uri: Uri): Boolean {
        if (!openNonTrustedHttpUrlsExternally) return false
        if (!isHttpUrl(uri)) return false
        val host = uri.host ?: return false
        return !ExternalUriLauncher.isTrustedH5Site(host, trustedH5Host)
    }

    private fun isHttpUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase()
        return scheme == "http" || scheme == "https"
    }

    /**
     * Any existing popup is closed first, so at most one popup exists. popupWebView is assigned
     * before the view is configured, so the listener's injections reach it.
     */
    private fun showPopupWebView(uri: Uri) {
        dismissPopupWebView()
        val popup = WebView(activity).also {
            popupWebView = it
            webContainer.addView(it, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        popup.isClickable = true
        popup.isFocusable = true
        popup.isFocusableInTouchMode = true
        popup.elevation = 1f
        popup.translationZ = 1f
        WebViewConfigurator.apply(popup, activity)
        TalbeRaBridgeInstaller.setup(
            popup,
            activity,
            permissionDelegate,
            trustedH5Host,
            ::dismissPopupWebView,
        )
        popup.webViewClient = H5WebViewClient(popupWebViewListener)
        popup.webChromeClient = H5WebChromeClient(permissionDelegate, ::handlePopupUrlInPopupWebView)
        val finalUrl = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
        Log.i(TAG, "window.open -> popup WebView: $finalUrl")
        popup.loadUrl(finalUrl.toString())
        onHostLayoutChanged?.invoke()
    }

    /**
     * Popup pages do not touch the tracked URL, the splash or the error panel; errors are only
     * logged.
     */
    private val popupWebViewListener = object : H5WebViewClient.Listener {
        override fun onPageStarted(url: String?) {
            TalbeRaBridgeInstaller.inject(popupWebView)
        }

        override fun onUrlHistoryUpdated(url: String?) = Unit

        override fun onPageFinished(url: String?) {
            TalbeRaBridgeInstaller.inject(popupWebView)
        }

        override fun onMainFrameError(error: String?) {
            Log.w(TAG, "popup onMainFrameError: $error")
        }

        override fun onRenderProcessCrashed(view: WebView): Boolean {
            Log.w(TAG, "popup render process gone, dismissing popup WebView")
            dismissPopupWebView()
            return true
        }

        // External URLs are checked first, then confirm pages stay in the popup with the
        // package-query rewrite. Every other main-frame navigation is handed to the main view and
        // cancelled here by returning true.
        override fun shouldOpenExternally(uri: Uri, request: WebResourceRequest?): Boolean {
            if (request != null && !request.isForMainFrame) return false
            if (ExternalUriLauncher.shouldInterceptWebViewNavigation(uri, trustedH5Host)) {
                val opened = openExternallyFromPopupWebView(uri)
                WebNavigationLogger.logOpenExternal(uri, opened)
                return opened
            }
            if (shouldLoadPopupInOverlayWebView(uri)) {
                val finalUrl = H5UrlBuilder.ensurePackageQuery(uri, H5UrlBuilder.h5PackageQueryValue(), trustedH5Host)
                if (finalUrl.toString() != uri.toString()) {
                    Log.i(TAG, "popup append package query: $finalUrl")
                    popupWebView?.loadUrl(finalUrl.toString())
                    return true
                }
                WebNavigationLogger.logAllowWebView(uri, request)
                return false
            }
            handoffPopupNavigationToMainWebView(uri)
            return true
        }
    }

    /**
     * The field is cleared before destroying, so a destroy failure or a reentrant call still
     * leaves no popup. The layout callback runs even when destroy throws.
     */
    private fun dismissPopupWebView() {
        val popup = popupWebView ?: return
        popupWebView = null
        runCatching {
            WebViewCleaner.destroy(popup, webContainer)
        }.onFailure { e ->
            Log.w(TAG, "dismiss popup WebView failed", e)
        }
        onHostLayoutChanged?.invoke()
    }

    /**
     * Set only by the in-WebView branch of handlePopupUrl and consumed once by
     * restorePageAfterExternalNavigation.
     */
    private var popupReturnUrl: String? = null
    /**
     * Last browsable main-frame URL reported by page callbacks; it is also seeded by loadUrl.
     */
    private var currentPageUrl: String? = null

    /**
     * clearCache(true) also removes disk cache files. A failure in one view is logged and does not
     * stop the other view from being cleared.
     */
    internal fun trimWebViewMemory() {
        webView?.let { wv ->
            runCatching {
                wv.clearCache(true)
                Log.i(TAG, "trimWebViewMemory: cache cleared")
            }.onFailure { e -> Log.w(TAG, "trimWebViewMemory failed", e) }
        }
        popupWebView?.let { wv ->
            runCatching {
                wv.clearCache(true)
                Log.i(TAG, "trimWebViewMemory: popup cache cleared")
            }.onFailure { e -> Log.w(TAG, "trimWebViewMemory popup failed", e) }
        }
    }

    /**
     * Returns false without launching for URLs that ExternalUriLauncher does not intercept, so the
     * caller lets the WebView load them.
     */
    private fun openExternally(uri: Uri): Boolean {
        if (!ExternalUriLauncher.shouldInterceptWebViewNavigation(uri, trustedH5Host)) return false
        val opened = ExternalUriLauncher.tryLaunch(activity, uri)
        if (opened) {
            handleExternalNavigationLaunched()
        } else {
            Log.w(TAG, "external launch failed, keep in WebView: $uri")
        }
        return opened
    }

    /**
     * Same check as openExternally, but a successful launch closes the popup rather than restoring
     * the main page.
     */
    private fun openExternallyFromPopupWebView(uri: Uri): Boolean {
        if (!ExternalUriLauncher.shouldInterceptWebViewNavigation(uri, trustedH5Host)) return false
        val opened = ExternalUriLauncher.tryLaunch(activity, uri)
        if (opened) {
            dismissPopupWebView()
        } else {
            Log.w(TAG, "popup external launch failed, keep popup WebView content: $uri")
        }
        return opened
    }

    /**
     * A non-browsable URL leaves currentPageUrl unchanged, but the callback still fires with the
     * resolved currentUrl. Example: "javascript:void(0)" reports the previous page.
     */
    private fun notifyUrlChanged(url: String?) {
        if (url != null && isBrowsableUrl(url)) {
            currentPageUrl = url
        }
        onPageUrlChanged?.invoke(currentUrl)
    }

    /**
     * Case-insensitive: "About:blank" is lowercased to "about:blank" and rejected.
     */
    private fun isBrowsableUrl(url: String): Boolean {
        val lower = url.lowercase()
        return !lower.startsWith("about:") && !lower.startsWith("javascript:")
    }

    /**
     * Clears the flag before invoking the callback, so a second page finish or error does nothing
     * until the next loadUrl.
     */
    private fun dismissSplashIfNeeded() {
        if (!awaitingSplashDismiss) return
        awaitingSplashDismiss = false
        onSplashDismiss?.invoke()
    }

    private fun showError() {
        showingError = true
        errorPanel.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the WebView's layout size while the panel covers it.
        webView?.visibility = View.INVISIBLE
    }

    private fun hideError() {
        showingError = false
        errorPanel.visibility = View.GONE
        webView?.visibility = View.VISIBLE
    }

    /**
     * When no window.open page was recorded, only stopLoading runs and the page stays as it is.
     */
    private fun restorePageAfterExternalNavigation() {
        val wv = webView ?: return
        val returnUrl = popupReturnUrl
        popupReturnUrl = null
        wv.stopLoading()
        // A cancelled navigation left the page as it was, so only a page that window.open loaded
        // in its place is left: back history is preferred, and the saved popup source is used when
        // there is nothing to go back to. It is cleared either way so it is used at most once.
        if (returnUrl != null && wv.canGoBack()) {
            Log.i(TAG, "external nav intercepted, goBack to keep WebView content")
            wv.goBack()
        } else if (!returnUrl.isNullOrBlank()) {
            Log.i(TAG, "external nav intercepted, restore popup source: $returnUrl")
            // Posted so the load runs after the current navigation callback, and skipped if the
            // host was released first.
            wv.post {
                if (released) return@post
                webView?.loadUrl(returnUrl)
            }
        }
    }

    /**
     * The application-level registration happens once; later WebViews from rebuilds are only
     * attached to the existing instance.
     */
    private fun registerAdjustBridge(webView: WebView) {
        if (adjustBridgeRegistered) {
            AdjustBridge.setWebView(webView)
            Log.i(TAG, "AdjustBridge setWebView")
            return
        }
        AdjustBridge.registerAndGetInstance(activity.application, webView)
        adjustBridgeRegistered = true
        Log.i(TAG, "AdjustBridge registered")
    }

    /**
     * A no-op unless registered; the flag is reset so a later registerAdjustBridge registers
     * again.
     */
    private fun unregisterAdjustBridge() {
        if (!adjustBridgeRegistered) return
        AdjustBridge.unregister()
        adjustBridgeRegistered = false
        Log.i(TAG, "AdjustBridge unregistered")
    }
}
