/*
 * Decides from the device manufacturer, brand and memory whether a WebView should drop its layer
 * type to NONE, and applies that change. applyMemoryOptimizations is the entry point. The three
 * checks are public and combined with OR, so any single match is enough.
 */
package com.talbera.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebView
import java.util.Locale

/** Device compatibility switches for WebView. */
object WebViewDeviceCompat {

    private const val TAG = "WebViewDeviceCompat"
    /**
     * memoryClass is the per-app heap limit in megabytes. A limit of 192 or less counts as low
     * RAM, as does the system's low-RAM flag.
     */
    private const val LOW_RAM_MEMORY_CLASS_MB = 192

    fun applyMemoryOptimizations(webView: WebView, context: Context) {
        if (shouldDisableWebViewHardwareLayer(context)) {
            // Devices that match none of the checks keep whatever layer type the view already had.
            webView.setLayerType(View.LAYER_TYPE_NONE, null)
            Log.i(TAG, "WebView layer NONE (manufacturer=${Build.MANUFACTURER}, lowRam=${isLowRamDevice(context)})")
        }
    }

    fun shouldDisableWebViewHardwareLayer(context: Context): Boolean =
        isHuaweiLike() || isSamsungLike() || isLowRamDevice(context)

    fun isHuaweiLike(): Boolean {
        // Lowercasing with Locale.ROOT keeps the match stable under locales such as Turkish, where
        // default case mapping changes the letter i.
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val brand = Build.BRAND.lowercase(Locale.ROOT)
        // This is a substring match on both fields, so either field containing the name is enough.
        return manufacturer.contains("huawei") || manufacturer.contains("honor") ||
            brand.contains("huawei") || brand.contains("honor")
    }

    fun isSamsungLike(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val brand = Build.BRAND.lowercase(Locale.ROOT)
        return manufacturer.contains("samsung") || brand.contains("samsung")
    }

    fun isLowRamDevice(context: Context): Boolean {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.isLowRamDevice || activityManager.memoryClass <= LOW_RAM_MEMORY_CLASS_MB
    }
}
