package com.apple.android.music.playback

/** The report built for a DRM failure of a downloaded item. */
class DrmPlaybackException(report: String) : Exception(report)
