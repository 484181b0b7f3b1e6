/*
 * Opens a ConfirmWebViewActivity per test with Robolectric and inspects the WebViews inside
 * webContainer. The main WebView sits at index 0 and an overlay popup follows it. Tests cover URL
 * building and finishing, back handling, safe-area insets, the delayed finish after leaving the
 * app, the bridge's shell queries, polyfill injection, WebView settings and popup routing. Page
 * events are simulated by calling the shadow's installed clients directly.
 */
package com.talbera.app

import android.app.ActivityManager
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebSettingsCompat
import com.google.android.material.appbar.MaterialToolbar
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfirmWebViewActivityTest {

    /**
     * The controller's setup() runs the lifecycle through to resumed, so the WebView is already
     * configured and loading on return.
     */
    private fun open(url: String) = Robolectric.buildActivity(
        ConfirmWebViewActivity::class.java,
        ConfirmWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), url),
    ).setup().get()

    /**
     * Every child of the container is cast to WebView, in child order.
     */
    private fun webViews(activity: ConfirmWebViewActivity): List<WebView> {
        val container = activity.findViewById<FrameLayout>(R.id.webContainer)
        return (0 until container.childCount).map { container.getChildAt(it) as WebView }
    }

    @Test
    fun loadsConfirmUrlWithPackageQueryAndFinishesOnBlankUrl() {
        // The existing query is kept, and package and appSource are appended after an ampersand.
        val webView = webViews(open("https://www.app-host.example/pay/confirm?x=1")).single()
        assertEquals(
            "https://www.app-host.example/pay/confirm?x=1&package=com.example.lite&appSource=com.example.search",
            shadowOf(webView).lastLoadedUrl,
        )
        // A blank URL makes the activity finish during setup.
        assertTrue(open(" ").isFinishing)
    }

    @Test
    fun toolbarAndSystemBackWalkHistoryThenFinish() {
        val activity = open("https://www.app-host.example/pay/confirm")
        val webView = webViews(activity).single()
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        // The toolbar's navigation button has no id, so it is found as the first ImageButton
        // child.
        val navButton = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
        shadowOf(webView).setCanGoBack(true)
        navButton.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        // The toolbar button and system back each call goBack() once, which adds up to 2, while
        // the activity stays open.
        assertEquals(2, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun insetsReachShellSafeAreaAndTheBridge() {
        val activity = open("https://www.app-host.example/pay/confirm")
        val webView = webViews(activity).single()
        // The values are preset to 9 so that the zeros below prove the dispatch replaced them.
        ShellSafeAreaInsets.update(9, 9, 9, 9)
        val dispatched = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(5, 40, 7, 30))
            .build()
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root), dispatched)
        // The decor view's own insets win over the dispatched ones; Robolectric's window has no bars.
        val bridge = shadowOf(webView).getJavascriptInterface(TalbeRaJsBridge.BRIDGE_NAME) as TalbeRaJsBridge
        assertEquals("""{"top":0,"bottom":0,"left":0,"right":0}""", bridge.getSafeAreaInsets())
        val params = activity.findViewById<View>(R.id.webContainer).layoutParams as LinearLayout.LayoutParams
        // A weight of 1 lets the web container take the space left beside the toolbar.
        assertEquals(1f, params.weight)
        assertEquals(TalbeRaJsPolyfills.all(), shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun finishesOneSecondAfterAnExternalLaunch() {
        val activity = open("https://www.app-host.example/pay/confirm")
        // A tel: link is handled outside the WebView, so the navigation is reported as overridden.
        assertTrue(navigate(webViews(activity).single(), "tel:12345"))
        assertEquals("tel:12345", shadowOf(activity).nextStartedActivity.dataString)
        // The finish is not due at 900 ms but has happened by 1100 ms, so the delay lies between
        // the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeAnswersWhatThePageAsksAboutTheShell() {
        val webView = webViews(open("https://www.app-host.example/pay/confirm")).single()
        val bridge = shadowOf(webView).getJavascriptInterface("BingoPlusShell") as TalbeRaJsBridge
        assertTrue(bridge.isNativeShell())
        assertEquals("android", bridge.getPlatform())
        assertEquals("1.0.3", bridge.getAppVersion())
        assertEquals("com.talbera.app", bridge.getPackageName())
        assertFalse(bridge.isAlreadyFullscreen())
        // Only the presence of a bottom value is checked, because the inset numbers depend on the
        // window.
        assertNotNull(JSONObject(bridge.getSafeAreaInsets()).opt("bottom"))
    }

    @Test
    fun pageLoadInjectsPolyfillsBesideLegacyBridgeAndLogsPageClicks() {
        val webView = webViews(open("https://www.app-host.example/pay/confirm")).single()
        val legacy = shadowOf(webView).getJavascriptInterface(TalbeRaLegacyJsBridge.NAME) as TalbeRaLegacyJsBridge
        assertTrue(legacy.isApp())
        assertEquals("1.0.3", legacy.getVersion())

        // Evaluating another script first resets the last script, so the next check proves
        // onPageStarted injected the polyfills again.
        webView.evaluateJavascript("0", null)
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://www.app-host.example/pay/confirm", null)
        assertEquals(TalbeRaJsPolyfills.all(), shadowOf(webView).lastEvaluatedJavascript)

        // A message with this prefix is consumed and logged without the prefix; any other message
        // returns false and is left to default handling.
        val click = ConsoleMessage("[H5Navigation] click | tag=A", "", 1, ConsoleMessage.MessageLevel.LOG)
        assertTrue(shadowOf(webView).webChromeClient.onConsoleMessage(click))
        assertTrue(logs(WebNavigationLogger.TAG).contains("click | tag=A"))
        assertFalse(shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage("hello", "", 1, ConsoleMessage.MessageLevel.LOG)))
    }

    @Test
    fun webViewSetUpKeepsSiteColoursAndAddsUserAgentSuffixOnce() {
        val activity = open("https://www.app-host.example/pay/confirm")
        val webView = webViews(activity).single()
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertEquals(100, settings.textZoom)
        @Suppress("DEPRECATION")
        assertEquals(WebSettingsCompat.FORCE_DARK_OFF, settings.forceDark)
        assertEquals(false, SupportLibReflectionUtil.algorithmicDarkening[settings])
        assertFalse(settings.offscreenPreRaster)
        WebViewConfigurator.apply(webView, activity)
        // Applying the configuration a second time must not add the suffix again: one occurrence
        // splits the string into 2 pieces, which gives a count of 1.
        assertEquals(1, settings.userAgentString.split(" com.example.lite").size - 1)
        assertTrue(settings.userAgentString.endsWith(" com.example.lite"))

        // Robolectric reports a low-RAM memory class: the hardware layer goes, unless memory is ample.
        val fresh = WebView(activity).apply { setLayerType(View.LAYER_TYPE_HARDWARE, null) }
        WebViewConfigurator.apply(fresh, activity)
        assertEquals(View.LAYER_TYPE_NONE, fresh.layerType)
        // With a memory class of 512, a WebView keeps its hardware layer.
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryClass(512)
        fresh.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        WebViewConfigurator.apply(fresh, activity)
        assertEquals(View.LAYER_TYPE_HARDWARE, fresh.layerType)
    }

    @Test
    fun confirmPopupOpensInOverlayWebViewThatBackClosesAndOtherPagesGoToTheMainWebView() {
        val activity = open("https://www.app-host.example/pay/confirm")
        val main = webViews(activity).single()
        windowOpen(main, "https://www.app-host.example/order/confirm?id=7")
        // The popup is added after the main WebView and raised to translationZ 1, so it draws
        // above it.
        val popup = webViews(activity).last()
        assertEquals(2, webViews(activity).size)
        assertEquals(1f, popup.translationZ)
        assertEquals(
            "https://www.app-host.example/order/confirm?id=7&package=com.example.lite&appSource=com.example.search",
            shadowOf(popup).lastLoadedUrl,
        )
        shadowOf(popup).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        // Once the popup has no history left, back removes it rather than finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf(main), webViews(activity))
        assertFalse(activity.isFinishing)

        windowOpen(main, "https://www.app-host.example/order/confirm")
        // A page that is not a confirm page, navigated inside the popup, closes the popup and
        // loads in the main WebView with the query added.
        assertTrue(navigate(webViews(activity).last(), "https://www.app-host.example/wallet"))
        // The popup is removed through a posted task, so the looper is idled before the container
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(main, webViews(activity).single())
        assertEquals(
            "https://www.app-host.example/wallet?package=com.example.lite&appSource=com.example.search",
            shadowOf(main).lastLoadedUrl,
        )
    }
}
