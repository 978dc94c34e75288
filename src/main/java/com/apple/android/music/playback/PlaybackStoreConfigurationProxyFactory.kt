package com.apple.android.music.playback

/**
 * Guards the creation of the shared PlaybackStoreConfigurationProxy.
 */
class PlaybackStoreConfigurationProxyFactory
