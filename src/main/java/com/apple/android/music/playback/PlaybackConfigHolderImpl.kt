/*
 * Concrete holder created without a context; set playbackConfiguration before reading it.
 */
package com.apple.android.music.playback

class PlaybackConfigHolderImpl : PlaybackConfigHolder()
