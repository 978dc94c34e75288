package com.apple.android.music.playback

/**
 * Created by StationTracksResponseParser, with missing title or message stored as empty strings.
 */
data class StationTracksError(
    override val errorType: ErrorType,
    override val title: String,
    override val message: String
) : ApiResponseError
