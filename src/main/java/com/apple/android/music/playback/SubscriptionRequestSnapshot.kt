/*
 * Copies a SubscriptionRequest's storefront, count, limit, item ids and parser into read-only
 * fields at construction, so later count or limit changes on the request do not show here.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.player.MediaPlayerContext

class SubscriptionRequestSnapshot(
    @JvmField val playerContext: MediaPlayerContext, request: SubscriptionRequest
) {
    @JvmField
    val storeFront: String

    @JvmField
    val itemCount: Int

    @JvmField
    val itemLimit: Int

    @JvmField
    val subscriptionItemIds: Array<String?>

    @JvmField
    val responseParser: MediaApiResponseParser

    init {
        this.storeFront = request.storeFront
        this.itemCount = request.itemCount
        this.itemLimit = request.itemLimit
        // The ids array is shared, not copied: writes to its elements through the request still
        // show here.
        this.subscriptionItemIds = request.subscriptionItemIds
        this.responseParser = request.responseParser
        val message = "run() subscriptionItemIds: " + request.subscriptionItemIds.contentToString()
    }
}
