/*
 * An enum naming seven failure kinds, with no fields or behavior.
 */
package com.apple.android.music.playback

enum class ErrorType {
    CONNECTION_ERROR, UNAUTHORIZED, PARSE_ERROR, SERVER_ERROR, UNKNOWN, INVALID_MUT, INVALID_SUBSCRIPTION
}
