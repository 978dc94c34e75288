package com.apple.android.music.playback.queue

/** A queue analytics event handed on to the playback listeners. */
open class AnalyticsContext
