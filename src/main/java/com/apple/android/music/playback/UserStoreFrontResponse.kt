/*
 * Holds a storefront answer as a data string and an API error, either of which may be null, with
 * data-class equality and copy.
 */
package com.apple.android.music.playback

data class UserStoreFrontResponse(val data: String?, val error: BaseMediaApiError?)
