/*
 * Passes any completion cause, including null, to the owner's sendErrorMessage; the owner must be
 * a PlaybackController or the cast throws.
 */
package com.apple.android.music.playback

class ScanCompletionHandler(private val owner: PlaybackUpdateListener) : (Throwable?) -> Unit {

    fun onCompletion(ex: Throwable?) {
        val debugMessage = ("scanAsset invokeOnCompletion cause - $ex")
        (owner as PlaybackController).sendErrorMessage(ex)
    }

    override fun invoke(throwable: Throwable?) {
        onCompletion(throwable)
    }
}
