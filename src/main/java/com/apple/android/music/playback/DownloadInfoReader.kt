/*
 * Loads the HLS download record from download.nfo in the given directory, falling back to an empty
 * HlsDownloadInfo, which fails isValid, when the file is absent or cannot be parsed.
 */
package com.apple.android.music.playback

import com.google.gson.Gson
import java.io.File

object DownloadInfoReader {
    fun deserializeDownloadInfo(downloadDir: File): HlsDownloadInfo {
        val downloadInfoFile = File(downloadDir, "download.nfo")
        if (!downloadInfoFile.exists()) {
            return HlsDownloadInfo()
        }
        return try {
            // A JSON body of null makes the !! throw, and the catch turns that into the empty
            // record too.
            Gson().fromJson(downloadInfoFile.readText(), HlsDownloadInfo::class.java)!!
        } catch (e: Exception) {
            val debugMessage = "deserializing() downloadInfo is illegal downloadInfoFile = ${runCatching { downloadInfoFile.readText() }.getOrNull()}, exception = $e"
            HlsDownloadInfo()
        }
    }
}
