/*
 * Immutable record of a podcast episode's identity, titles, audio and optional artwork.
 */
package com.lanrovex.trackdrop.podcasts

data class PodcastEpisode(
    val id: String,
    val title: String,
    val showTitle: String,
    val audio: String,
    val artwork: String?,
)
