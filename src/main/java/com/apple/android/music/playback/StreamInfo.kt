package com.apple.android.music.playback

/** The asset request's name for AssetInfo. */
typealias StreamInfo = AssetInfo
