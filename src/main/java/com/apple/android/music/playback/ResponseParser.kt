/*
 * Parses a next-tracks JSON body into a catalog entity and joins the items of every container into
 * one flat list.
 */
package com.apple.android.music.playback

import java.io.IOException
import java.io.InputStream

/**
 * Reads a station's next-tracks answer into its tracks.
 */
object ResponseParser {
    @JvmStatic
    @Throws(IOException::class)
    fun parseTracks(inputStream: InputStream): List<Any> {
        // A null containersById yields an empty list instead of an error.
        val containers = (PlaybackJsonParser().parseData(inputStream) as CatalogEntity).containersById ?: return emptyList()
        return containers.values.flatMap { (it as ItemsResponse).items }
    }
}
