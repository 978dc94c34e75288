package com.lanrovex.trackdrop.podcasts

/**
 * feed is the show's RSS URL, used when the episode service fails; artwork is optional.
 */
data class PodcastShow(
    val id: String,
    val title: String,
    val publisher: String,
    val feed: String?,
    val artwork: String?,
)
