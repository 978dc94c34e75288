/*
 * Holds a cache key, an enabled flag and a size limit.
 */
package com.apple.android.music.playback

class CacheEntry(val cacheKey: String? = "", val enabled : Boolean = false, val sizeLimit : Long = -1) {

}
