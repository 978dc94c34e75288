/*
 * Holds one immutable snapshot of the search screen: the query, its results, the opened collection
 * with its songs and loading and cache flags, and an optional message. The defaults describe an
 * empty, idle screen.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicSearchResults
import com.lanrovex.trackdrop.core.model.AppleMusicSong

data class SearchUiState(
    val query: String = "",
    val loading: Boolean = false,
    val results: AppleMusicSearchResults = AppleMusicSearchResults(),
    val selectedCollection: AppleMusicCollection? = null,
    val collectionSongs: List<AppleMusicSong> = emptyList(),
    val collectionLoading: Boolean = false,
    val collectionFromCache: Boolean = false,
    val message: String? = null
)
