package com.apple.android.music.playback

/**
 * The parsed body of a successful API answer.
 */
interface ApiResponseData
