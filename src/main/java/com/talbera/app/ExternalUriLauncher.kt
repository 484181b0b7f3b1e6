/*
 * Decides whether a URL met in the WebView should leave it, and launches it outside the app. The
 * should... checks classify by scheme and by host against the fixed sets below. A trusted H5 host
 * can keep a page inside. tryLaunch then routes by scheme to an intent: parser, a plain
 * ACTION_VIEW or a chooser, and each returns false instead of throwing. The feedback wrappers and
 * openInBrowser turn that false into a short toast.
 */
package com.talbera.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

object ExternalUriLauncher {

    private const val TAG = "ExternalUriLauncher"

    /**
     * Schemes opened with a plain ACTION_VIEW and no chooser; every entry is also in
     * EXTERNAL_SCHEMES, so tryLaunch must test this set first.
     */
    private val DIRECT_VIEW_SCHEMES = setOf(
        "tel",
        "mailto",
        "sms",
        "smsto",
        "mms",
        "mmsto",
        "geo",
        "market",
        "package",
    )

    /**
     * Any scheme here makes shouldLaunchOutsideWebView return true whatever the host. Those that
     * tryLaunch does not catch first go through a chooser.
     */
    private val EXTERNAL_SCHEMES = setOf(
        "tel",
        "mailto",
        "sms",
        "smsto",
        "mms",
        "mmsto",
        "geo",
        "market",
        "intent",
        "package",
        "whatsapp",
        "fb",
        "fbapi",
        "facebook",
        "fbconnect",
        "fbshare",
        "twitter",
        "x",
        "instagram",
        "ig",
        "line",
        "viber",
        "vbai",
        "tg",
        "telegram",
        "ton",
        "messenger",
        "weixin",
        "wechat",
        "alipay",
        "alipays",
        "aweme",
        "snssdk1128",
        "snssdk1233",
        "tiktok",
        "musically",
        "youtube",
        "vnd.youtube",
        "skype",
        "zoomus",
        "gcash",
        "grab",
        "grabpay",
        "shopeepay",
        "airpay",
        "coins",
        "dragonpay",
        "paymongo",
        "billease",
        "palawanpay",
        "gotyme",
    )

    /**
     * Matched by whole dot-separated suffix, so 't.co' matches 't.co' and 'm.t.co' but not
     * 'at.co'.
     */
    private val EXTERNAL_WEB_HOST_SUFFIXES = listOf(
        "play.google.com",
        "apps.apple.com",
        "youtube.com",
        "youtu.be",
        "twitter.com",
        "x.com",
        "t.co",
        "tiktok.com",
        "facebook.com",
        "fb.com",
        "fb.me",
        "telegram.org",
        "t.me",
        "telegram.me",
        "viber.com",
        "instagram.com",
        "whatsapp.com",
        "wa.me",
        "line.me",
        "messenger.com",
        "m.me",
        "gcash.com",
        "grab.com",
        "grabpay.com",
        "shopeepay.com",
        "coins.ph",
        "paymongo.com",
        "pm.link",
        "dragonpay.net",
        "billease.ph",
        "xendit.co",
        "xendit.ph",
        "palawanpay.com",
        "gotyme.com",
        "seabank.ph",
        "tonik.io",
    )

    /**
     * Schemes the WebView handles itself; they are checked before the external sets so they are
     * never intercepted.
     */
    private val PASS_THROUGH_SCHEMES = setOf("about", "javascript", "blob", "data")

    fun isTrustedH5Site(host: String, trustedH5Host: String): Boolean {
        val trusted = normalizeHost(trustedH5Host)
        val normalized = normalizeHost(host)
        return normalized == trusted || normalized.endsWith(".$trusted")
    }

