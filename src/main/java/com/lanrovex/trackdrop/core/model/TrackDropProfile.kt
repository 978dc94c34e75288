package com.lanrovex.trackdrop.core.model

/**
 * The signed-in TrackDrop user; any field may be missing from the server's answer.
 */
data class TrackDropProfile(
    val userId: String?,
    val appleUserId: String?,
    val displayName: String?,
    val avatarUrl: String?,
)
