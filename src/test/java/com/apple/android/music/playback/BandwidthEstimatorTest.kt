/*
 * Checks BandwidthEstimator's weighted-median estimate using the Robolectric clock. transfer
 * reports a start, the bytes and an end around one clock advance, so each sample's duration is
 * exactly that advance.
 */
package com.apple.android.music.playback

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import android.util.SparseArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BandwidthEstimatorTest {
    /**
     * One fixed DataSpec and source serve every transfer; only the duration, byte count and
     * network flag vary.
     */
    private val spec = DataSpec(Uri.parse("https://aod.example/seg.mp4"), 0, 0, -1, "key", 0)
    private val source = BaseDataSource()

    private fun transfer(estimator: BandwidthEstimator, ms: Long, bytes: Int, network: Boolean = true) {
        estimator.onTransferStart(source, spec, network)
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        estimator.onBytesTransferred(source, spec, network, bytes)
        estimator.onTransferEnd(source, spec, network)
    }

    @Test
    fun estimateIsWeightedMedianOfNetworkSamples() {
        val initial = SparseArray<Long>().apply { put(0, 1_000_000L) }
        // The initial map gives the estimate before any sample; 2000 is the weight cap, which the
        // samples in this test stay under in total.
        val estimator = BandwidthEstimator(null, initial, 2000, ClockSource2 { SystemClock.elapsedRealtime() }, false)
        assertEquals(1_000_000L, estimator.bitrateEstimate)

        transfer(estimator, 1000, 524_288)
        // 524,288 bytes in 1 s is 524,288 × 8 = 4,194,304 bps, which replaces the initial value.
        assertEquals(4_194_304L, estimator.bitrateEstimate)

        // A transfer with network false adds no sample, so the estimate stays.
        transfer(estimator, 5000, 300_000, network = false)
        assertEquals(4_194_304L, estimator.bitrateEstimate)

        // 100,000 bytes in 2 s is 400,000 bps with weight 316; the 4,194,304 bps sample weighs 724.
        transfer(estimator, 2000, 100_000)
        // Total weight is 724 + 316 = 1,040; the fast sample alone passes half (520), so it stays
        // the median.
        assertEquals(4_194_304L, estimator.bitrateEstimate)

        // Two more slow samples outweigh it.
        transfer(estimator, 2000, 100_000)
        transfer(estimator, 2000, 100_000)
        // Slow weight 948 of 1,672 passes half (836), so the median drops to 400,000.
        assertEquals(400_000L, estimator.bitrateEstimate)
    }

    @Test
    fun aTransferAfterAnIdleGapIsTimedFromItsOwnStart() {
        // With a sample weight of 1 the estimate is the latest sample alone.
        val estimator = BandwidthEstimator(null, SparseArray(), 1, ClockSource2 { SystemClock.elapsedRealtime() }, false)
        transfer(estimator, 1000, 524_288)
        // The idle gap lies between transfers and is not timed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        transfer(estimator, 2000, 100_000)
        // 100,000 × 8 / 2 s = 400,000 bps; counting the 10 s gap would have given a lower rate.
        assertEquals(400_000L, estimator.bitrateEstimate)
    }
}
