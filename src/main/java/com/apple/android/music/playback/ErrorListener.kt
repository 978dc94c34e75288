package com.apple.android.music.playback

/**
 * Told about failed asset and key requests. An error code from the key path (onError) counts as a
 * failure with that code.
 */
interface ErrorListener {
    fun onError(errorCode: Int) = onFailure(errorCode)

    fun onFailure(errorCode: Int) {}

    fun onFailureType(errorCode: Int, url: String?) {}
}
