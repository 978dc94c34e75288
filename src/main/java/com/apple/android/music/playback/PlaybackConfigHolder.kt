package com.apple.android.music.playback

/**
 * The track selection the player context hands out.
 */
open class PlaybackConfigHolder
