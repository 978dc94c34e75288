package com.apple.android.music.playback

class StoreConfig(val keyServerUrl: String, val keyCertUrl: String, val keyServerProtocolType: Int)
