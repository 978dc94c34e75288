/*
 * Holds the player context, storefront and response parser, plus mutable subscription item ids,
 * item count and item limit. The secondary constructor defaults the parser to PlaybackJsonParser.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.player.MediaPlayerContext

class SubscriptionRequest(
    @JvmField val playerContext: MediaPlayerContext,
    @JvmField val storeFront: String,
    @JvmField val responseParser: MediaApiResponseParser
) {
    @JvmField
    var subscriptionItemIds = arrayOf<String?>()

    @JvmField
    var itemCount: Int = 0

    @JvmField
    var itemLimit: Int = 0

    constructor(playerContext: MediaPlayerContext, storeFront: String) : this(playerContext, storeFront, PlaybackJsonParser())
}
