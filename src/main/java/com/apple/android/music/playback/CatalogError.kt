/*
 * API error response carrying an error type, a title and a message.
 */
package com.apple.android.music.playback

public data class CatalogError(
    override val errorType: ErrorType,
    override val title: String,
    override val message: String
) : ApiResponseError
