/*
 * Engine that never plays anything: its state carries a reason message, play requests write that
 * message back, and transport controls do nothing. This engine only ever sets the queue to empty
 * and never adds to it.
 */
package com.lanrovex.trackdrop.playback

import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.PlaybackState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConfigurationRequiredPlaybackEngine(
    private val reason: String = "Connect Apple Music to enable subscription playback.",
) : AppleMusicPlaybackEngine {
    /**
     * The reason is visible from the first state emission, before any call is made.
     */
    private val mutableState = MutableStateFlow(PlaybackState(message = reason))
    override val state: StateFlow<PlaybackState> = mutableState.asStateFlow()

    override fun playNow(song: AppleMusicSong) {
        // current is cleared rather than set to the requested song.
        mutableState.value = mutableState.value.copy(current = null, message = reason)
    }
    override fun playSongs(songs: List<AppleMusicSong>, startIndex: Int, shuffle: Boolean) {
        // An empty list or an out-of-range startIndex (for example 3 with two songs) does nothing,
        // so the message is not rewritten.
        songs.getOrNull(startIndex)?.let(::playNow)
    }
    /**
     * Collections and stations are not opened, so only the message is restored.
     */
    override fun playCollection(collection: AppleMusicCollection, shuffle: Boolean) {
        mutableState.value = mutableState.value.copy(message = reason)
    }
    override fun playStation(station: AppleMusicCollection) {
        mutableState.value = mutableState.value.copy(message = reason)
    }
    override fun addUpNext(song: AppleMusicSong) {
        // The song is never queued, and queue stays empty.
        mutableState.value = mutableState.value.copy(queue = emptyList(), message = reason)
    }
    /**
     * This leaves the message as it is.
     */
    override fun clearQueue() { mutableState.value = mutableState.value.copy(queue = emptyList()) }
    /**
     * Since nothing ever plays, every transport control and release leaves the state unchanged.
     */
    override fun togglePlayPause() = Unit
    override fun pause() = Unit
    override fun resume() = Unit
    override fun next() = Unit
    override fun previous() = Unit
    override fun cycleRepeat() = Unit
    override fun toggleShuffle() = Unit
    override fun release() = Unit
}
