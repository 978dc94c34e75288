/*
 * A MutableList of cache info that delegates all operations to cacheInfoList.
 */
package com.apple.android.music.playback

class MediaAssetCacheInfoList(private val cacheInfoList: MutableList<MediaAssetCacheInfo> = ArrayList()):MutableList<MediaAssetCacheInfo> by cacheInfoList
