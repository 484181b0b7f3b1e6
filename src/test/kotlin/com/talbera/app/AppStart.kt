package com.talbera.app

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The README's start command: starts the app in its host, Robolectric, from the launcher intent
 * as Android does, and prints what the WebView loaded. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val activity = launch().get()
        println("Started ${activity.javaClass.name}; WebView loaded ${awaitLoadedUrl(webViewOf(activity))}")
    }

    companion object {
        fun launch(): ActivityController<Activity> {
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(launcher, intent).setup()
        }

        fun webViewOf(activity: Activity): WebView =
            activity.findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView

        /** The start URL is built off the main thread; waits until it reaches the WebView. */
        fun awaitLoadedUrl(webView: WebView): String {
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(webView).lastLoadedUrl?.let { return it }
                Thread.sleep(10)
            }
            throw AssertionError("the WebView loaded nothing")
        }
    }
}
