/*
 * Implements the authorization client without the SDK: it reports the SDK as unavailable and
 * supplies no intent.
 */
package com.lanrovex.trackdrop.applemusic

import android.content.Intent

class ConfigurationRequiredAuthorizationClient : AppleMusicAuthorizationClient {
    override val isSdkAvailable: Boolean = false

    override fun authorizationIntent(developerToken: String): Intent? = null

    /**
     * Fails whatever data arrives, so callers get the setup message through Result.
     */
    override fun handleResult(data: Intent?): Result<MusicKitTokens> =
        Result.failure(IllegalStateException("Apple's MusicKit Android SDK must be downloaded and added to app/libs."))
}
