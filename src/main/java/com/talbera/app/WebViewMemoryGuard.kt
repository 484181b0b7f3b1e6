/*
 * Lets code without a handle on the screen ask the current WebView host to trim memory. The guard
 * holds the host only weakly, so trimCaches just logs once the host is unbound or collected.
 */
package com.talbera.app

import android.util.Log
import java.lang.ref.WeakReference

/** Keeps a weak reference to the active WebView host. */
object WebViewMemoryGuard {

    private const val TAG = "WebViewMemoryGuard"

    private var hostRef: WeakReference<H5WebViewHost>? = null

    fun bind(host: H5WebViewHost) {
        hostRef = WeakReference(host)
    }

    fun unbind(host: H5WebViewHost) {
        // The identity check stops an older host's unbind from clearing a newer host's binding.
        if (hostRef?.get() === host) {
            hostRef = null
        }
    }

    fun trimCaches() {
        hostRef?.get()?.trimWebViewMemory()
            ?: Log.d(TAG, "trim skipped: no active WebView host")
    }
}
