/*
 * Parses a playback query string into a Bundle with lowercase keys, and decides whether those
 * parameters describe a library-only item.
 */
package com.apple.android.music.playback

import android.os.Bundle
import java.io.IOException

object PlaybackQueryParams {

    @JvmStatic
    @Throws(IOException::class)
    fun parseQueryParams(params: String?): Bundle {
        // Both null and "" are rejected with an IOException.
        if (params.isNullOrEmpty()) throw IOException("Invalid playback query params")

        val keyValuePairs = params.split("&")

        val queryResult = Bundle()
        for (kv in keyValuePairs) {
            val keyValue = kv.split("=")
            // For "isLibrary=true&catalogId=9" this stores the keys "islibrary" and "catalogid". A
            // pair such as "a" or "a=b=c" is dropped, and a repeated key keeps its last value.
            if (keyValue.size == 2) queryResult.putString(keyValue[0].lowercase(), keyValue[1])
        }

        return queryResult
    }

    @JvmStatic
    @Throws(IOException::class)
    fun isLibraryPlaybackQuery(queryParams: Bundle): Boolean {
        if (queryParams.isEmpty) throw IOException("invalid playback query parameters")

        val isLibrary = queryParams.getString("islibrary", "false")
        val purchasedId = queryParams.getString("purchasedid")
        val catalogId = queryParams.getString("catalogid")

        val msg = "MediaItemUtil PlaybackQueryParam $isLibrary, $purchasedId, $catalogId"

        // True only when islibrary parses as true and neither id is present: "islibrary=TRUE"
        // alone gives true, and adding "purchasedid=5" gives false.
        return java.lang.Boolean.parseBoolean(isLibrary) && purchasedId == null && catalogId == null
    }
}
