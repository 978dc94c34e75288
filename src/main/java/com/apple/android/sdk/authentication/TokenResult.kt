package com.apple.android.sdk.authentication

/**
 * What the sign-in handed back: a music user token and storefront, or an error.
 */
class TokenResult(
    val musicUserToken: String?,
    val storefrontId: String?,
    val appleMusicStorefrontId: String?,
    error: String?,
) {
    val isError: Boolean = error != null || musicUserToken.isNullOrEmpty()
    val error: String? = error ?: if (isError) "No music user token" else null

    companion object {
        const val EXTRA_MUSIC_USER_TOKEN = "music_user_token"
        const val EXTRA_STOREFRONT_ID = "storefront_id"
        const val EXTRA_APPLE_MUSIC_STOREFRONT_ID = "apple_music_storefront_id"
        const val EXTRA_ERROR = "error"
    }
}
