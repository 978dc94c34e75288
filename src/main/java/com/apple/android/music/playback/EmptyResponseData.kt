package com.apple.android.music.playback

/**
 * A successful answer whose body could not be read.
 */
class EmptyResponseData : ApiResponseData
