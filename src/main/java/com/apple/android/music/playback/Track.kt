package com.apple.android.music.playback

/**
 * A track a station hands out.
 */
interface Track
