package com.apple.android.sdk.authentication

import android.content.Context
import android.content.Intent

/**
 * Builds the intent that asks the user to sign in and reads the tokens its result carries.
 */
class AuthenticationManager internal constructor(private val context: Context) {
    fun createIntentBuilder(developerToken: String): AuthIntentBuilder = AuthIntentBuilder(context, developerToken)

    fun handleTokenResult(data: Intent): TokenResult = TokenResult(
        musicUserToken = data.getStringExtra(TokenResult.EXTRA_MUSIC_USER_TOKEN),
        storefrontId = data.getStringExtra(TokenResult.EXTRA_STOREFRONT_ID),
        appleMusicStorefrontId = data.getStringExtra(TokenResult.EXTRA_APPLE_MUSIC_STOREFRONT_ID),
        error = data.getStringExtra(TokenResult.EXTRA_ERROR),
    )
}
