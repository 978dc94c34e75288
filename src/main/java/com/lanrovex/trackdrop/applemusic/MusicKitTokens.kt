/*
 * Carries the Music User Token and the storefront identifiers, which may be null.
 */
package com.lanrovex.trackdrop.applemusic

data class MusicKitTokens(
    val userToken: String,
    val storefront: String?,
    val encodedStorefront: String?
)
