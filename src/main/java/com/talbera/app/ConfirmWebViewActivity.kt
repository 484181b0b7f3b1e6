/*
 * Shows the URL from an intent extra in an H5WebViewHost. Toolbar navigation and system back both
 * go to the host's back handling, and the activity finishes when the host does not take the press.
 * Insets from the system bars, display cutout and keyboard become toolbar padding and web
 * container margins. They are also published to ShellSafeAreaInsets before the host is notified.
 * After the host launches an external navigation the activity finishes a second later, and the web
 * view is released once, in onStop while finishing or in onDestroy.
 */
package com.talbera.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.appbar.MaterialToolbar
import kotlin.math.max

/**
 * Shows the URL passed via [createIntent] in an embedded web view.
 *
 * Toolbar (top) with back button, FrameLayout container for web view.
 */
class ConfirmWebViewActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val FINISH_AFTER_EXTERNAL_NAV_DELAY_MS = 1000L

        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, ConfirmWebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
        }
    }

    private lateinit var rootLayout: FrameLayout
    private lateinit var webContainer: FrameLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var errorPanel: View
    private lateinit var btnRetry: Button
    private lateinit var webViewHost: H5WebViewHost
    private lateinit var webPermissionDelegate: WebPermissionDelegate

    /**
     * Guards releaseWebView so onStop and onDestroy together release the permission delegate and
     * host only once.
     */
    private var webViewReleased = false
    /**
     * Re-checks state because it runs a full delay after being posted, when the activity may
     * already be finishing.
     */
    private val finishAfterExternalNavigationRunnable = Runnable {
        if (!isFinishing && !isDestroyed) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge-to-edge, so the insets listener below must pad the toolbar and set the
        // container margins itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Created before the host, which receives it as its permissionDelegate.
        webPermissionDelegate = WebPermissionDelegate(this)
        setContentView(R.layout.activity_confirm_webview)

        rootLayout = findViewById(R.id.root)
        toolbar = findViewById(R.id.toolbar)
        webContainer = findViewById(R.id.webContainer)
        errorPanel = findViewById(R.id.errorPanel)
        btnRetry = findViewById(R.id.btnRetry)

        // Setup toolbar
        setupToolbar()

        // Apply safe area insets
        applySystemBarsInsets()

        webViewHost = H5WebViewHost(
            activity = this,
            rootLayout = rootLayout,
            webContainer = webContainer,
            errorPanel = errorPanel,
            btnRetry = btnRetry,
            permissionDelegate = webPermissionDelegate,
            trustedH5Host = "www.app-host.example",
            onExternalNavigationLaunched = ::finishAfterExternalNavigationWithDelay,
        )
        // Runs before loadUrl below, so the host is set up before the first load.
        webViewHost.initialize()

        // Setup back press handling
        setupBackPress()

        // Load initial URL
        val url = intent.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() }
        // A missing or blank extra finishes at once, and the initialized host is still released in
        // onStop or onDestroy.
        if (url != null) {
            webViewHost.loadUrl(url)
        } else {
            finish()
        }
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24)
        toolbar.setNavigationOnClickListener {
            // This listener is set before webViewHost is assigned, so the isInitialized check
            // keeps an early tap from touching the lateinit field.
            if (!::webViewHost.isInitialized || !webViewHost.handleBack()) {
                finish()
            }
        }
    }

    private fun setupBackPress() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The press finishes the activity only when handleBack returns false, meaning
                    // the host did not take it.
                    if (!webViewHost.handleBack()) {
                        finish()
                    }
                }
            }
        )
    }

    /**
     * Listens for window insets on the root layout and lays out toolbar and web container around the system bars.
     */
    private fun applySystemBarsInsets() {
        // Read once and captured by the listener, so every insets pass adds the same gap.
        val bottomGapPx = resources.getDimensionPixelSize(R.dimen.web_container_bottom_gap)
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            onApplySystemBarsInsets(bottomGapPx, window.decorView, insets)
        }
        // Asks for a fresh insets pass so the listener runs even if insets were dispatched before
        // it was attached.
        ViewCompat.requestApplyInsets(rootLayout)
    }

    override fun onResume() {
        super.onResume()
        webViewHost.onResume()
    }

    override fun onPause() {
        webViewHost.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Releasing here frees the web view earlier than onDestroy, and the flag turns the later
        // call into a no-op.
        if (isFinishing) {
            releaseWebView()
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (::rootLayout.isInitialized) {
            rootLayout.removeCallbacks(finishAfterExternalNavigationRunnable)
        }
        releaseWebView()
        super.onDestroy()
    }

    private fun finishAfterExternalNavigationWithDelay() {
        // Removing first means repeated launches restart the one-second timer instead of stacking
        // several finishes.
        rootLayout.removeCallbacks(finishAfterExternalNavigationRunnable)
        rootLayout.postDelayed(finishAfterExternalNavigationRunnable, FINISH_AFTER_EXTERNAL_NAV_DELAY_MS)
    }

    private fun releaseWebView() {
        if (webViewReleased) return
        // Returns without setting the flag when no host was ever created.
        if (!::webViewHost.isInitialized) return
        webViewReleased = true
        if (::webPermissionDelegate.isInitialized) {
            webPermissionDelegate.onDestroy()
        }
        webViewHost.release()
    }

    /**
     * Bottom inset (system bars or IME, whichever is larger) plus the bottom gap goes to [ShellSafeAreaInsets.update]
     * and to the web container's bottom margin; left/right insets become side margins.
     */
    private fun onApplySystemBarsInsets(
        bottomGap: Int,
        decorView: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Uses the decor view's root insets when available and falls back to the dispatched ones
        // when they are null.
        val resolvedInsets = ViewCompat.getRootWindowInsets(decorView) ?: insets
        val bars = resolvedInsets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // For example, a bottom bar of 48, a keyboard of 800 and a gap of 8 give 808, which keeps
        // the container above the keyboard.
        val layoutBottomPx = max(
            bars.bottom,
            resolvedInsets
                .getInsets(WindowInsetsCompat.Type.ime())
                .bottom
        ) + bottomGap
        // Top goes as 0 while the toolbar takes bars.top as its own padding.
        ShellSafeAreaInsets.update(0, layoutBottomPx, bars.left, bars.right)
        toolbar.updatePadding(left = bars.left, top = bars.top, right = bars.right)
        // The cast requires a LinearLayout parent, where a height of 0 with weight 1 fills the
        // space left under the toolbar.
        val params = webContainer.layoutParams as LinearLayout.LayoutParams
        params.width = LinearLayout.LayoutParams.MATCH_PARENT
        params.height = 0
        params.weight = 1.0f
        params.bottomMargin = layoutBottomPx
        params.leftMargin = bars.left
        params.rightMargin = bars.right
        webContainer.layoutParams = params
        webContainer.setPadding(0, 0, 0, 0)
        webContainer.clipToPadding = false
        // Insets can arrive before onCreate assigns webViewHost, because requestApplyInsets runs
        // earlier.
        if (::webViewHost.isInitialized) {
            webViewHost.onSafeAreaInsetsChanged()
        }
        // Returns the insets unconsumed, so dispatch to child views continues with them.
        return insets
    }
}
