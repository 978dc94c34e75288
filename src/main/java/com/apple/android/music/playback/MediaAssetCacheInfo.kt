/*
 * Immutable pairing of an asset's info, its audio quality and whether it is cached.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.model.AudioQuality

data class MediaAssetCacheInfo(val mediaAssetInfo: AssetInfo,
                               val audioQuality: AudioQuality,
                               val cached: Boolean)
