package com.apple.android.music.playback

import android.content.Context
import com.apple.android.music.playback.player.MediaPlayerContext

/** Keeps the position to resume each queue item at, by item id, in the player's preferences. */
object PlaybackPositionStore {
    private const val FILE = "com.apple.android.music.playback.positions"

    @JvmStatic
    fun savePosition(playerContext: MediaPlayerContext, itemId: Long, positionMs: Long) {
        playerContext.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putLong(itemId.toString(), positionMs).apply()
    }

    /** -1 when no position was saved for the item. */
    @JvmStatic
    fun loadPosition(playerContext: MediaPlayerContext, itemId: Long): Long =
        playerContext.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(itemId.toString(), -1L)
}
