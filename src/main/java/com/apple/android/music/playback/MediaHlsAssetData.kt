/*
 * Holds what is needed to play an HLS asset again: store and item ids, the manifest location and
 * the key server settings. PlaybackAssetMediaPeriod writes it as JSON to asset.nfo. isComplete
 * requires the manifest, both key URLs and both ids to be non-empty. adamIdAsLong yields 0 for a
 * non-numeric id, and toString leaves out the key fields.
 */
package com.apple.android.music.playback

data class MediaHlsAssetData(
        val playbackStoreId: String,
        val adamId: String,
        val endpointType: Int,
        @JvmField val manifest: String,
        @JvmField val keyServerProtocolType: String,
        @JvmField val keyServerUrl: String,
        @JvmField val keyCertUrl: String
) {

    /**
     * Every field is empty and endpointType is 0; EMPTY is built this way, so isComplete is false
     * for it.
     */
    constructor() : this("", "", 0, "", "", "", "")

    val adamIdAsLong: Long
        get() = adamId.toLongOrNull() ?: 0L

    val isComplete: Boolean
        get() = manifest.isNotEmpty()
                && keyServerUrl.isNotEmpty()
                && keyCertUrl.isNotEmpty()
                && playbackStoreId.isNotEmpty()
                && adamId.isNotEmpty()

    override fun toString(): String {
        return "MediaHlsAssetData(playbackStoreId=" + playbackStoreId +
                ", adamId=" + adamId +
                ", endpointType=" + endpointType +
                ", manifest=" + manifest +
                ")"
    }

    companion object {
        val FACTORY = HlsAssetDeserializer()
        val EMPTY = MediaHlsAssetData()
    }
}
