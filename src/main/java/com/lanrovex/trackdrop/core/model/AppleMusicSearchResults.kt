/*
 * Bundles search hits by type, with every list empty by default.
 */
package com.lanrovex.trackdrop.core.model

data class AppleMusicSearchResults(
    val songs: List<AppleMusicSong> = emptyList(),
    val albums: List<AppleMusicCollection> = emptyList(),
    val playlists: List<AppleMusicCollection> = emptyList(),
    val artists: List<AppleMusicCollection> = emptyList()
) {
    /**
     * True only when all four lists are empty.
     */
    val isEmpty: Boolean
        get() = songs.isEmpty() && albums.isEmpty() && playlists.isEmpty() && artists.isEmpty()
}
