/*
 * Robolectric tests that launch the app, wait until its main WebView has loaded a first URL, and
 * then feed it navigations through its WebViewClient and window.open calls through its
 * WebChromeClient, using the helpers in WebTestSupport. Each test checks one of three outcomes:
 * the WebView loads a rewritten URL, an activity is started outside the app (mostly wrapped in a
 * chooser), or calls are logged under the "Adjust" tag. The @Before method must fill the three
 * fields first, because every test reads them.
 */
package com.talbera.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Routing of the main WebView's navigations and window.open, as MainActivity's host joins them. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private lateinit var startUrl: String

    @Before
    fun start() {
        activity = AppStart.launch().get()
        webView = AppStart.webViewOf(activity)
        // The URL the WebView settled on at launch is kept so that the restore check in the second
        // test can compare against it.
        startUrl = AppStart.awaitLoadedUrl(webView)
    }

    /**
     * Robolectric removes each started intent from its queue when it is read, so a null here means
     * nothing was started since the last read.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun trustedHostGetsPackageQueryAndSubframesAreLeftAlone() {
        // true means the client cancelled this load and loaded the URL with package and appSource
        // appended instead, as the next assertion shows; a subdomain of the app host is rewritten
        // too.
        assertTrue(navigate(webView, "https://m.app-host.example/games?id=1"))
        val withQuery = "https://m.app-host.example/games?id=1&package=com.example.lite&appSource=com.example.search"
        assertEquals(withQuery, shadowOf(webView).lastLoadedUrl)
        // Once both parameters are present, no rewrite happens, so the rewritten load is not
        // intercepted a second time.
        assertFalse("already has the query", navigate(webView, withQuery))
        assertFalse(navigate(webView, "https://news.example/a"))
        // A tel: link from a subframe is not intercepted, while the same scheme in the main frame
        // is launched outside in the next test.
        assertFalse(navigate(webView, "tel:1", mainFrame = false))
        assertNull(nextStarted())
    }

    @Test
    fun appSchemesAndExternalHostsLaunchOutsideThenThePageIsRestored() {
        shadowOf(webView).setCanGoBack(true)
        assertTrue(navigate(webView, "tel:12345"))
        // A phone link is started directly as ACTION_VIEW, while the https link below goes through
        // a chooser.
        assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
        assertTrue(navigate(webView, "https://t.me/talbera"))
        assertEquals("https://t.me/talbera", chosen(nextStarted()).dataString)
        assertEquals("the cancelled navigation left the page in place", 0, shadowOf(webView).goBackInvocations)

        // Without history, the page that opened a popup in the main WebView is loaded again.
        shadowOf(webView).setCanGoBack(false)
        windowOpen(webView, "https://www.app-host.example/promo")
        assertTrue(navigate(webView, "mailto:help@app-host.example"))
        // Runs pending main-thread tasks, so that any posted reload has happened before the URL is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun windowOpenKeepsTrustedAndPaymentsHostsInMainWebViewAndSendsTheRestOut() {
        // The payments host is loaded as it is, without the package query that the app host gets
        // two calls later.
        windowOpen(webView, "https://payments.gateway.example/checkout")
        assertEquals("https://payments.gateway.example/checkout", shadowOf(webView).lastLoadedUrl)
        windowOpen(webView, "https://www.app-host.example/promo")
        assertEquals(
            "https://www.app-host.example/promo?package=com.example.lite&appSource=com.example.search",
            shadowOf(webView).lastLoadedUrl,
        )
        windowOpen(webView, "https://other.example/page")
        assertEquals("https://other.example/page", chosen(nextStarted()).dataString)
        // A custom app scheme opened by window.open goes through a chooser, unlike tel: through
        // navigate, which is started without one.
        windowOpen(webView, "whatsapp://send?text=hi")
        assertEquals("whatsapp://send?text=hi", chosen(nextStarted()).dataString)
    }

    @Test
    fun h5AttributionEventsReachAdjustFromNavigationWindowOpenAndBridge() {
        assertTrue(navigate(webView, "adjusth5event://deposit?amount=100&currency=INR&orderId=o-16"))
        windowOpen(webView, "adjusth5event://register?customerId=c-16")
        // The JavaScript bridge registered under BRIDGE_NAME is a third way into the same event
        // handling.
        val bridge = shadowOf(webView).getJavascriptInterface(TalbeRaJsBridge.BRIDGE_NAME) as TalbeRaJsBridge
        bridge.openExternal("adjusth5event://updatecustomerid?customerId=c-16b")
        // Expected order: the deposit gets revenue (amount 100 becomes 100.0), a deduplication id
        // from orderId, and one callback parameter per query pair before it is tracked. register
        // sets the external device id and tracks an event, and updatecustomerid only sets the id.
        // The AdjustBridge registration lines are filtered out.
        assertEquals(
            listOf(
                "setRevenue 1cfngs 100.0 INR",
                "setDeduplicationId 1cfngs o-16",
                "addCallbackParameter 1cfngs amount=100",
                "addCallbackParameter 1cfngs currency=INR",
                "addCallbackParameter 1cfngs orderId=o-16",
                "trackEvent token=1cfngs",
                "setExternalDeviceIdInDelay c-16",
                "addCallbackParameter e4s3uz customerId=c-16",
                "trackEvent token=e4s3uz",
                "setExternalDeviceIdInDelay c-16b",
            ),
            logs("Adjust").filterNot { it.startsWith("AdjustBridge") },
        )
        assertNull(nextStarted())
    }

    @Test
    fun brandedDeepLinkIsConsumedAndTracked() {
        assertTrue(navigate(webView, "https://link.brand.example/abc?x=1"))
        // The String overload of shouldOverrideUrlLoading is deprecated, and this checks that it
        // routes the same way.
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "http://www.link.brand.example/d"))
        assertEquals(
            listOf(
                "processDeeplink https://link.brand.example/abc?x=1",
                "trackEvent token=plgbot",
                "processDeeplink http://www.link.brand.example/d",
                "trackEvent token=plgbot",
            ),
            logs("Adjust").filterNot { it.startsWith("AdjustBridge") },
        )
        assertFalse(navigate(webView, "https://brand.example/abc"))
        assertNull(nextStarted())
    }
}
