package com.apple.android.music.playback

/** The store configuration under the name the player context gives it. */
typealias PlaybackConfiguration = StoreConfiguration
