package com.apple.android.music.playback

import android.content.Context

/**
 * Gives the process-wide bandwidth estimator (BandwidthEstimator.instance), built on first use; it
 * follows network changes.
 */
class DefaultQualityPreferences {
    @Synchronized
    fun create(context: Context): BandwidthEstimator = BandwidthEstimator.instance
        ?: StoredQualityPreferences.build(context.applicationContext, true).also { BandwidthEstimator.instance = it }

    companion object {
        @JvmField val instance = DefaultQualityPreferences()
    }
}
