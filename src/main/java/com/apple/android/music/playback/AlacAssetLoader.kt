/*
 * createStream tries a local stream first and falls back to the item's asset URL, failing when
 * there is none; subclasses change only sourceType.
 */
package com.apple.android.music.playback

import android.os.Looper
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.player.MediaPlayerContext

/**
 * Loads a purchased item's asset (source type 1): its downloaded file, else the asset URL the item carries.
 * AacAssetLoader does the same for uploaded items.
 */
open class AlacAssetLoader(
    looper: Looper,
    mediaItem: PlayerMediaItem?,
    playerContext: MediaPlayerContext?,
    urlSelector: DataSaverQualitySelector,
    playbackAssetRequester: PlaybackAssetRequestManager,
    statusListener: PlaybackAssetRequestManager,
    errorListener: ErrorListener?,
    stateReportingCallback: StateController?,
    sessionsAllowed: Boolean
) : PlaybackLoadHandler(looper, mediaItem, playerContext, urlSelector, playbackAssetRequester, statusListener,
    errorListener, stateReportingCallback, sessionsAllowed) {
    protected open val sourceType = 1

    override fun createStream(): StreamInfo {
        // A found local stream is returned even when a URL exists.
        buildLocalStream(mediaItem, sourceType, 1)?.let { return it }
        val url = mediaItem.assetUrl
        // Null and empty URLs both fail here, naming playbackStoreId rather than primaryStoreId.
        if (url.isNullOrEmpty()) throw AssetNotFoundException("No asset for " + mediaItem.playbackStoreId)
        val id = mediaItem.primaryStoreId
        // primaryStoreId fills both ids and the flavor is fixed at HQ; the URL is set afterward
        // since the constructor takes none.
        return StreamInfo(id, id, "HQ", sourceType, 1, 1).also { it.url = url }
    }
}
