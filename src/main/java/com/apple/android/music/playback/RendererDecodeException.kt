package com.apple.android.music.playback

/** The renderer failed to decode; errorCode is the decoder's code. */
class RendererDecodeException(message: String?, @JvmField val errorCode: Int) : Exception(message)
