/*
 * Handles the WebView's chrome callbacks. Console lines that mention H5Navigation go to
 * WebNavigationLogger. Permission and file-chooser prompts are passed unchanged to
 * permissionDelegate. New-window requests are caught by a short-lived off-screen WebView, and the
 * URL of its first navigation goes to onPopupUrl instead of opening a real window.
 */
package com.talbera.app

import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * [WebChromeClient]：控制台日志、新窗口、权限与文件选择。
 *
 * - [onCreateWindow]：离屏 [WebView] + [WebViewClient] 拦截跳转后回调 [onPopupUrl]，随后销毁离屏 WebView。
 */
class H5WebChromeClient(
    private val permissionDelegate: WebPermissionDelegate,
    private val onPopupUrl: (Uri) -> Unit
) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        val message = consoleMessage?.message() ?: return super.onConsoleMessage(consoleMessage)
        // Returning true consumes matching lines, so they skip the default console handling. Every
        // other message goes to super.
        if (message.contains("H5Navigation") || message.contains("[H5Navigation]")) {
            WebNavigationLogger.logClickFromPage(message)
            return true
        }
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        WebNavigationLogger.logCreateWindow(isDialog, isUserGesture)
        // Without a WebViewTransport no child WebView can be supplied, so returning false tells
        // WebView that no window was created.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        val tempWebView = WebView(view.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            WebViewDeviceCompat.applyMemoryOptimizations(this, view.context)
            // Both overloads catch the popup's first navigation and return true, so the temporary
            // WebView never loads it. The String overload covers WebView versions that call only
            // the deprecated method.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(childView: WebView, request: WebResourceRequest): Boolean {
                    dispatchPopup(request.url)
                    return true
                }

                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(childView: WebView, url: String): Boolean {
                    dispatchPopup(Uri.parse(url))
                    return true
                }

                private fun dispatchPopup(uri: Uri) {
                    transport.webView = view
                    WebNavigationLogger.logPopupNavigation(uri, loadInWebView = false)
                    Log.i(TAG, "popup -> onPopupUrl: $uri")
                    onPopupUrl.invoke(uri)
                    // After forwarding the URL, the temporary WebView stops and destroys itself. A
                    // failure here is only logged as a warning.
                    runCatching {
                        stopLoading()
                        destroy()
                    }.onFailure { Log.w(TAG, "temp popup WebView destroy failed", it) }
                }
            }
        }
        // The temporary WebView is handed back through the transport and the message is sent, so
        // WebView routes the popup's load into it. Returning true reports that the window was
        // created.
        transport.webView = tempWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        permissionDelegate.onGeolocationPermissionsShowPrompt(origin, callback)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        permissionDelegate.onPermissionRequest(request)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // The delegate's result is returned directly. A true result means the delegate takes
        // charge of completing filePathCallback.
        return permissionDelegate.onShowFileChooser(filePathCallback, fileChooserParams)
    }

    companion object {
        private const val TAG = "H5WebChromeClient"
    }
}
