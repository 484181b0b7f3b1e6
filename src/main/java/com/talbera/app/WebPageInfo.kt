/*
 * Extracts the host and the palcode query parameter from page URLs and builds a multi-line debug
 * report comparing the current URL with the first one loaded. Parsing is wrapped so that malformed
 * input yields null instead of throwing, and blank or empty values count as absent. The report
 * fills those gaps with placeholder text.
 */
package com.talbera.app

import android.net.Uri

/** 页面 URL / palcode / 域名 */
internal object WebPageInfo {

    fun hostOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return runCatching { Uri.parse(url).host }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    fun palcodeFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // getQueryParameter throws on opaque URIs such as "mailto:a@b". runCatching turns that
        // into null.
        return runCatching { Uri.parse(url).getQueryParameter("palcode") }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }

    fun displayHost(url: String?): String = hostOf(url) ?: "(未知域名)"

    fun buildDebugMessage(
        currentUrl: String?,
        firstLoadedUrl: String?,
        channel: String,
        builtPalcode: String?,
        palcodeChannel: String,
    ): String {
        val host = displayHost(currentUrl)
        val currentPalcode = palcodeFromUrl(currentUrl)
        // The first-loaded palcode is shown next to the current one, so a parameter lost in a
        // redirect becomes visible.
        val firstPalcode = palcodeFromUrl(firstLoadedUrl)
        return buildString {
            appendLine("当前域名: $host")
            appendLine("渠道(VasDolly): $channel")
            appendLine("palcode 渠道: $palcodeChannel")
            appendLine("配置 palcode: ${builtPalcode ?: "(无)"}")
            appendLine("URL 中 palcode: ${currentPalcode ?: "(无，可能已被跳转去掉)"}")
            appendLine("首屏 URL palcode: ${firstPalcode ?: "(无)"}")
            appendLine()
            appendLine("当前 URL:")
            appendLine(currentUrl ?: "(空)")
            appendLine()
            appendLine("首屏加载 URL:")
            appendLine(firstLoadedUrl ?: "(空)")
            appendLine()
            appendLine("说明: 参数名为 palcode（不是 plcode）")
            appendLine("顶部调试条会持续显示，再次摇一摇可关闭")
        }
    }
}
