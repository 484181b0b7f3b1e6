/*
 * Handles WebView download callbacks and image-save requests, and routes each by URL form. http(s)
 * links go to the system DownloadManager; data: URLs and bare Base64 strings are decoded here and
 * written into the public Downloads folder; blob: URLs are refused with a toast. Every route first
 * passes through runWithLegacyStoragePermission, which only asks the permission delegate on API 28
 * and below. Both routes name the file with resolveDownloadFileName. Each operation catches its
 * own failure and reports it as a short toast instead of throwing.
 */
package com.talbera.app

import android.Manifest
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.Locale

/** 文件下载与保存图片到「下载」目录。 */
internal class WebDownloadHandler(
    private val activity: AppCompatActivity,
    private val permissionDelegate: WebPermissionDelegate,
) : DownloadListener {

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long,
    ) {
        // A null or blank URL is dropped silently, with no toast and no log.
        if (url.isNullOrBlank()) return
        Log.i(TAG, "onDownloadStart: $url mime=$mimeType")
        when {
            // Branch order matters here: anything that is neither blob: nor data: is handed to
            // DownloadManager, including schemes other than http(s). That leaves only blob: for
            // the else branch.
            !url.startsWith("blob:", ignoreCase = true) &&
                !url.startsWith("data:", ignoreCase = true) -> {
                runWithLegacyStoragePermission {
                    enqueueHttpDownload(url, userAgent, contentDisposition, mimeType)
                }
            }
            url.startsWith("data:", ignoreCase = true) -> {
                runWithLegacyStoragePermission {
                    saveDataUrlToDownloads(url)
                }
            }
            else -> {
                // A blob: URL can only be read inside the page, so there is nothing the system
                // downloader can fetch. The user sees the image-save-failed message.
                Log.w(TAG, "blob download is not supported by DownloadManager: $url")
                Toast.makeText(activity, R.string.image_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 保存图片：http(s) 链接交给系统 DownloadManager，其余按 dataURL / Base64 写入下载目录。 */
    fun saveImage(data: String) {
        // Posted to the UI thread, so the toasts and any permission request run there, whatever
        // thread calls saveImage.
        activity.runOnUiThread {
            if (data.startsWith("http://", ignoreCase = true) ||
                data.startsWith("https://", ignoreCase = true)
            ) {
                runWithLegacyStoragePermission {
                    enqueueHttpDownload(data, null, null, "image/*")
                }
            } else {
                // Every other input, whether a data: URL or raw Base64 text, goes to the local
                // decoder.
                runWithLegacyStoragePermission { saveDataUrlToDownloads(data) }
            }
        }
    }

    private fun enqueueHttpDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // Everything from naming to enqueue is wrapped. For example, DownloadManager.Request
        // rejects a non-http(s) URI with IllegalArgumentException, and that ends in the
        // download_failed toast.
        runCatching {
            val filename = resolveDownloadFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                // A blank MIME type or user agent is skipped, so the request keeps the system
                // defaults for them.
                mimeType?.takeIf { it.isNotBlank() }?.let { setMimeType(it) }
                userAgent?.takeIf { it.isNotBlank() }?.let { addRequestHeader("User-Agent", it) }
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                setTitle(filename)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned download id is not kept, so the only progress the user sees is the
            // system notification.
            dm.enqueue(request)
            Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
            Log.i(TAG, "enqueued download: $filename <- $url")
        }.onFailure { e ->
            Log.e(TAG, "download failed: $url", e)
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun resolveDownloadFileName(
        url: String,
        contentDisposition: String?,
        mimeType: String?,
    ): String {
        val guessed = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // When guessFileName cannot tell the name of an image, the result is blank, exactly
        // "downloadfile", or ends in ".bin". Those are replaced with a timestamped image name, e.g.
        // image/webp gives "image_<current millis>.webp". Other types keep the guessed name.
        if (mimeType?.startsWith("image/", ignoreCase = true) != true ||
            guessed.isNotBlank() && guessed != "downloadfile" && !guessed.endsWith(".bin")
        ) {
            return guessed
        }
        val ext = extensionForMime(mimeType)
        return "image_${System.currentTimeMillis()}.$ext"
    }

    private fun extensionForMime(mimeType: String?): String = when (mimeType?.lowercase(Locale.ROOT)) {
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        else -> "jpg"
    }

    /** 下载操作前检查存储权限（Android 10+ 无需该权限） */
    private fun runWithLegacyStoragePermission(action: () -> Unit) {
        // When no request is needed, the action runs at once on the calling thread.
        if (hasLegacyDownloadPermission()) {
            action()
            return
        }

        // Otherwise the action waits for the delegate's callback and runs only if permission was
        // granted. On denial it is dropped after a toast.
        permissionDelegate.runWithSaveImagePermission { granted ->
            if (granted) {
                action()
            } else {
                Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun hasLegacyDownloadPermission(): Boolean {
        // The boundary "> P" is the same as the ">= Q" check in saveDataUrlToDownloads. So the
        // direct-file path below Q is only reached once WRITE_EXTERNAL_STORAGE has been checked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return true
        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun saveDataUrlToDownloads(dataUrl: String) {
        runCatching {
            // A null parse result is turned into an exception, so it ends in the same failure
            // toast as a decode or write error.
            val payload = parseImagePayload(dataUrl)
                ?: throw IllegalArgumentException("invalid image payload")
            val (mimeType, bytes) = payload
            // The synthetic URL carries only the MIME type and no path, so for images the
            // timestamp rule in resolveDownloadFileName usually supplies the name.
            val filename = resolveDownloadFileName("data:$mimeType", null, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveBytesToDownloadsMediaStore(bytes, mimeType, filename)
            } else {
                saveBytesToDownloadsLegacy(bytes, mimeType, filename)
            }
            Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_SHORT).show()
            Log.i(TAG, "saved data url to Downloads: $filename bytes=${bytes.size}")
        }.onFailure { e ->
            Log.e(TAG, "save data url failed", e)
            Toast.makeText(activity, R.string.image_save_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the MIME type and the bytes, or null. Input without "data:" is taken as raw Base64
     * and labelled image/jpeg; if that decode fails, the result is null.
     */
    private fun parseImagePayload(dataUrl: String): Pair<String, ByteArray>? {
        if (!dataUrl.startsWith("data:", ignoreCase = true)) {
            val bytes = runCatching { Base64.decode(dataUrl, Base64.DEFAULT) }.getOrNull()
                ?: return null
            return "image/jpeg" to bytes
        }
        val comma = dataUrl.indexOf(',')
        if (comma < 0) return null
        // Index 5 skips "data:". For example, "data:image/png;base64,iVBO" gives meta
        // "image/png;base64", so mime is "image/png" and the Base64 branch is taken.
        val meta = dataUrl.substring(5, comma)
        val isBase64 = meta.contains("base64", ignoreCase = true)
        // "data:,hello" has an empty meta, so the MIME type defaults to image/jpeg.
        val mime = meta.substringBefore(';').ifBlank { "image/jpeg" }
        val body = dataUrl.substring(comma + 1)
        val data = if (isBase64) {
            // A malformed body throws here. The exception is caught by saveDataUrlToDownloads and
            // shown as the save-failed toast.
            Base64.decode(body, Base64.DEFAULT)
        } else {
            // Percent escapes are decoded, and URLDecoder also turns '+' into a space; the text is
            // then stored as UTF-8 bytes.
            URLDecoder.decode(body, Charsets.UTF_8.name()).toByteArray(Charsets.UTF_8)
        }
        return mime to data
    }

    private fun saveBytesToDownloadsMediaStore(bytes: ByteArray, mimeType: String, filename: String) {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, filename)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // IS_PENDING=1 keeps the new entry hidden from other apps until the bytes are
                // written and the flag is cleared below.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
        }
        // A null row from insert becomes an IOException. MediaStore chooses the final display name
        // itself if the name is already taken.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore Downloads insert failed")
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw IOException("MediaStore Downloads openOutputStream failed")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            // Clearing IS_PENDING publishes the finished file to other apps.
            resolver.update(uri, values, null, null)
        }
    }

    private fun saveBytesToDownloadsLegacy(bytes: ByteArray, mimeType: String, filename: String) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The result of mkdirs is ignored; if the folder cannot be made, the write below throws
        // and the caller shows the failure toast.
        dir.mkdirs()
        var target = File(dir, filename)
        // A file of the same name is kept: the new one is numbered, as MediaStore does from Q on.
        var copy = 0
        while (target.exists()) {
            // For example, if "image_123.png" exists, this tries "image_123 (1).png", then
            // "image_123 (2).png", until the name is free.
            target = File(dir, "${filename.substringBeforeLast('.')} (${++copy}).${filename.substringAfterLast('.')}")
        }
        target.outputStream().use { it.write(bytes) }
        // The scan registers the new file with the media index, so gallery and file apps list it.
        // No completion callback is used.
        MediaScannerConnection.scanFile(
            activity,
            arrayOf(target.absolutePath),
            arrayOf(mimeType),
            null,
        )
    }

    companion object {
        private const val TAG = "WebDownloadHandler"
    }
}
