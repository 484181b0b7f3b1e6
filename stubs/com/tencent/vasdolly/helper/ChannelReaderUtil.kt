// Small working replacement for VasDolly's channel reader (com.tencent.vasdolly:helper, not served
// here): the channel is the comment of the installed APK's ZIP file, null when there is none.
package com.tencent.vasdolly.helper

import android.content.Context
import java.util.zip.ZipFile

object ChannelReaderUtil {

    @JvmStatic
    fun getChannel(context: Context): String? = runCatching {
        ZipFile(context.applicationInfo.sourceDir).use { it.comment }
    }.getOrNull()
}
