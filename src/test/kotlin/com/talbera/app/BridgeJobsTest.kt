/*
 * Drives the JavaScript bridge, the download listener and the chrome client of a
 * ConfirmWebViewActivity opened on a confirm URL. Each test pulls the two registered interfaces,
 * or the installed clients, out of the WebView's Robolectric shadow, and calls them the way page
 * script would. Results are read back through shadows: started intents, the latest toast,
 * DownloadManager requests, MediaStore inserts, requested permissions and values handed to
 * callbacks.
 */
package com.talbera.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.VibratorManager
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Jobs of the page's bridge, downloads, permissions and file choosing, on a real activity's WebView. */
@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {
    /**
     * These fields are recreated by start() before every test, so no state carries over between
     * tests.
     */
    private lateinit var activity: ConfirmWebViewActivity
    private lateinit var webView: WebView
    private lateinit var bridge: TalbeRaJsBridge
    private lateinit var legacy: TalbeRaLegacyJsBridge

    @Before
    fun start() {
        val intent = ConfirmWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), "https://www.app-host.example/pay/confirm")
        activity = Robolectric.buildActivity(ConfirmWebViewActivity::class.java, intent).setup().get()
        webView = AppStart.webViewOf(activity)
        // The interfaces are looked up by string, so these names must match the ones setup()
        // registers.
        bridge = shadowOf(webView).getJavascriptInterface("BingoPlusShell") as TalbeRaJsBridge
        legacy = shadowOf(webView).getJavascriptInterface("android") as TalbeRaLegacyJsBridge
    }

    /**
     * Each call removes one intent from Robolectric's queue, so a null result means nothing
     * further was started.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun downloads() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    /**
     * Only inserts into the Downloads collection count, which keeps other content-provider writes
     * out of the saved-image checks.
     */
    private fun savedEntries() = shadowOf(activity.contentResolver).insertStatements
        .filter { it.uri == MediaStore.Downloads.EXTERNAL_CONTENT_URI }.map { it.contentValues }

    @Test
    fun shareOpensSendChooserAndIgnoresEmptyContent() {
        // The content is trimmed, here from " Hi " to "Hi", and the link follows it after a
        // newline; the title becomes the subject.
        bridge.share("Title", " Hi ", "https://u.example/x")
        val send = chosen(nextStarted())
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Hi\nhttps://u.example/x", send.getStringExtra(Intent.EXTRA_TEXT))
        bridge.shareJson("""{"content":"c","link":"l"}""")
        assertEquals("c\nl", chosen(nextStarted()).getStringExtra(Intent.EXTRA_TEXT))
        legacy.share("legacy")
        assertEquals("legacy", chosen(nextStarted()).getStringExtra(Intent.EXTRA_TEXT))

        // A title alone, with blank content and the literal "undefined" as the link, shares
        // nothing, and neither does unparsable JSON.
        bridge.share("Only a title", " ", "undefined")
        bridge.shareJson("not json")
        assertNull(nextStarted())
    }

    @Test
    fun copyPutsTextOnTheClipboardAndIgnoresBlankText() {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Blank text and the literal "null" both count as nothing to copy, so the clipboard stays
        // empty.
        bridge.copyText("  ")
        legacy.copy("null")
        assertFalse(clipboard.hasPrimaryClip())
        legacy.copyText("code-9")
        assertEquals("code-9", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", toast())
    }

    @Test
    fun toastShowsAndVibrationIsClamped() {
        // The literal "undefined" is dropped rather than shown as a toast.
        bridge.toast("undefined")
        assertEquals(0, ShadowToast.shownToastCount())
        legacy.toast("hello")
        assertEquals("hello", toast())
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java).defaultVibrator)
        // The duration is clamped to the range 1 to 5000 ms: 99 999 becomes 5000 and 0 becomes 1.
        bridge.vibrate(99_999)
        assertEquals(5000, vibrator.milliseconds)
        legacy.vibrate(0)
        assertEquals(1, vibrator.milliseconds)
    }

    @Test
    fun openLinksAndAppsOrSayTheyCannotBeOpened() {
        // A link on the app's own host stays in this WebView, with the package and appSource query
        // appended, instead of being opened outside.
        bridge.openExternal("https://www.app-host.example/promo")
        assertEquals(
            "https://www.app-host.example/promo?package=com.example.lite&appSource=com.example.search",
            shadowOf(webView).lastLoadedUrl,
        )
        bridge.launchApp("whatsapp://send?text=hi")
        assertEquals("whatsapp://send?text=hi", chosen(nextStarted()).dataString)
        legacy.openBrowser("https://news.example/a")
        assertEquals("https://news.example/a", chosen(nextStarted()).dataString)
        // With no package given, the store link points at this app's own package, and it is
        // started without a chooser.
        bridge.openAppStore(null)
        assertEquals("market://details?id=com.talbera.app", nextStarted()!!.dataString)
        // This event scheme is only logged with its configured token, and no activity is started
        // for it.
        bridge.openExternal("adjusth5event://deposit?amount=5&currency=PHP")
        assertTrue(logs("Adjust").contains("trackEvent token=1cfngs"))
        assertNull(nextStarted())

        // From here Robolectric refuses intents that no activity resolves, so the bridge must show
        // its failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        bridge.openExternal("tg://resolve?domain=talbera")
        assertEquals("Unable to open the app", toast())
    }

    @Test
    fun saveImageDownloadsUrlsAndSavesDataUrlsToDownloads() {
        // A remote image URL goes to DownloadManager, while data URLs and bare base64 are written
        // to MediaStore Downloads below.
        bridge.saveImage("https://img.example/cat.png")
        assertEquals(1, downloads().requestCount)
        assertEquals("Download started", toast())

        legacy.saveImage("data:image/png;base64,iVBORw0KGgo=")
        assertEquals("Image saved to Downloads", toast())
        // Bare base64 without a data: prefix is saved as image/jpeg, as the second entry's MIME
        // type shows.
        bridge.saveImage("aGVsbG8=")
        val entries = savedEntries()
        assertEquals(listOf("image/png", "image/jpeg"), entries.map { it.getAsString(MediaStore.Downloads.MIME_TYPE) })
        assertTrue(entries[0].getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith(".png"))

        // A payload that fails to decode gives the failure toast and adds no row, so the count
        // stays at 2.
        bridge.saveImage("data:image/png;base64,A")
        assertEquals("Could not save the image", toast())
        assertEquals(2, savedEntries().size)

        // Before Android 10 the bytes go straight to the Downloads folder, and a second image keeps the first.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // On API 28 the file is written to the public folder, which needs the storage permission
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        bridge.saveImage("data:image/png;base64,iVBORw0KGgo=")
        bridge.saveImage("data:image/png;base64,iVBORw0KGgoA")
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Two files of different lengths must remain, so the second save did not overwrite the
        // first.
        assertEquals(listOf(8L, 9L), folder.listFiles()!!.map { it.length() }.sorted())
    }

    @Test
    fun downloadsGoToDownloadManagerOrDownloadsAndBlobFails() {
        // This listener is the WebDownloadHandler that setup() installed on the WebView.
        val listener = shadowOf(webView).downloadListener
        // The filename from Content-Disposition becomes the request's title.
        listener.onDownloadStart("https://files.example/report.pdf", "UA", "attachment; filename=report.pdf", "application/pdf", 10)
        val request = shadowOf(downloads().getRequest(0))
        assertEquals(Uri.parse("https://files.example/report.pdf"), request.uri)
        assertEquals("report.pdf", request.title)
        assertEquals("Download started", toast())

        // A data: URL bypasses DownloadManager and is stored through MediaStore with its own MIME
        // type.
        listener.onDownloadStart("data:text/plain,hello%20world", null, null, "text/plain", 11)
        assertEquals("text/plain", savedEntries().single().getAsString(MediaStore.Downloads.MIME_TYPE))

        // A blob: URL fails with the image error, and no second DownloadManager request is made.
        listener.onDownloadStart("blob:https://www.app-host.example/1", null, null, "image/png", 3)
        assertEquals("Could not save the image", toast())
        assertEquals(1, downloads().requestCount)
    }

    @Test
    fun pagePermissionsAreAskedAndTheAnswerHandedBack() {
        val chrome = shadowOf(webView).webChromeClient
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var located: Boolean? = null
        // Location is granted in advance, so the callback is answered at once without a runtime
        // request.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://www.app-host.example", GeolocationPermissions.Callback { _, allow, _ -> located = allow })
        assertEquals(true, located)

        var answer: String? = null
        // The fake request only records whether grant or deny was called.
        val cameraRequest = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://www.app-host.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) { answer = "granted" }
            override fun deny() { answer = "denied" }
        }
        chrome.onPermissionRequest(cameraRequest)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // The page's request stays unanswered until the runtime permission result comes back.
        assertNull(answer)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("denied", answer)
        assertEquals("Permission denied", toast())

        // Once CAMERA is already granted, the same request is granted immediately without asking
        // again.
        app.grantPermissions(Manifest.permission.CAMERA)
        chrome.onPermissionRequest(cameraRequest)
        assertEquals("granted", answer)
    }

    /**
     * The returned list collects every value passed to the callback, so a test can assert that
     * exactly one result was delivered; the chooser must also report that it handled the request.
     */
    private fun chooseFiles(vararg accept: String, capture: Boolean = false): MutableList<Array<Uri>?> {
        val results = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { results += it }, params))
        return results
    }

    @Test
    fun fileUploadUsesCameraGalleryOrDocumentsAndHandsTheResultBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // With capture on and the camera permission granted, the camera is launched directly,
        // writing to a FileProvider URI under the camera path.
        val captured = chooseFiles("image/*", capture = true)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.talbera.app.fileprovider/camera/", photo.toString().substringBeforeLast('/') + "/")
        // RESULT_OK with no data intent still delivers the prepared output URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), captured.single()!!.toList())

        // Images without capture open a choice dialog; cancelling it must deliver a single null.
        val cancelled = chooseFiles("image/*")
        ShadowDialog.getLatestDialog().cancel()
        // Dialog.cancel() posts its message to the main looper, so idling lets the cancel listener
        // run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Array<Uri>?>(null), cancelled)

        // A non-image accept type goes straight to a GET_CONTENT picker with that type.
        val document = chooseFiles("application/pdf")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("application/pdf", picker.type)
        val file = Uri.parse("content://docs.example/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), document.single()!!.toList())

        chooseFiles(".docx")
        assertEquals("*/*", shadowOf(activity).nextStartedActivityForResult.intent.type)
    }
}
