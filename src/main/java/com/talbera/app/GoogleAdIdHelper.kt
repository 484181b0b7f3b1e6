/*
 * Fetches the Google advertising id once and keeps it in memory for the process. It returns an
 * empty string when ad tracking is limited or the lookup fails.
 */
package com.talbera.app

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object GoogleAdIdHelper {

    private const val TAG = "GoogleAdIdHelper"
    @Volatile
    private var cachedGaid: String? = null

    fun getGaid(context: Context): String {
        // An empty string from limited tracking is cached too, so it is returned here without a
        // new lookup.
        cachedGaid?.let { return it }

        val gaid = runCatching {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            if (info.isLimitAdTrackingEnabled) {
                Log.w(TAG, "limit ad tracking enabled")
                ""
            } else {
                info.id.orEmpty()
            }
        }.getOrElse { error ->
            Log.w(TAG, "get gaid failed", error)
            // Not cached, so a later call tries again.
            return ""
        }

        cachedGaid = gaid
        Log.i(TAG, "gaid=${if (gaid.isEmpty()) "(empty)" else "***"}")
        return gaid
    }
}
