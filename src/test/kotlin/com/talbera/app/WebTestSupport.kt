package com.talbera.app

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowLog

/** A navigation request as WebView hands it to the WebViewClient. */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Asks the app's WebViewClient about a navigation of [webView] to [url]. */
fun navigate(webView: WebView, url: String, mainFrame: Boolean = true): Boolean =
    shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url, mainFrame))

/** window.open of [url] from the page in [webView], through the app's WebChromeClient. */
fun windowOpen(webView: WebView, url: String) {
    val transport = webView.WebViewTransport()
    val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
    shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message)
    val popupProbe = transport.webView
    shadowOf(popupProbe).webViewClient.shouldOverrideUrlLoading(popupProbe, request(url))
}

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** The intent that a started chooser offers. */
@Suppress("DEPRECATION")
fun chosen(chooser: Intent?): Intent {
    assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
    return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
}
