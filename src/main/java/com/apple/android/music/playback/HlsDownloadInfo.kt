/*
 * Holds where a downloaded HLS asset and its playlist sit on disk, as read from download.nfo, and
 * resolves both to Files under downloadLocation.
 */
package com.apple.android.music.playback

import java.io.File

data class HlsDownloadInfo(
        private val downloadLocation: String = "",
        private val masterManifest: String = "", //Not used
        private val playlistManifest: String = "",
        private val assetFilename: String = "",
        private val variantIndex: Int = 0,      //Not used
        private val assetSize: Long = -1) {

    fun getAssetFile(): File {
        return File(downloadLocation, assetFilename)
    }

    fun getPlaylistFile(): File {
        return File(downloadLocation, playlistManifest)
    }

    fun getDownloadLocation(): String {
        return downloadLocation
    }

    fun getPlaylistManifest(): String {
        return playlistManifest
    }

    fun getAssetFilename(): String {
        return assetFilename
    }

    /**
     * Every default counts as missing, so a record built from an absent or unreadable file is
     * never valid.
     */
    fun isValid(): Boolean {
        return downloadLocation.isNotEmpty() &&
                assetFilename.isNotEmpty() &&
                playlistManifest.isNotEmpty() &&
                assetSize != -1L
    }
}
