// Stand-in for the Adjust attribution SDK (com.adjust.sdk:adjust-android): the served 5.0.1 has no
// setExternalDeviceIdInDelay. Each call logs what it received under the tag "Adjust" and sends
// nothing.
package com.adjust.sdk

import android.content.Context
import android.util.Log

object Adjust {
    internal const val TAG = "Adjust"

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        Log.i(TAG, "trackEvent token=${event.eventToken}")
    }

    @JvmStatic
    fun processDeeplink(deeplink: AdjustDeeplink, context: Context) {
        Log.i(TAG, "processDeeplink ${deeplink.deeplink}")
    }

    @JvmStatic
    fun setExternalDeviceIdInDelay(externalDeviceId: String) {
        Log.i(TAG, "setExternalDeviceIdInDelay $externalDeviceId")
    }
}
