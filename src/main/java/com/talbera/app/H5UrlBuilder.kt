/*
 * Builds the start URL for the H5 page. build prefers the URL that ChannelConfig assembles for the
 * current channel, and otherwise falls back to the default base URL with tracking, version and
 * channel query parameters merged in. Both paths end in ensurePackageQuery, which appends package
 * and appSource only for http(s) hosts that ExternalUriLauncher.isTrustedH5Site accepts. The
 * object keeps no mutable state, so every call re-reads the channel, the AppsFlyer ID and the
 * GAID.
 */
package com.talbera.app

import android.content.Context
import android.net.Uri
import android.util.Log

import com.appsflyer.AppsFlyerLib

import java.net.URI
import java.util.Locale

/**
 * 优先用派发配置里的 palcode 拼接 H5 地址；
 * 配置中无 palcode 时退回到默认地址，补齐 query 参数后使用，并打印 fallback 日志。
 */
object H5UrlBuilder {

    private const val TAG = "H5UrlBuilder"

    /** H5 侧用于识别宿主包名的 query 值 */
    fun h5PackageQueryValue(): String = H5_PACKAGE_QUERY

    private const val QUERY_PACKAGE = "package"
    private const val QUERY_APP_SOURCE = "appSource"
    private const val H5_PACKAGE_QUERY = "com.example.lite"

    fun build(context: Context, defaultBaseUrl: String): String {
        // ChannelConfig.init runs first, before every ChannelConfig lookup in this method.
        ChannelConfig.init(context)
        val channel = ChannelHelper.getChannel(context)
        val palcodeChannel = ChannelConfig.resolveChannelForPalcode(channel)
        val appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context).orEmpty()
        val gaid = GoogleAdIdHelper.getGaid(context)
        val palcode = ChannelConfig.palcodeOf(channel)
        // java.net.URI throws on a malformed defaultBaseUrl, so that URL must parse. A URL with no
        // host gives an empty trusted host, and then ensurePackageQuery returns the fallback
        // unchanged.
        val trustedHost = URI(defaultBaseUrl).host.orEmpty()
        val h5Package = h5PackageQueryValue()

        val palcodeUrl = ChannelConfig.buildPalcodeUrl(channel, gaid, appsflyerId)
        return if (palcodeUrl != null) {
            // The palcode URL's own host is used as the trusted host. The default base URL's host
            // stands in only when that host is missing or fails to parse.
            val targetHost = runCatching { URI(palcodeUrl).host.orEmpty() }.getOrDefault("")
            val resolved = ensurePackageQuery(palcodeUrl, h5Package, targetHost.ifEmpty { trustedHost })
            // The GAID and the AppsFlyer ID are logged only as present or absent flags, never as
            // their values.
            Log.i(
                TAG,
                "palcode url: channel=$channel palcodeChannel=$palcodeChannel palcode=$palcode " +
                    "gaid=${gaid.isNotEmpty()} appsflyer_id=${appsflyerId.isNotEmpty()} " +
                    "url=$resolved"
            )
            resolved
        } else {
            val fallback = ensurePackageQuery(buildDefaultUrl(context, defaultBaseUrl, channel, appsflyerId, palcode), h5Package, trustedHost)
            Log.e(TAG, "palcode missing in config, fallback url=$fallback")
            fallback
        }
    }

    private fun buildDefaultUrl(
        context: Context,
        defaultBaseUrl: String,
        channel: String,
        appsflyerId: String,
        palcode: String?
    ): String {
        val baseUri = Uri.parse(defaultBaseUrl)
        // Only the first value of each repeated base query name is kept. The map keeps insertion
        // order, so an overwritten key stays in its original position and new keys follow after
        // the existing ones.
        val params = baseUri.queryParameterNames.associateWith { baseUri.getQueryParameter(it).orEmpty() }.toMutableMap()

        if (appsflyerId.isNotEmpty()) {
            params["appAFid"] = appsflyerId
            params["appsflyer_id"] = appsflyerId
        }

        val gaid = GoogleAdIdHelper.getGaid(context)
        if (gaid.isNotEmpty()) {
            params["gaid"] = gaid
        }
        params[QUERY_PACKAGE] = h5PackageQueryValue()
        params[QUERY_APP_SOURCE] = "com.example.search"

        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        params["version"] = versionName

        params["channel"] = channel
        if (!palcode.isNullOrEmpty()) {
            params["palcode"] = palcode
        }

        // Entries with empty values are skipped. For example, base ?foo=&channel=x with channel c
        // gives ?channel=c plus the added parameters, and foo is dropped. An empty versionName
        // drops version as well.
        val builder = baseUri.buildUpon().clearQuery()
        params.forEach { (k, v) ->
            if (v.isNotEmpty()) {
                builder.appendQueryParameter(k, v)
            }
        }
        return builder.build().toString()
    }

    /**
     * http/https 且目标 host 为可信 H5 站点时，补 `package` 与 `appSource`。
     * 已存在相同 `package` 与 `appSource` 时不改写。
     */
    fun ensurePackageQuery(url: String, packageName: String, trustedH5Host: String): String {
        // When the package name or the trusted host is empty there is nothing to add, so the input
        // string is returned as is.
        if (packageName.isEmpty() || trustedH5Host.isEmpty()) return url
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        return ensurePackageQuery(uri, packageName, trustedH5Host).toString()
    }

    fun ensurePackageQuery(uri: Uri, packageName: String, trustedH5Host: String): Uri {
        if (packageName.isEmpty() || trustedH5Host.isEmpty()) return uri
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return uri
        val host = uri.host ?: return uri
        if (!ExternalUriLauncher.isTrustedH5Site(host, trustedH5Host)) return uri
        // A URI that already carries the exact package and appSource values comes back unchanged,
        // so repeated calls give the same result.
        if (uri.getQueryParameter(QUERY_PACKAGE) == packageName
            && uri.getQueryParameter(QUERY_APP_SOURCE) == "com.example.search"
        ) return uri
        val b = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name == QUERY_PACKAGE || name == QUERY_APP_SOURCE) continue
            for (value in uri.getQueryParameters(name)) {
                b.appendQueryParameter(name, value)
            }
        }
        b.appendQueryParameter(QUERY_PACKAGE, packageName)
        b.appendQueryParameter(QUERY_APP_SOURCE, "com.example.search")
        return b.build()
    }
}
