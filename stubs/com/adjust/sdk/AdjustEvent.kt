// Stand-in for the Adjust SDK's AdjustEvent (see Adjust.kt): each call logs what it received under
// the tag "Adjust".
package com.adjust.sdk

import android.util.Log

class AdjustEvent(val eventToken: String) {

    fun setRevenue(revenue: Double, currency: String) {
        Log.i(Adjust.TAG, "setRevenue $eventToken $revenue $currency")
    }

    fun setDeduplicationId(deduplicationId: String) {
        Log.i(Adjust.TAG, "setDeduplicationId $eventToken $deduplicationId")
    }

    fun addCallbackParameter(key: String, value: String) {
        Log.i(Adjust.TAG, "addCallbackParameter $eventToken $key=$value")
    }
}
