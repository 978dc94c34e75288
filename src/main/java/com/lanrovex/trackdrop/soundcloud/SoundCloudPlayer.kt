/*
 * Adapts SoundCloud tracks to the shared foreground stream player, created under the "soundcloud"
 * tag with the caller's beforePlay hook.
 */
package com.lanrovex.trackdrop.soundcloud

import android.content.Context
import com.lanrovex.trackdrop.playback.ForegroundStreamPlayer
import com.lanrovex.trackdrop.playback.StreamItem

class SoundCloudPlayer(
    context: Context,
    beforePlay: () -> Unit,
) : ForegroundStreamPlayer(context, "soundcloud", beforePlay) {
    /** Plays track from stream, the URL SoundCloudRepository.stream resolved for it. */
    fun play(track: SoundCloudTrack, stream: String) {
        // Only wraps the already resolved stream URL with the track's fields; no request is made
        // here.
        play(StreamItem(track.id, track.title, track.artist, stream, track.artworkUrl))
    }
}
