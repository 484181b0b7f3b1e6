/*
 * Bridges WebView permission prompts and file-chooser requests to Android runtime permissions and
 * activity-result pickers. The three public hooks each end up in runWithPermissions, which
 * launches the system request only for permissions not yet held and parks the caller's callback in
 * pendingPermissionResult until onPermissionsResult resolves it. A file chooser keeps the
 * WebView's ValueCallback in filePathCallback until deliverFileResult or cancelFileChooser answers
 * and clears it. Because every launcher is registered in a property initializer, the delegate has
 * to be constructed while the activity may still register for results, before it reaches STARTED.
 * Only one pending permission request and one open chooser are tracked at a time.
 */
package com.talbera.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Handles WebView / JS API permission requests:
 * Geolocation, camera, microphone, and file upload (input type="file" / file API).
 */
class WebPermissionDelegate(
    private val activity: ComponentActivity
) {

    /**
     * Holds one request only; starting another runWithPermissions before the result arrives
     * replaces it.
     */
    private var pendingPermissionResult: PendingPermissionResult? = null
    /**
     * Set by onShowFileChooser and cleared by deliverFileResult or cancelFileChooser, so each
     * WebView callback is answered at most once through this field.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * TakePicture reports only a Boolean, so the target URI handed to the camera is kept here for
     * the result callback to return.
     */
    private var cameraCaptureUri: Uri? = null

    /**
     * requireAll selects whether onPermissionsResult needs every permission granted or just one.
     */
    data class PendingPermissionResult(
        val requireAll: Boolean,
        val onResult: (Boolean) -> Unit
    )

    /**
     * Results come back through onPermissionsResult, which pairs them with
     * pendingPermissionResult.
     */
    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        onPermissionsResult(results)
    }

    private val pickVisualMediaLauncher = activity.registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        deliverFileResult(uri?.let { arrayOf(it) })
    }

    /**
     * An empty list means the user backed out; it is passed on as null, which the WebView reads as
     * a cancelled chooser.
     */
    private val pickMultipleVisualMediaLauncher = activity.registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        deliverFileResult(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    private val getMultipleContentLauncher = activity.registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        deliverFileResult(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    private val getContentLauncher = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        deliverFileResult(uri?.let { arrayOf(it) })
    }

    private val takePictureLauncher = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = cameraCaptureUri
        // Cleared before delivery so a later capture cannot pick up this URI.
        cameraCaptureUri = null
        // A failed or cancelled capture, or a missing URI, answers the page with null.
        deliverFileResult(if (success && uri != null) arrayOf(uri) else null)
    }

    /**
     * Answers any open chooser with null so the page is not left waiting, and drops a pending
     * permission callback so a late result is ignored.
     */
    fun onDestroy() {
        cancelFileChooser()
        pendingPermissionResult = null
    }

    fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        val resources = request.resources
        val needed = webResourcesToAndroidPermissions(resources)
        // When nothing maps to an Android permission, the whole request is granted outright.
        if (needed.isEmpty()) {
            request.grant(request.resources)
            return
        }
        // On success every requested resource is granted, including any that had no mapped
        // permission.
        runWithPermissions(needed) { granted ->
            if (granted) request.grant(request.resources) else request.deny()
        }
    }

    fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        if (origin == null || callback == null) return
        // requireAll is false, so either fine or coarse location is enough; the last argument to
        // invoke asks the WebView not to retain the decision.
        runWithPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            false
        ) { granted ->
            callback.invoke(origin, granted, false)
        }
    }

    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A still-open chooser is answered with null first, since the WebView expects each
        // callback to be resolved.
        cancelFileChooser()
        this.filePathCallback = filePathCallback

        // Blank entries are dropped, so an accept list of only "" becomes empty and is treated as
        // any type.
        val acceptTypes = fileChooserParams
            ?.acceptTypes
            ?.filter { it.isNotBlank() }
            .orEmpty()
            .toTypedArray()
        val mimeType = resolveMimeType(acceptTypes)
        val allowMultiple = fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        // A capture request goes straight to the camera, skipping the source dialog whatever the
        // accept types are.
        if (fileChooserParams?.isCaptureEnabled == true) {
            openCameraCapture()
            return true
        }

        if (isImageOrVideoRequest(acceptTypes)) {
            showImageSourceDialog(mimeType, allowMultiple)
        } else {
            openDocumentPicker(mimeType, allowMultiple)
        }
        // Returning true tells the WebView the callback will be invoked later.
        return true
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE on Android 9 and below when saving images.
     */
    fun runWithSaveImagePermission(onResult: (Boolean) -> Unit) {
        val permissions = saveImagePermissions()
        if (permissions.isEmpty()) {
            onResult(true)
            return
        }
        runWithPermissions(permissions, onResult = onResult)
    }

    private fun saveImagePermissions(): Array<String> {
        // Only API 28 and below need the legacy write permission; newer versions skip the request.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            emptyArray()
        }
    }

    private fun webResourcesToAndroidPermissions(resources: Array<String>): Array<String> {
        // A set removes duplicates, so two video resources still yield a single CAMERA entry.
        val permissions = mutableSetOf<String>()
        for (resource in resources) {
            when {
                // The first matching branch wins: a string containing both VIDEO and AUDIO adds
                // only CAMERA.
                resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                    resource.contains("VIDEO", ignoreCase = true) ->
                    permissions.add(Manifest.permission.CAMERA)
                resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    resource.contains("AUDIO", ignoreCase = true) ->
                    permissions.add(Manifest.permission.RECORD_AUDIO)
            }
        }
        return permissions.toTypedArray()
    }

    private fun isImageOrVideoRequest(acceptTypes: Array<String>): Boolean {
        // With no accept types the request counts as media, so the camera/gallery dialog is shown.
        if (acceptTypes.isEmpty()) return true
        return acceptTypes.any { type ->
            type.contains("image", ignoreCase = true) ||
                type.contains("video", ignoreCase = true) ||
                mimeTypeFromExtension(type).substringBefore('/') in setOf("image", "video")
        }
    }

    private fun resolveMimeType(acceptTypes: Array<String>): String {
        val first = acceptTypes.firstOrNull()?.trim().orEmpty()
        if (first.isEmpty() || first == "*/*") return "*/*"
        if (first.indexOf('/') >= 0) return first
        if (first.startsWith(".")) return mimeTypeFromExtension(first)
        return "*/*"
    }

    private fun mimeTypeFromExtension(ext: String): String = when (ext.lowercase()) {
        ".png" -> "image/png"
        ".jpg", ".jpeg" -> "image/jpeg"
        ".gif" -> "image/gif"
        ".webp" -> "image/webp"
        ".mp4" -> "video/mp4"
        ".pdf" -> "application/pdf"
        else -> "*/*"
    }

    private fun showImageSourceDialog(mimeType: String, allowMultiple: Boolean) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.choose_image_source)
            .setItems(
                arrayOf(
                    activity.getString(R.string.take_photo),
                    activity.getString(R.string.choose_from_gallery)
                )
            ) { dialog, which ->
                when (which) {
                    // which is the index into the items above: 0 is the photo entry and 1 the
                    // gallery entry.
                    0 -> openCameraCapture()
                    1 -> openGalleryPicker(mimeType, allowMultiple)
                }
                dialog.dismiss()
            }
            .setOnCancelListener { cancelFileChooser() }
            .show()
    }

    private fun openCameraCapture() {
        // A denied permission or a URI that cannot be built answers the chooser with null instead
        // of leaving it open.
        runWithPermissions(arrayOf(Manifest.permission.CAMERA)) { granted ->
            if (!granted) {
                cancelFileChooser()
                return@runWithPermissions
            }
            val uri = createCameraImageUri()
            if (uri == null) {
                cancelFileChooser()
                return@runWithPermissions
            }
            cameraCaptureUri = uri
            takePictureLauncher.launch(uri)
        }
    }

    private fun openGalleryPicker(mimeType: String, allowMultiple: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            (mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType == "*/*")
        ) {
            val request = buildPickMediaRequest(mimeType)
            if (allowMultiple) {
                pickMultipleVisualMediaLauncher.launch(request)
            } else {
                pickVisualMediaLauncher.launch(request)
            }
            return
        }

        // Older versions need READ_EXTERNAL_STORAGE before GetContent; if it is denied the chooser
        // is cancelled.
        val readPermissions = galleryReadPermissions()
        if (readPermissions.isEmpty()) {
            launchContentPicker(mimeType, allowMultiple)
            return
        }

        runWithPermissions(readPermissions) { granted ->
            if (granted) {
                launchContentPicker(mimeType, allowMultiple)
            } else {
                cancelFileChooser()
            }
        }
    }

    private fun openDocumentPicker(mimeType: String, allowMultiple: Boolean) {
        val readPermissions = galleryReadPermissions()
        if (readPermissions.isEmpty()) {
            launchContentPicker(mimeType, allowMultiple)
            return
        }

        runWithPermissions(readPermissions) { granted ->
            if (granted) {
                launchContentPicker(mimeType, allowMultiple)
            } else {
                cancelFileChooser()
            }
        }
    }

    private fun galleryReadPermissions(): Array<String> {
        // From API 33 no read permission is requested before launching the content picker.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            emptyArray()
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun buildPickMediaRequest(mimeType: String): PickVisualMediaRequest {
        val mediaType = when {
            mimeType.startsWith("video/") -> ActivityResultContracts.PickVisualMedia.VideoOnly
            mimeType.startsWith("image/") -> ActivityResultContracts.PickVisualMedia.ImageOnly
            else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
        }
        return PickVisualMediaRequest(mediaType)
    }

    private fun launchContentPicker(mimeType: String, allowMultiple: Boolean) {
        if (allowMultiple) {
            getMultipleContentLauncher.launch(mimeType)
        } else {
            getContentLauncher.launch(mimeType)
        }
    }

    private fun createCameraImageUri(): Uri? = runCatching {
        // Captures go to a camera folder under the cache directory, with a millisecond timestamp
        // in the name to keep it unique.
        val imagesDir = File(activity.cacheDir, "camera").apply { mkdirs() }
        val imageFile = File(imagesDir, "capture_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws if no provider with this authority covers the path; runCatching
        // turns that into null, which openCameraCapture treats as a cancel.
        FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            imageFile
        )
    }.getOrNull()

    private fun deliverFileResult(uris: Array<Uri>?) {
        filePathCallback?.onReceiveValue(uris)
        // Clearing the field makes later or duplicate results no-ops.
        filePathCallback = null
    }

    private fun cancelFileChooser() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        cameraCaptureUri = null
    }

    private fun runWithPermissions(
        permissions: Array<String>,
        requireAll: Boolean = true,
        onResult: (Boolean) -> Unit
    ) {
        // Duplicates are removed and held permissions filtered out; if nothing remains, onResult
        // runs synchronously and no system dialog appears.
        val toRequest = permissions.distinct().filter { permission ->
            ContextCompat.checkSelfPermission(
                activity,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        }
        if (toRequest.isEmpty()) {
            onResult(true)
            return
        }
        pendingPermissionResult = PendingPermissionResult(requireAll, onResult)
        permissionLauncher.launch(toRequest.toTypedArray())
    }

    private fun onPermissionsResult(results: Map<String, Boolean>) {
        val pending = pendingPermissionResult
        pendingPermissionResult = null
        // Null when onDestroy cleared the request, so the result is discarded.
        if (pending == null) return

        // An empty result map, as from an interrupted request, counts as denial in both modes;
        // with requireAll false, {FINE=false, COARSE=true} gives true.
        val granted = if (pending.requireAll) {
            results.isNotEmpty() && results.values.all { it }
        } else {
            results.values.any { it }
        }

        // The toast appears only when the system actually returned answers and they fell short.
        if (!granted && results.isNotEmpty()) {
            Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show()
        }
        pending.onResult(granted)
    }
}
