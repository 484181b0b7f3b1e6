package com.talbera.app

import android.net.Uri
import java.util.Locale

object OAuthUrlMatcher {
    /**
     * Matched as substrings, so any host containing a keyword counts, such as "m.facebook.com" or
     * "googleusercontent.com".
     */
    private val OAUTH_HOST_KEYWORDS = listOf(
        "google",
        "facebook",
        "fb.com",
    )

    /**
     * Checked with contains against the lowercased path, so "/api/oauth/callback" matches
     * "/oauth/".
     */
    private val H5_OAUTH_PATH_KEYWORDS = listOf(
        "/oauth/",
        "/oauth?",
        "/fbauth",
        "/gsi/",
        "/thirdparty/",
        "/openid/",
    )

    /**
     * These match only as the whole path or as a prefix followed by "/", so "/auth/x" matches but
     * "/author" does not.
     */
    private val H5_OAUTH_PATH_EXACT = listOf(
        "/auth",
        "/auth/",
        "/google",
        "/facebook",
    )

    fun isGoogleOAuth(uri: Uri): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        val path = uri.path?.lowercase(Locale.ROOT).orEmpty()

        if (host == "accounts.google.com" || host.endsWith(".accounts.google.com")) {
            return true
        }
        if (host == "oauth2.googleapis.com") {
            return true
        }
        if (host.endsWith(".googleapis.com") && path.contains("oauth")) {
            return true
        }
        if (host == "google.com" || host.endsWith(".google.com")) {
            if (host.startsWith("accounts.")) {
                return true
            }
            return path.contains("oauth") ||
                path.contains("signin") ||
                path.contains("servicelogin") ||
                path.contains("identity") ||
                path.contains("gsi")
        }
        return false
    }

    fun isFacebookOAuth(uri: Uri): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        if (host == "fb.com" || host.endsWith(".fb.com")) {
            return true
        }
        if (!host.endsWith("facebook.com")) {
            return false
        }
        if (host == "web.facebook.com" || host == "m.facebook.com" || host == "mobile.facebook.com") {
            return true
        }

        val path = uri.path?.lowercase(Locale.ROOT).orEmpty()
        val query = uri.query?.lowercase(Locale.ROOT).orEmpty()
        return path.contains("oauth") ||
            path.contains("dialog") ||
            path.contains("login") ||
            path.contains("connect") ||
            path.contains("l.php") ||
            query.contains("oauth")
    }

    /**
     * The fragment is checked last, so single-page routes such as "#/login/google" on the trusted
     * host also match.
     */
    fun isH5OAuthEntry(uri: Uri, trustedH5Host: String): Boolean {
        if (!isTrustedH5Host(uri, trustedH5Host)) {
            return false
        }

        val path = uri.path?.lowercase(Locale.ROOT).orEmpty()
        if (H5_OAUTH_PATH_KEYWORDS.any { path.contains(it) }) {
            return true
        }
        if (H5_OAUTH_PATH_EXACT.any { path == it || path.startsWith("$it/") }) {
            return true
        }

        val fragment = uri.fragment?.lowercase(Locale.ROOT).orEmpty()
        return fragment.contains("oauth") ||
            fragment.contains("google") ||
            fragment.contains("facebook")
    }

    fun isOAuthCandidateHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return OAUTH_HOST_KEYWORDS.any { host.contains(it) } ||
            urlHints(uri).contains("oauth") ||
            urlHints(uri).contains("google") ||
            urlHints(uri).contains("facebook")
    }

    /**
     * A missing or non-web scheme returns false before any host check; with a null trustedH5Host
     * only the Google and Facebook rules apply.
     */
    fun shouldOpenInExternalBrowser(uri: Uri, trustedH5Host: String? = null): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "http" && scheme != "https") {
            return false
        }
        if (isGoogleOAuth(uri) || isFacebookOAuth(uri)) {
            return true
        }
        return trustedH5Host?.let { isH5OAuthEntry(uri, it) } ?: false
    }

    fun isTrustedH5Host(uri: Uri, trustedHost: String): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return normalizeHost(host) == normalizeHost(trustedHost.lowercase(Locale.ROOT))
    }

    private fun normalizeHost(host: String): String = host.removePrefix("www.")

    // Lowercased "path?query#fragment" used for keyword hints.
    private fun urlHints(uri: Uri): String =
        "${uri.path.orEmpty().lowercase(Locale.ROOT)}?${uri.query.orEmpty().lowercase(Locale.ROOT)}#${uri.fragment.orEmpty().lowercase(Locale.ROOT)}"
}
