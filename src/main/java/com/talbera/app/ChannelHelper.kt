/*
 * Reads the APK channel id through ChannelReaderUtil, falls back to "apk" when the read throws or
 * gives blank text, and keeps the result in a volatile field so later calls skip the read.
 */
package com.talbera.app

import android.content.Context
import android.util.Log
import com.tencent.vasdolly.helper.ChannelReaderUtil

/**
 * 读取 APK 中的渠道号。
 */
object ChannelHelper {

    private const val TAG = "ChannelHelper"
    private const val DEFAULT_CHANNEL = "apk"

    @Volatile
    private var cachedChannel: String? = null

    fun getChannel(context: Context): String {
        val existing = cachedChannel
        if (existing != null) return existing

        val read = runCatching {
            ChannelReaderUtil.getChannel(context.applicationContext)
        }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_CHANNEL
        cachedChannel = read
        Log.i(TAG, "channel=$read")
        return read
    }
}
