package com.lanrovex.trackdrop.core.model

/**
 * What the Apple Music engine reports. The requested fields hold the labels the engine asked for;
 * deliveredAudioQuality is the format the player reports.
 */
data class PlaybackState(
    val configured: Boolean = false,
    val current: AppleMusicSong? = null,
    val queue: List<AppleMusicSong> = emptyList(),
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffle: Boolean = false,
    val repeat: RepeatMode = RepeatMode.OFF,
    val message: String? = null,
    val requestedAudioQuality: String? = null,
    val requestedAtmos: String? = null,
    val requestedPlaybackFormat: String? = null,
    val deliveredAudioQuality: String? = null,
)
