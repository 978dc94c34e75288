package com.apple.android.music.playback

/** The controller's name for HandlerMetricsReporter. */
typealias HandlerHolder = HandlerMetricsReporter
