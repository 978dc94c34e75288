/*
 * Groups a titled rail of songs and collections; both lists default to empty.
 */
package com.lanrovex.trackdrop.core.model

data class AppleMusicRecommendationRail(
    val id: String,
    val title: String,
    val songs: List<AppleMusicSong> = emptyList(),
    val collections: List<AppleMusicCollection> = emptyList()
)
