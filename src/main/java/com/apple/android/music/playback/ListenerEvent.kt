package com.apple.android.music.playback

/** A batch of asset cache events held for, or delivered to, the listeners. */
class ListenerEvent @JvmOverloads constructor(capacity: Int = 10) {
    @JvmField val events = ArrayList<MediaAssetCacheInfo>(capacity)
}
