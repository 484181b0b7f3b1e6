/*
 * Bridges web-page sharing to the Android share sheet. Once injected into a page, POLYFILL_SCRIPT
 * sends navigator.share calls to the share(title, text, url) function of the JavaScript bridge
 * named by TalbeRaJsBridge.BRIDGE_NAME. openShareChooser takes those same three values and builds
 * a plain-text ACTION_SEND chooser from them. The polyfill does nothing unless that bridge object
 * and its share function already exist on window when the script runs.
 */
package com.talbera.app

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

object WebShareHelper {

    private const val TAG = "WebShareHelper"

    /**
     * The window flag makes repeat injections a no-op. The flag is set before the bridge check, so
     * a page where the bridge was missing is not tried again. An existing native navigator.share
     * is kept, but canShare is always replaced by a function that returns true. Missing fields
     * become empty strings, and a missing url falls back to the page's current address. The
     * returned Promise resolves at once.
     */
    internal val POLYFILL_SCRIPT = """
        (function() {
          if (window.__talbeRaSharePolyfill) return;
          window.__talbeRaSharePolyfill = true;
          if (!window.${TalbeRaJsBridge.BRIDGE_NAME} || typeof window.${TalbeRaJsBridge.BRIDGE_NAME}.share !== 'function') return;

          function callNativeShare(data) {
            data = data || {};
            var title = data.title || '';
            var text = data.text || '';
            var url = data.url || (typeof location !== 'undefined' ? String(location.href) : '');
            window.${TalbeRaJsBridge.BRIDGE_NAME}.share(title, text, url);
            return Promise.resolve();
          }

          if (typeof navigator.share !== 'function') {
            navigator.share = callNativeShare;
          }
          navigator.canShare = function() { return true; };
        })();
    """.trimIndent()

    fun openShareChooser(
        activity: AppCompatActivity,
        title: String?,
        text: String?,
        url: String?,
    ) {
        // The body is the trimmed text, then the trimmed url, with a newline only when both are
        // present. For example, text " Hi " with url " u " gives "Hi\nu", and a blank text with
        // url " u " gives just "u".
        val content = buildString {
            if (!text.isNullOrBlank()) append(text.trim())
            if (!url.isNullOrBlank()) {
                if (isNotEmpty()) append('\n')
                append(url.trim())
            }
        }
        // A title alone is never shared: if both text and url are blank, no intent is sent.
        if (content.isEmpty()) {
            Log.w(TAG, "share ignored: empty content")
            return
        }
        // Only the first 80 characters of the body are logged.
        Log.i(TAG, "share chooser: title=$title body=${content.take(80)}")

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            if (!title.isNullOrBlank()) putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, content)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A null title falls back to the string resource, but a blank non-null title is passed
        // through as the chooser heading. Any exception from starting the chooser is logged and
        // kept from the caller.
        runCatching {
            activity.startActivity(
                Intent.createChooser(
                    intent,
                    title ?: activity.getString(R.string.share_chooser_title),
                ),
            )
        }.onFailure { error ->
            Log.e(TAG, "share chooser failed", error)
        }
    }
}
