/*
 * Keeps at most eight artwork frames keyed by URL, evicting the least recently used entry once
 * full.
 */
package com.lanrovex.trackdrop.ui

import android.util.LruCache

internal object AmbientArtworkCache {
  private val cache = object : LruCache<String, AmbientFrame>(8) {}

  fun get(url: String): AmbientFrame? = cache[url]

  fun put(url: String, frame: AmbientFrame) {
    cache.put(url, frame)
  }
}
