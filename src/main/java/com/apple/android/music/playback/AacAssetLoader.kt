/*
 * Reuses the purchased-item loading path as is; only the source type differs.
 */
package com.apple.android.music.playback

import android.os.Looper
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.player.MediaPlayerContext

/** Loads an uploaded item's asset (source type 2) as AlacAssetLoader loads a purchased one. */
class AacAssetLoader(
    looper: Looper,
    mediaItem: PlayerMediaItem?,
    playerContext: MediaPlayerContext?,
    urlSelector: DataSaverQualitySelector,
    playbackAssetRequester: PlaybackAssetRequestManager,
    statusListener: PlaybackAssetRequestManager,
    errorListener: ErrorListener?,
    stateReportingCallback: StateController?,
    sessionsAllowed: Boolean
) : AlacAssetLoader(looper, mediaItem, playerContext, urlSelector, playbackAssetRequester, statusListener,
    errorListener, stateReportingCallback, sessionsAllowed) {
    /**
     * Read by the inherited createStream, so the local-file lookup and the URL stream both carry 2
     * instead of 1; every constructor argument goes straight to AlacAssetLoader.
     */
    override val sourceType = 2
}
