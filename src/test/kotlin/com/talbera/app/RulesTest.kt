/*
 * Tests that call the URL and config helper objects directly with parsed URIs, checking the
 * decision each gives for a spread of inputs without the app's activity. They cover interception
 * and outside launching, intent fallback, OAuth matching, adding the package query, attribution
 * events, channel config and the debug message text. The attribution tests compare the lines
 * logged under the "Adjust" tag, so each expected list assumes the log holds only the calls made
 * in that test.
 */
package com.talbera.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules that navigation, attribution and the debug bar rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Passed as the app's host, and the bare app-host.example and its other subdomains match it as
     * well.
     */
    private val trusted = "www.app-host.example"

    private fun uri(value: String) = Uri.parse(value)

    @Test
    fun externalUriLauncherInterceptsAppSchemesAndExternalHostsOnly() {
        fun intercept(url: String) = ExternalUriLauncher.shouldInterceptWebViewNavigation(uri(url), trusted)
        assertTrue(intercept("tel:123"))
        assertTrue(intercept("intent://scan/#Intent;scheme=zxing;end"))
        // Listed external hosts are matched together with their subdomains, such as
        // m.facebook.com, but not by a plain suffix, so notfacebook.com stays.
        assertTrue(intercept("https://play.google.com/store/apps"))
        assertTrue(intercept("https://m.facebook.com/page"))
        assertFalse(intercept("https://notfacebook.com/page"))
        assertFalse(intercept("https://app-host.example/"))
        assertFalse(intercept("https://games.app-host.example/"))
        assertFalse(intercept("about:blank"))
        assertFalse(intercept("blob:https://app-host.example/1"))
        assertFalse(intercept("myapp://open"))
        assertFalse(intercept("relative/path"))
    }

    @Test
    fun externalUriLauncherLaunchesOutsideForAppSchemesExternalHostsAndOAuth() {
        fun outside(url: String, host: String? = trusted) = ExternalUriLauncher.shouldLaunchOutsideWebView(uri(url), host)
        assertTrue(outside("whatsapp://send"))
        assertTrue(outside("https://youtu.be/x"))
        assertTrue(outside("https://accounts.google.com/o/oauth2/auth"))
        // The app's own OAuth path leaves the WebView only when a host is given, and with a null
        // host it stays.
        assertTrue(outside("https://www.app-host.example/oauth/google"))
        assertFalse(outside("https://www.app-host.example/oauth/google", host = null))
        assertFalse(outside("https://www.app-host.example/home"))
        assertFalse(outside("ftp://files.example/a"))
        assertFalse(outside("about:blank"))
    }

    @Test
    fun intentUriFallsBackToBrowserFallbackUrl() {
        // A plain Activity is enough, since only the launcher's intent handling is exercised.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fallback = "intent://scan/#Intent;scheme=zxing;package=com.zxing;" +
            "S.browser_fallback_url=https%3A%2F%2Fget.example%2Fapp;end"
        // The package named in the intent is not installed, so the percent-encoded
        // browser_fallback_url is decoded and offered in a chooser instead.
        assertTrue(ExternalUriLauncher.tryLaunch(activity, uri(fallback)))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("https://get.example/app", chosen(chooser).dataString)
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE))

        // With no fallback URL and no handler, the launch fails and returns false.
        assertFalse(ExternalUriLauncher.tryLaunch(activity, uri("intent://scan/#Intent;scheme=zxing;end")))
        // The page cannot name one of the app's own activities.
        val ownActivity = "intent:#Intent;component=com.talbera.app/.ConfirmWebViewActivity;S.extra_url=https://x.example;end"
        assertFalse(ExternalUriLauncher.tryLaunch(activity, uri(ownActivity)))
        // Neither failed call left a started intent behind.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun oauthUrlMatcher() {
        assertTrue(OAuthUrlMatcher.isGoogleOAuth(uri("https://accounts.google.com/x")))
        assertTrue(OAuthUrlMatcher.isGoogleOAuth(uri("https://www.googleapis.com/oauth2/v3")))
        assertTrue(OAuthUrlMatcher.isGoogleOAuth(uri("https://www.google.com/signin")))
        assertFalse(OAuthUrlMatcher.isGoogleOAuth(uri("https://www.google.com/search")))
        assertTrue(OAuthUrlMatcher.isFacebookOAuth(uri("https://www.facebook.com/v12/dialog/oauth")))
        assertTrue(OAuthUrlMatcher.isFacebookOAuth(uri("https://m.facebook.com/anything")))
        assertTrue(OAuthUrlMatcher.isFacebookOAuth(uri("https://fb.com/x")))
        assertFalse(OAuthUrlMatcher.isFacebookOAuth(uri("https://www.facebook.com/profile")))

        // An H5 OAuth entry is an /auth path segment or an /oauth fragment. /authorize does not
        // match, and neither does m.app-host.example, although the bare domain does.
        assertTrue(OAuthUrlMatcher.isH5OAuthEntry(uri("https://app-host.example/auth/x"), trusted))
        assertTrue(OAuthUrlMatcher.isH5OAuthEntry(uri("https://app-host.example/#/oauth"), trusted))
        assertFalse(OAuthUrlMatcher.isH5OAuthEntry(uri("https://app-host.example/authorize"), trusted))
        assertFalse(OAuthUrlMatcher.isH5OAuthEntry(uri("https://m.app-host.example/auth"), trusted))
        // The intent scheme rules this out even though the host is a Google OAuth host.
        assertFalse(OAuthUrlMatcher.shouldOpenInExternalBrowser(uri("intent://accounts.google.com/x")))
        // A host becomes a candidate when the query mentions Google, and the same host without it
        // does not.
        assertTrue(OAuthUrlMatcher.isOAuthCandidateHost(uri("https://sso.example/login?via=Google")))
        assertFalse(OAuthUrlMatcher.isOAuthCandidateHost(uri("https://sso.example/login")))
    }

    @Test
    fun ensurePackageQueryRewritesTrustedHttpUrlsOnly() {
        val pkg = H5UrlBuilder.h5PackageQueryValue()
        fun ensure(url: String, host: String = trusted) = H5UrlBuilder.ensurePackageQuery(url, pkg, host)
        // package and appSource go after the existing parameters.
        val complete = "https://app-host.example/a?x=1&package=com.example.lite&appSource=com.example.search"
        assertEquals(complete, ensure("https://app-host.example/a?x=1"))
        assertEquals(complete, ensure(complete))
        // An old package value is dropped, and repeated x parameters keep their order.
        assertEquals(
            "https://app-host.example/a?x=1&x=2&package=com.example.lite&appSource=com.example.search",
            ensure("https://app-host.example/a?package=old&x=1&x=2"),
        )
        // Other hosts, non-http schemes and an empty host all return the URL unchanged.
        assertEquals("https://other.example/a", ensure("https://other.example/a"))
        assertEquals("ftp://app-host.example/a", ensure("ftp://app-host.example/a"))
        assertEquals("https://app-host.example/a", ensure("https://app-host.example/a", host = ""))
    }

    @Test
    fun adjustH5EventActionsParamsAndRevenue() {
        // Only the adjusth5event scheme is handled, and other URLs return false and log nothing.
        assertFalse(AdjustH5EventTracker.handle(uri("https://app-host.example/deposit")))
        // Scheme and action match in any case, while parameter keys keep their case, and the
        // deduplication id is read from OrderID. No setRevenue line appears for this PHP deposit,
        // unlike the INR one in NavigationTest.
        assertTrue(AdjustH5EventTracker.handle(uri("ADJUSTH5EVENT://Deposit?amount=100.50&currency=PHP&OrderID=d1")))
        // Without currency or order id, only the amount callback and the tracking are logged.
        assertTrue(AdjustH5EventTracker.handle(uri("adjusth5event://deposit?amount=7")))
        // The action is also read from a single-slash path or an opaque form. %20 decodes to a
        // space, and the pairs with an empty value or empty key add no callback parameter.
        assertTrue(AdjustH5EventTracker.handle(uri("adjusth5event:/register?customerId=path-1")))
        assertTrue(AdjustH5EventTracker.handle(uri("adjusth5event:register?customerId=opaque%201&x=&=y")))
        // An unknown action still counts as handled but logs nothing.
        assertTrue(AdjustH5EventTracker.handle(uri("adjusth5event://unknown?a=1")))
        assertEquals(
            listOf(
                "setDeduplicationId 1cfngs d1",
                "addCallbackParameter 1cfngs amount=100.50",
                "addCallbackParameter 1cfngs currency=PHP",
                "addCallbackParameter 1cfngs OrderID=d1",
                "trackEvent token=1cfngs",
                "addCallbackParameter 1cfngs amount=7",
                "trackEvent token=1cfngs",
                "setExternalDeviceIdInDelay path-1",
                "addCallbackParameter e4s3uz customerId=path-1",
                "trackEvent token=e4s3uz",
                "setExternalDeviceIdInDelay opaque 1",
                "addCallbackParameter e4s3uz customerId=opaque 1",
                "trackEvent token=e4s3uz",
            ),
            logs("Adjust"),
        )
    }

    @Test
    fun customerIdIsSetOncePerChange() {
        // Of u-1, u-1, u-2, u-1 only the repeated u-1 is skipped, so the id is compared with the
        // last one set, and the switch back to u-1 is set again.
        listOf("u-1", "u-1", "u-2", "u-1").forEach {
            AdjustH5EventTracker.handle(uri("adjusth5event://updatecustomerid?customerId=$it"))
        }
        assertEquals(
            listOf("setExternalDeviceIdInDelay u-1", "setExternalDeviceIdInDelay u-2", "setExternalDeviceIdInDelay u-1"),
            logs("Adjust"),
        )
    }

    @Test
    fun channelConfigParsesTheAssetAndFallsBackToTheApkPalcode() {
        // init must run before the lookups, which read the channel asset.
        ChannelConfig.init(RuntimeEnvironment.getApplication())
        assertEquals("apk", ChannelConfig.resolveChannelForPalcode("APK"))
        assertEquals("apk", ChannelConfig.resolveChannelForPalcode("Google"))
        assertEquals("TALBERA01", ChannelConfig.palcodeOf("unknown"))
        // The Google store maps to googleplay, while Huawei is returned as it is.
        assertEquals("googleplay", ChannelConfig.getAfStore("Google"))
        assertEquals("Huawei", ChannelConfig.getAfStore("Huawei"))
        // The google entry has no palcode of its own, so the URL below uses TALBERA01, the same
        // value an unknown channel gets, and adds the appsflyer_id.
        assertNull(ChannelConfig.getEntry("google")!!.palcode)
        assertEquals(
            "https://www.brand.example/?palcode=TALBERA01&appsflyer_id=af-1",
            ChannelConfig.buildPalcodeUrl("google", "", "af-1"),
        )
    }

    @Test
    fun webPageInfoReadsHostsAndPalcodesAndBuildsTheDebugMessage() {
        // Relative or blank input gives no host.
        assertNull(WebPageInfo.hostOf("relative/path"))
        assertNull(WebPageInfo.hostOf(" "))
        assertEquals("a.example", WebPageInfo.hostOf("https://a.example/x"))
        // A mailto URL or an empty palcode value gives null rather than an empty string.
        assertNull(WebPageInfo.palcodeFromUrl("mailto:x@a.example"))
        assertNull(WebPageInfo.palcodeFromUrl("https://a.example/?palcode="))
        assertEquals("P1", WebPageInfo.palcodeFromUrl("https://a.example/?palcode=P1"))

        // The null first argument is the current host, and the second URL supplies the
        // first-screen palcode P1. The null fourth argument gives the empty current URL and its
        // missing palcode, each shown as placeholder text.
        val message = WebPageInfo.buildDebugMessage(null, "https://a.example/?palcode=P1", "apk", null, "apk")
        assertTrue(message.contains("当前域名: (未知域名)"))
        assertTrue(message.contains("配置 palcode: (无)"))
        assertTrue(message.contains("URL 中 palcode: (无，可能已被跳转去掉)"))
        assertTrue(message.contains("首屏 URL palcode: P1"))
        assertTrue(message.contains("当前 URL:\n(空)"))
    }
}
