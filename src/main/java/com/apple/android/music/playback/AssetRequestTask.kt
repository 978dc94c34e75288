package com.apple.android.music.playback

import com.apple.android.music.playback.player.MediaPlayerContext

/**
 * Run on the request manager's control thread: resolves the HLS key configuration (key server and
 * certificate URLs) ahead of the next HLS asset. Unless local-only (the store configuration and the
 * keys on disk suffice), it runs only with a network.
 */
class AssetRequestTask(
    private val playerContext: MediaPlayerContext,
    stateListener: StateController,
    private val localOnly: Boolean
) : Runnable {
    override fun run() {
        if (localOnly || playerContext.hasInternetAccess()) {
            CachedConfigHolder.resolveConfig(playerContext.getContext())
        }
    }
}
