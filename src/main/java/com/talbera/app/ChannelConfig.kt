/*
 * Reads a properties asset once into an in-memory map from channel key to palcode and AppsFlyer
 * store, then answers lookups from that map. Call init before any lookup: until then, or after a
 * failed load, the map is empty, so palcode lookups return null and getAfStore returns the channel
 * unchanged. buildPalcodeUrl turns the resolved palcode and optional ids into a query URL.
 */
package com.talbera.app

import android.content.Context
import android.net.Uri
import android.util.Log

/**
 * 从 assets/search/channel_config.properties 读取 Adjust palcode 与 AppsFlyer afStore。
 * 键格式：`{channelKey}.palcode`、`{channelKey}.af_store`（key 统一小写）。
 */
object ChannelConfig {

    private const val TAG = "ChannelConfig"
    private const val ASSET_PATH = "search/channel_config.properties"

    /** 配置中 channel 无 palcode 时，palcode 使用此渠道 */
    const val FALLBACK_PALCODE_CHANNEL = "apk"

    data class ChannelEntry(val palcode: String? = null, val afStore: String)

    private val entries = LinkedHashMap<String, ChannelEntry>()

    private var loaded = false

    fun init(context: Context) {
        if (loaded) return
        // The second check inside the lock keeps two first callers from both parsing the file.
        synchronized(this) {
            if (loaded) return
            runCatching {
                val byKey = LinkedHashMap<String, LinkedHashMap<String, String>>()
                context.assets.open(ASSET_PATH).bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.lineSequence()
                        .map { it.trim() }
                        .filter { line -> line.isNotEmpty() && !line.startsWith("#") }
                        .forEach { line ->
                            val eq = line.indexOf('=')
                            // Lines with no '=' or a leading '=' are skipped.
                            if (eq <= 0) return@forEach
                            val left = line.substring(0, eq).trim()
                            val right = line.substring(eq + 1).trim()
                            val dot = left.indexOf('.')
                            if (dot <= 0) return@forEach
                            // Splits at the first dot, so "apk.af_store=x" gives key "apk" and
                            // prop "af_store". Only the key is lowercased, so a prop spelled
                            // "Palcode" matches neither lookup.
                            val key = left.substring(0, dot).lowercase()
                            val prop = left.substring(dot + 1)
                            byKey.getOrPut(key) { LinkedHashMap() }[prop] = right
                        }
                }
                byKey.forEach { (key, props) ->
                    val palcode = props["palcode"]
                    // A channel without af_store uses its own key as the store.
                    val afStore = props["af_store"] ?: key
                    entries[key] = ChannelEntry(palcode = palcode, afStore = afStore)
                }
            }.onFailure { err ->
                Log.e(TAG, "load $ASSET_PATH failed", err)
            }
            // This is set even after a failure, so a failed load is never retried.
            loaded = true
            Log.i(TAG, "loaded $ASSET_PATH channels=${entries.keys}")
        }
    }

    fun resolveChannelForPalcode(channel: String): String {
        val key = channel.lowercase()
        // For example, "GP" with no palcode resolves to "apk", even if "apk" has no entry.
        if (entries[key]?.palcode != null) return key
        Log.w(TAG, "channel=$key has no palcode, fallback to $FALLBACK_PALCODE_CHANNEL")
        return FALLBACK_PALCODE_CHANNEL
    }

    fun palcodeOf(channel: String): String? =
        entries[resolveChannelForPalcode(channel)]?.palcode

    fun getAfStore(channel: String): String =
        entries[channel.lowercase()]?.afStore ?: channel

    fun buildPalcodeUrl(channel: String, gaid: String, appsFlyerId: String): String? {
        val palcode = palcodeOf(channel) ?: return null
        return Uri.parse("https://www.brand.example/").buildUpon()
            .clearQuery()
            .apply {
                appendQueryParameter("palcode", palcode)
                // Empty ids are left out of the query.
                if (gaid.isNotEmpty()) appendQueryParameter("gaid", gaid)
                if (appsFlyerId.isNotEmpty()) appendQueryParameter("appsflyer_id", appsFlyerId)
            }
            .build()
            .toString()
    }

    fun getEntry(channel: String): ChannelEntry? = entries[channel.lowercase()]
}
