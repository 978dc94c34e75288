package com.apple.android.music.playback

/**
 * Container for the response body from the REST API.
 *
 * @param data API response data.
 * @param error  Error from the API.
 */
internal data class BaseMediaApiResponse(val data: ApiResponseData?,
                                         val error: ApiResponseError?)
