/*
 * Pairs an optional response map with an optional media API error.
 */
package com.apple.android.music.playback

data class CatalogResponse(val data: Map<*, *>?, val error: BaseMediaApiError?)
