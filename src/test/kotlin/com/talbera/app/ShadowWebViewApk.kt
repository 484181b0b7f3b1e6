// Test-scope stand-in for the device's WebView APK: Robolectric's WebView has no class loader of
// its own, so androidx.webkit finds the support-library glue (SupportLibReflectionUtil) in the
// test class path through this shadow. Everything else stays Robolectric's ShadowWebView.
package com.talbera.app

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowWebViewApk : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = ShadowWebViewApk::class.java.classLoader!!
    }
}
