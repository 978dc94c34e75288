/*
 * Declares the control surface of a playback engine. Requests to play songs, collections or
 * stations, queue edits and transport controls go in as calls, and the resulting playback is read
 * back only through the state flow. Audio quality and Atmos settings do nothing by default, so an
 * implementation may ignore them.
 */
package com.lanrovex.trackdrop.playback

import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.MusicAtmosPreference
import com.lanrovex.trackdrop.core.model.MusicAudioQuality
import com.lanrovex.trackdrop.core.model.PlaybackState
import kotlinx.coroutines.flow.StateFlow

/** Shared playback contract for Apple Music-backed queue sources. */
interface AppleMusicPlaybackEngine {
    val state: StateFlow<PlaybackState>

    fun playNow(song: AppleMusicSong)

    fun playSongs(
        songs: List<AppleMusicSong>,
        startIndex: Int = 0,
        shuffle: Boolean = false,
    )

    fun playCollection(
        collection: AppleMusicCollection,
        shuffle: Boolean = false,
    )

    fun playStation(station: AppleMusicCollection)

    fun addUpNext(song: AppleMusicSong)

    fun clearQueue()

    fun togglePlayPause()

    fun pause()

    fun resume()

    fun next()

    fun previous()

    fun cycleRepeat()

    fun toggleShuffle()

    fun setAudioQuality(quality: MusicAudioQuality) = Unit

    fun setAtmosPreference(preference: MusicAtmosPreference) = Unit

    /**
     * Unless overridden, stopping is just pausing.
     */
    fun stop() = pause()

    fun release()
}
