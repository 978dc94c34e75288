package com.apple.android.music.playback

/**
 * The name is sent as the HTTP verb.
 */
enum class HttpRequestMethod {
    GET, POST
}
