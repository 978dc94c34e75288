package com.apple.android.music.playback

/**
 * The answer to a play/assets request: a failure type and message when it failed, else the assets
 * with their URL and FairPlay key server and certificate URLs.
 */
class ErrorResponse(val failureType: String?, val failureMessage: String?, val assets: List<Asset>?) {
    class Asset(val url: String?, val keyServerUrl: String?, val keyCertUrl: String?)
}
