package com.talbera.app

import android.content.Context
import android.net.Uri
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustDeeplink
import com.adjust.sdk.AdjustEvent

/**
 * Adjust 官方落地页短链在 App 内跳转时，
 * 用 processDeeplink 解析参数并统计 deep_link_open（Event Token: plgbot）。
 */
object AdjustDeepLinkTracker {

    private const val TAG = "AdjustDeepLink"

    /**
     * 处理 https/http 品牌落地页深链。仅当 host 与 Adjust 后台 Brand Host 一致时拦截。
     *
     * @return 是否已消费该 Uri（不再交给系统 [startActivity]）
     */
    fun handle(context: Context, uri: Uri): Boolean {
        // Scheme and host checks run first, so only matching branded links are consumed and
        // everything else returns false to the caller.
        if (!isAdjustBrandedLink(uri)) return false

        runCatching {
            Adjust.processDeeplink(AdjustDeeplink(uri), context.applicationContext)

            if ("plgbot".isBlank()) {
                Log.w(TAG, "empty deep link event token, skipped track: $uri")
                return@runCatching
            }
            Adjust.trackEvent(AdjustEvent("plgbot"))
            Log.i(
                TAG,
                "tracked deep_link_open (plgbot) from $uri",
            )
        }.onFailure { err ->
            Log.e(TAG, "process/track deep link failed: $uri", err)
        }
        // Returns true even when processing or tracking throws, so a matched branded link is never
        // handed back to the system.
        return true
    }

    /** 匹配 Adjust 控制台「品牌登陆页」域名，含带 www 与不带 www */
    fun isAdjustBrandedLink(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase()?.removePrefix("www.") ?: return false
        val expected = "link.brand.example".lowercase().removePrefix("www.")
        return expected.isNotEmpty() && host == expected
    }
}
