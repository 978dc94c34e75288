/*
 * Downloads an image from a URL on the IO dispatcher and decodes it into a Bitmap. Only a non-null
 * result is stored in ArtworkCache under that URL.
 */
package com.lanrovex.trackdrop.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRemoteArtwork(url: String): Bitmap? =
    withContext(Dispatchers.IO) { runCatching {
        val connection =
            URL(url).openConnection().apply {
                connectTimeout = 15_000
                readTimeout = 15_000
            }
        connection.getInputStream().use(BitmapFactory::decodeStream)
    }.getOrNull() }?.also { ArtworkCache[url] = it }
