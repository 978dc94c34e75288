/*
 * Holds a storefront string, which may be null, as API response data.
 */
package com.apple.android.music.playback

data class UserStoreFrontEntity(val storeFront: String?) : ApiResponseData
