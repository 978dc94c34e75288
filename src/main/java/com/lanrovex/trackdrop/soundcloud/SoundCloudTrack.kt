package com.lanrovex.trackdrop.soundcloud

/**
 * A public SoundCloud mix; playable is false when the service offers no stream for it.
 */
data class SoundCloudTrack(
    val id: String,
    val title: String,
    val artist: String,
    val artworkUrl: String?,
    val playable: Boolean,
)
