/*
 * Describes one album, playlist, artist or station; isLive and isLibrary default to false.
 */
package com.lanrovex.trackdrop.core.model

data class AppleMusicCollection(
    val id: String,
    val kind: AppleMusicCollectionKind,
    val title: String,
    val subtitle: String,
    val artworkUrl: String?,
    val isLive: Boolean = false,
    val isLibrary: Boolean = false
)
