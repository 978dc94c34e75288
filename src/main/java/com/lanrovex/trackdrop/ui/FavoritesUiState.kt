/*
 * Immutable favorites screen state whose defaults describe the first load: loading, empty song and
 * playlist lists, nothing from cache, no message.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.TrackDropPlaylist

data class FavoritesUiState(
  val loading: Boolean = true,
  val songs: List<AppleMusicSong> = emptyList(),
  val playlists: List<TrackDropPlaylist> = emptyList(),
  val fromCache: Boolean = false,
  val pendingPlaylistSong: AppleMusicSong? = null,
  val message: String? = null,
)
