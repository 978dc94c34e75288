package com.apple.android.music.playback

/** The report built for a renderer failure of a downloaded item. */
class RendererPlaybackException(report: String) : Exception(report)
