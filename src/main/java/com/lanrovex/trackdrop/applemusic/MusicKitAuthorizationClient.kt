/*
 * Runs Apple Music sign-in through the MusicKit SDK. The caller launches the intent built from a
 * developer token, then passes the returned Intent to handleResult, which turns it into
 * MusicKitTokens or a failure; both steps share one AuthenticationManager.
 */
package com.lanrovex.trackdrop.applemusic

import android.content.Context
import android.content.Intent
import com.apple.android.sdk.authentication.AuthenticationFactory
import com.apple.android.sdk.authentication.AuthenticationManager

class MusicKitAuthorizationClient(context: Context) : AppleMusicAuthorizationClient {
    override val isSdkAvailable: Boolean = true
    /**
     * Built from the application context so the manager does not hold on to an Activity.
     */
    private val manager: AuthenticationManager =
        AuthenticationFactory.createAuthenticationManager(context.applicationContext)

    override fun authorizationIntent(developerToken: String): Intent =
        manager.createIntentBuilder(developerToken)
            .setHideStartScreen(true)
            .setStartScreenMessage("Connect Apple Music to TrackDrop")
            .build()

    /**
     * Each check throws inside runCatching, so null data, an error result or a blank token all
     * come back as Result.failure.
     */
    override fun handleResult(data: Intent?): Result<MusicKitTokens> = runCatching {
        val result = manager.handleTokenResult(
            checkNotNull(data) { "Apple Music returned no authorization data." }
        )
        check(!result.isError) { "Apple Music authorization failed: ${result.error}" }
        val musicUserToken = result.musicUserToken
        check(!musicUserToken.isNullOrBlank()) { "Apple Music returned no Music User Token." }
        MusicKitTokens(
            userToken = musicUserToken,
            storefront = result.storefrontId,
            encodedStorefront = result.appleMusicStorefrontId
        )
    }
}
