package com.apple.android.music.playback

/**
 * Asset-request state callbacks: a failure code, or a failure code with its message.
 */
interface StateController {
    fun onFailure(errorCode: Int)

    fun onFailureType(errorCode: Int, url: String?)
}
