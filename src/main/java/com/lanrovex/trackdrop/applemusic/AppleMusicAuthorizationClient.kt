/*
 * Reports SDK availability, builds an authorization intent from a developer token, and turns the
 * returned data into tokens.
 */
package com.lanrovex.trackdrop.applemusic

import android.content.Intent

interface AppleMusicAuthorizationClient {
    val isSdkAvailable: Boolean

    fun authorizationIntent(developerToken: String): Intent?

    fun handleResult(data: Intent?): Result<MusicKitTokens>
}
