/*
 * Response data holding containers keyed by id; the map may be null.
 */
package com.apple.android.music.playback

public data class CatalogEntity(
    val containersById: Map<*, *>?
) : ApiResponseData