    /** 回傳 true 表示這個 URL 不應在 WebView 內載入 */
    fun shouldInterceptWebViewNavigation(uri: Uri, trustedH5Host: String?): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme == "http" || scheme == "https") {
            val host = uri.host?.lowercase() ?: return false
            // The trusted host is checked first, so it stays in the WebView even if it also ends
            // in a listed suffix.
            if (trustedH5Host != null && isTrustedH5Site(host, trustedH5Host)) return false
            return hostMatchesExternalWeb(host)
        }
        if (scheme in PASS_THROUGH_SCHEMES) return false
        // Any scheme in none of these sets, such as a custom one, returns false and is left to the
        // WebView.
        return scheme in EXTERNAL_SCHEMES ||
            scheme in DIRECT_VIEW_SCHEMES ||
            scheme == "intent"
    }

    fun shouldLaunchOutsideWebView(
        uri: Uri,
        trustedH5Host: String? = null,
    ): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        // A listed scheme leaves the WebView whatever the rest of the URI holds, e.g. 'tel:123'.
        if (scheme in EXTERNAL_SCHEMES) return true
        if (scheme != "http" && scheme != "https") return false

        val host = uri.host?.lowercase() ?: return false
        // Unlike shouldInterceptWebViewNavigation, the trusted host is not checked before this
        // list; trustedH5Host is only passed on to OAuthUrlMatcher below.
        if (hostMatchesExternalWeb(host)) return true

        return OAuthUrlMatcher.shouldOpenInExternalBrowser(uri, trustedH5Host)
    }

    fun tryLaunchOutsideWebView(
        activity: Activity,
        uri: Uri,
        trustedH5Host: String?,
    ): Boolean {
        // Returns false both when the URI should stay in the WebView and when launching fails, so
        // the caller cannot tell the two apart.
        if (!shouldLaunchOutsideWebView(uri, trustedH5Host)) return false
        return tryLaunch(activity, uri)
    }

    fun tryLaunchOutsideWebViewWithFeedback(
        activity: AppCompatActivity,
        uri: Uri,
        trustedH5Host: String?,
    ) {
        if (!tryLaunchOutsideWebView(activity, uri, trustedH5Host)) {
            showToast(activity, R.string.unable_to_open_app)
        }
    }

    fun tryLaunchWithFeedback(activity: AppCompatActivity, uri: Uri) {
        if (!tryLaunch(activity, uri)) {
            showToast(activity, R.string.unable_to_open_app)
        }
    }

    /**
     * Order matters: 'intent' and every direct-view scheme are also in EXTERNAL_SCHEMES, so they
     * must be tested before the chooser branch. A null or unlisted scheme falls to a plain
     * ACTION_VIEW.
     */
    fun tryLaunch(activity: Activity, uri: Uri): Boolean {
        val url = uri.toString()
        val scheme = uri.scheme?.lowercase()

        return when {
            scheme == "intent" -> launchIntentUri(activity, url)
            scheme in DIRECT_VIEW_SCHEMES -> openDirectView(activity, uri, url)
            scheme == "http" || scheme == "https" -> openExternalBrowser(activity, uri, url)
            scheme != null && scheme in EXTERNAL_SCHEMES -> openExternalBrowser(activity, uri, url)
            else -> openDirectView(activity, uri, url)
        }
    }

    fun openInBrowser(activity: AppCompatActivity, url: String) {
        val trimmed = url.trim()
        // A blank URL is ignored silently, without the failure toast.
        if (trimmed.isEmpty()) return

        val uri = Uri.parse(trimmed)
        if (!tryLaunch(activity, uri)) {
            showToast(activity, R.string.unable_to_open_app)
        }
    }

    /**
     * market: is a direct-view scheme and opens without a chooser. Only if it fails is the https
     * listing tried, through a chooser, and that result is dropped without a toast.
     */
    fun openPlayStore(activity: Activity, packageName: String) {
        val marketUri = Uri.parse("market://details?id=$packageName")
        if (tryLaunch(activity, marketUri)) return

        val playStoreUrl = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        tryLaunch(activity, playStoreUrl)
    }

    fun isExternalScheme(scheme: String?): Boolean {
        // The built URI has only a scheme, so 'tel' gives true, while 'http', 'https' and null
        // give false because there is no host.
        val uri = Uri.Builder().scheme(scheme?.lowercase()).build()
        return shouldLaunchOutsideWebView(uri)
    }

    private fun hostMatchesExternalWeb(host: String): Boolean {
        val h = host.lowercase()
        return EXTERNAL_WEB_HOST_SUFFIXES.any { suffix ->
            h == suffix || h.endsWith(".$suffix")
        }
    }

    private fun isTrustedH5Site(uri: Uri, trustedH5Host: String): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return isTrustedH5Site(host, trustedH5Host)
    }

    private fun normalizeHost(host: String): String =
        host.lowercase().removePrefix("www.")

    /**
     * Any exception, not only a missing handler, becomes false; the missing-handler case is logged
     * without a stack trace.
     */
    private fun openDirectView(activity: Activity, uri: Uri, url: String): Boolean {
        return runCatching {
            val intent = Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            Log.i(TAG, "ACTION_VIEW (original): $url")
            true
        }.onFailure { error ->
            if (error is ActivityNotFoundException) {
                Log.w(TAG, "no handler (original): $url")
            } else {
                Log.w(TAG, "ACTION_VIEW failed (original): $url", error)
            }
        }.getOrDefault(false)
    }

    private fun openExternalBrowser(activity: Activity, uri: Uri, url: String): Boolean {
        return runCatching {
            val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The resource title is used only for an AppCompatActivity; any other Activity gets
            // the fixed English text.
            val chooserTitle = if (activity is AppCompatActivity) {
                activity.getString(R.string.open_with)
            } else {
                "Open with"
            }
            val chooser = Intent.createChooser(browserIntent, chooserTitle)
            activity.startActivity(chooser)
            Log.i(TAG, "external browser (original): $url")
            true
        }.onFailure { error ->
            Log.w(TAG, "external browser failed (original): $url", error)
        }.getOrDefault(false)
    }

    private fun launchIntentUri(activity: Activity, url: String): Boolean {
        return runCatching {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                // The page names only what a browser may open: no component or selector of its own.
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            when {
                // Resolving first lets a missing app fall through to the fallback URL instead of
                // throwing.
                intent.resolveActivity(activity.packageManager) != null -> {
                    activity.startActivity(intent)
                    Log.i(TAG, "intent (original): $url")
                    true
                }
                else -> {
                    val fallback = intent.getStringExtra("browser_fallback_url")
                    if (!fallback.isNullOrBlank()) {
                        // The fallback goes back through tryLaunch, so it is routed by its own
                        // scheme, and an intent: fallback re-enters this method.
                        tryLaunch(activity, Uri.parse(fallback))
                    } else {
                        Log.w(TAG, "no handler for intent: $url")
                        false
                    }
                }
            }
        }.onFailure { error ->
            Log.w(TAG, "intent failed (original): $url", error)
        }.getOrDefault(false)
    }

    private fun showToast(activity: AppCompatActivity, messageRes: Int) {
        Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show()
    }
}
