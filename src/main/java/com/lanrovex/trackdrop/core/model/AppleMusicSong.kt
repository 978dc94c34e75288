package com.lanrovex.trackdrop.core.model

/**
 * One Apple Music song. Library ids start with "i.", so isLibrary follows the id unless set, and a
 * song read back from the cache keeps it.
 */
data class AppleMusicSong(
    val id: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val artworkUrl: String? = null,
    val durationMs: Int? = null,
    val isrc: String? = null,
    val isLibrary: Boolean = id.startsWith("i."),
    val previewOnly: Boolean = false,
)
