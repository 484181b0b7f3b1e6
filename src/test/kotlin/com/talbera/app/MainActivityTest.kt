/*
 * Launches the app from its launcher intent through AppStart, with an accelerometer registered
 * first, and waits for the start URL built off the main thread to reach the WebView. Tests then
 * drive the installed WebViewClient and the sensor shadow to check the splash, the error panel and
 * retry, routing of confirm popups, the shake debug bar, trimming, renderer-crash recovery and
 * lifecycle teardown.
 */
package com.talbera.app

import android.app.Activity
import android.content.ComponentCallbacks2
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private lateinit var loadedUrl: String

    @Before
    fun start() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        // The accelerometer must exist before launch, or ShakeDetector would have no sensor to
        // listen to.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        controller = AppStart.launch()
        activity = controller.get()
        webView = AppStart.webViewOf(activity)
        loadedUrl = AppStart.awaitLoadedUrl(webView)
    }

    @Test
    fun opensPalcodeSiteBehindSplashUntilFirstRealPage() {
        // The built URL's host differs from DEFAULT_URL's and carries the palcode and an id
        // parameter, followed by the package and appSource query.
        assertTrue(loadedUrl, loadedUrl.startsWith("https://www.brand.example/?palcode=TALBERA01&appsflyer_id="))
        assertTrue(loadedUrl, loadedUrl.endsWith("&package=com.example.lite&appSource=com.example.search"))
        val splash = activity.findViewById<View>(R.id.splash)
        val client = shadowOf(webView).webViewClient
        assertEquals(View.VISIBLE, splash.visibility)
        // Finishing about:blank leaves the splash in place; only the loaded page dismisses it.
        client.onPageFinished(webView, "about:blank")
        assertEquals(View.VISIBLE, splash.visibility)
        client.onPageFinished(webView, loadedUrl)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun mainFrameHttpErrorShowsPanelAndRetryReloads() {
        val client = shadowOf(webView).webViewClient
        val panel = activity.findViewById<View>(R.id.errorPanel)
        fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Status", emptyMap(), null)
        // Errors on subresources and a 204 status on the main frame leave the panel hidden.
        client.onReceivedHttpError(webView, request("https://cdn.example/x.js", mainFrame = false), response(500))
        client.onReceivedHttpError(webView, request(loadedUrl), response(204))
        assertEquals(View.GONE, panel.visibility)

        // A 404 on the main frame shows the panel, makes the WebView INVISIBLE and removes the
        // splash.
        client.onReceivedHttpError(webView, request(loadedUrl), response(404))
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)

        // Retry reverses all of that and reloads exactly once.
        activity.findViewById<Button>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun windowOpenOfTrustedConfirmPageStartsIsolatedPage() {
        // A capitalised "Confirm" path with a trailing slash still opens the separate confirm
        // activity, and the URL gains its query before being passed as an extra.
        windowOpen(webView, "https://www.app-host.example/pay/Confirm/")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ConfirmWebViewActivity::class.java.name, started.component!!.className)
        assertEquals(
            "https://www.app-host.example/pay/Confirm/?package=com.example.lite&appSource=com.example.search",
            started.getStringExtra("extra_url"),
        )
    }

    @Test
    fun twoShakesShowThenHideTheDebugBar() {
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        val bar = activity.findViewById<TextView>(R.id.debugBar)
        val accelerometer = activity.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        fun accelerate(x: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, 9.8f)).build(),
        )
        fun shake() = accelerate(30f)
        // An acceleration of 15 on x, with gravity on z, does not count as a shake; 30 does.
        accelerate(15f)
        assertEquals(View.GONE, bar.visibility)
        shake()
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(bar.text.contains("当前域名: www.brand.example"))
        assertTrue(bar.text.contains("配置 palcode: TALBERA01"))

        webView.loadUrl("https://www.app-host.example/next")
        // While the bar is visible, a page start refreshes its text through onPageUrlChanged.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://www.app-host.example/next", null)
        assertTrue(bar.text.contains("当前域名: www.app-host.example"))

        shake()
        assertEquals("within the cooldown", View.VISIBLE, bar.visibility)
        // Idling the looper does not advance the cooldown clock, so the test sleeps past it
        // instead.
        Thread.sleep(850) // ShakeDetector times the cooldown by the wall clock
        shake()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun trimMemoryClearsCachesAndCrashRebuildsWebView() {
        // Any trim level ends in clearing the WebView's cache.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertTrue(shadowOf(webView).wasClearCacheCalled())

        val crash = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // After a renderer crash, the client reports the event handled, destroys the old WebView
        // and puts a new one at index 0, which loads the same URL.
        assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, crash))
        assertTrue(shadowOf(webView).wasDestroyCalled())
        val rebuilt = AppStart.webViewOf(activity)
        assertNotSame(webView, rebuilt)
        assertEquals(loadedUrl, shadowOf(rebuilt).lastLoadedUrl)
    }

    @Test
    fun pauseAndDestroyReachTheWebView() {
        // The storage folder is created up front so the test can check that destroying the
        // activity deletes it.
        val storage = File(activity.applicationInfo.dataDir, "app_webview").apply { mkdirs() }
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // Destroy empties the web container as well as destroying the WebView.
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.webContainer).childCount)
        assertFalse(storage.exists())
    }
}
