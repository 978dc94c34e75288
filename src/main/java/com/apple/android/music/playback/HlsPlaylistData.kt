/*
 * Immutable description of one HLS playlist file: its name, download URI, size, and the URI,
 * format and version of its key and pre-fetch key.
 */
package com.apple.android.music.playback

data class HlsPlaylistData(
    val fileName: String,
    val fileDownloadUri: String,
    val fileSize: Long,
    val encryptionKeyUri: String,
    val encryptionKeyFormat: String,
    val encryptionKeyVersion: String,
    val preFetchEncryptionKeyUri: String,
    val preFetchEncryptionKeyFormat: String,
    val preFetchEncryptionKeyVersion: String
)
