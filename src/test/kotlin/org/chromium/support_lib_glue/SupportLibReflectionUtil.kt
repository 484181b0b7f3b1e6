// Test-scope stand-in for the device's WebView APK support-library glue, which Robolectric lacks:
// androidx.webkit asks it for the supported features and for WebSettings adapters. It offers
// ALGORITHMIC_DARKENING and keeps the value set per WebSettings in algorithmicDarkening.
package org.chromium.support_lib_glue

import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap

object SupportLibReflectionUtil {
    val algorithmicDarkening = WeakHashMap<Any, Boolean>()

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, _ ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf("ALGORITHMIC_DARKENING")
            "getWebkitToCompatConverter" -> InvocationHandler { _, converterMethod, args ->
                if (converterMethod.name == "convertSettings") settingsHandler(args[0]) else null
            }
            else -> null
        }
    }

    private fun settingsHandler(settings: Any): InvocationHandler = InvocationHandler { _, method, args ->
        when (method.name) {
            "setAlgorithmicDarkeningAllowed" -> {
                algorithmicDarkening[settings] = args[0] as Boolean
                null
            }
            "isAlgorithmicDarkeningAllowed" -> algorithmicDarkening[settings] ?: false
            else -> null
        }
    }
}
