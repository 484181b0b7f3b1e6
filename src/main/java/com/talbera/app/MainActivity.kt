/*
 * Hosts the H5 site in an H5WebViewHost and keeps its splash, debug bar and back handling in step
 * with that host. onCreate wires the views and callbacks into the host, initializes it, and then
 * builds the start URL on a worker thread before loading it on the UI thread. Until that URL
 * arrives, the host exists but has loaded nothing. The lifecycle methods pass resume, pause,
 * destroy and memory trims on to the host, and start or stop shake detection with the screen.
 */
package com.talbera.app

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Launcher: opens the H5 site in the main [H5WebViewHost], with a splash until the first page,
 * an error panel with retry, a debug bar toggled by shaking, and cache trimming on low memory.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The start URL is built from this base, and its host is handed to the web host as
         * trustedH5Host, so both come from one value.
         */
        private const val DEFAULT_URL = "https://www.app-host.example/"
    }

    private lateinit var webViewHost: H5WebViewHost
    private lateinit var permissionDelegate: WebPermissionDelegate
    private lateinit var shakeDetector: ShakeDetector
    private lateinit var splash: View
    private lateinit var debugBar: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionDelegate = WebPermissionDelegate(this)
        setContentView(R.layout.activity_main)
        splash = findViewById(R.id.splash)
        debugBar = findViewById(R.id.debugBar)

        webViewHost = H5WebViewHost(
            activity = this,
            rootLayout = findViewById(R.id.root),
            webContainer = findViewById(R.id.webContainer),
            errorPanel = findViewById(R.id.errorPanel),
            btnRetry = findViewById(R.id.btnRetry),
            permissionDelegate = permissionDelegate,
            trustedH5Host = WebPageInfo.hostOf(DEFAULT_URL).orEmpty(),
            onOpenConfirmInIsolatedPage = {
                startActivity(ConfirmWebViewActivity.createIntent(this, it.toString()))
            },
        )
        // The callbacks are assigned before initialize(), so any splash change or URL change the
        // host signals from then on reaches these views.
        webViewHost.onSplashShow = { splash.visibility = View.VISIBLE }
        webViewHost.onSplashDismiss = { splash.visibility = View.GONE }
        // The bar's text is only refreshed while the bar is shown, so navigation keeps the visible
        // text current without making a hidden bar appear.
        webViewHost.onPageUrlChanged = { if (debugBar.visibility == View.VISIBLE) showDebugBar() }
        webViewHost.initialize()
        // Each shake flips the debug bar, but sensor events only arrive between start() in
        // onResume and stop() in onPause.
        shakeDetector = ShakeDetector(this, ::toggleDebugBar)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The WebView's history is consumed first; the activity only closes once
                    // handleBack reports there was nothing to go back to.
                    if (!webViewHost.handleBack()) {
                        finish()
                    }
                }
            }
        )

        // AdvertisingIdClient refuses the main thread, so the start URL is built off it and
        // loaded back on the UI thread.
        Thread {
            val url = H5UrlBuilder.build(this, DEFAULT_URL)
            runOnUiThread { webViewHost.loadUrl(url) }
        }.start()
    }

    /**
     * Two shakes in a row show and then hide the bar, because every toggle reads its current
     * visibility.
     */
    private fun toggleDebugBar() {
        if (debugBar.visibility == View.VISIBLE) {
            debugBar.visibility = View.GONE
        } else {
            showDebugBar()
        }
    }

    /**
     * The text is rebuilt from live values on every call: the host's current and initial URLs,
     * plus the channel read again here along with the palcode and channel derived from it.
     */
    private fun showDebugBar() {
        val channel = ChannelHelper.getChannel(this)
        debugBar.text = WebPageInfo.buildDebugMessage(
            webViewHost.currentUrl,
            webViewHost.initialLoadUrl,
            channel,
            ChannelConfig.palcodeOf(channel),
            ChannelConfig.resolveChannelForPalcode(channel),
        )
        debugBar.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        webViewHost.onResume()
        shakeDetector.start()
    }

    /**
     * Teardown runs in the reverse order of onResume, so shake detection stops before the host
     * pauses, and super runs last.
     */
    override fun onPause() {
        shakeDetector.stop()
        webViewHost.onPause()
        super.onPause()
    }

    /**
     * The permission delegate is released before the host that uses it, and super.onDestroy() runs
     * only after both.
     */
    override fun onDestroy() {
        permissionDelegate.onDestroy()
        webViewHost.release()
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The trim level is ignored, so every trim callback clears the WebView caches alike.
        WebViewMemoryGuard.trimCaches()
    }
}
