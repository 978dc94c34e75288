/*
 * Pairs a loaded song list with a flag telling whether it came from cache.
 */
package com.lanrovex.trackdrop.applemusic

import com.lanrovex.trackdrop.core.model.AppleMusicSong

data class CatalogSongLoad(
    val songs: List<AppleMusicSong>,
    val fromCache: Boolean
)
