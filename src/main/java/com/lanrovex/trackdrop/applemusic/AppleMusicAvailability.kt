/*
 * Snapshot of SDK, developer-token and user-authorization readiness, with a status message.
 */
package com.lanrovex.trackdrop.applemusic

data class AppleMusicAvailability(
    val sdkCompiled: Boolean,
    val developerTokenReady: Boolean,
    val userAuthorized: Boolean,
    val message: String,
)
