/*
 * Estimates network throughput from transfer callbacks and keeps a weighted percentile of bitrate
 * samples. onTransferStart opens a timing window when the first network transfer begins.
 * onBytesTransferred adds bytes and calls updateEstimate, which takes a sample once the window
 * reaches 2 s or 512 KiB; it then feeds bits per second into PercentileTracker, notifies listeners
 * and restarts the window. Until the first sample, getBitrateEstimate returns a value from
 * bitrateSparseArray keyed by the network type found at construction. The transfer callbacks and
 * getBitrateEstimate are synchronized on the instance, so they do not interleave on the shared
 * counters.
 */
package com.apple.android.music.playback

import android.content.Context
import android.os.SystemClock
import android.util.SparseArray
import java.text.NumberFormat
import kotlin.math.sqrt

class BandwidthEstimator(context: Context?, bitrateSparseArray: SparseArray<Long>, maxSampleWeight: Int, clockSource2: ClockSource2, monitorNetwork: Boolean) : Allocator,
    TransferListener {
    internal val appContext: Context? = context?.applicationContext
    private val bitrateSparseArray: SparseArray<Long>
    private val clock: ClockSource2
    private val listeners = ListenerSet()
    /**
     * Counts network transfers that have started but not ended; only a start that finds it at zero
     * resets the window start.
     */
    internal var activeTransfers = 0
    internal var transferStartTime: Long = 0
    /**
     * Bytes counted since the window start; cleared after every sample.
     */
    internal var bytesTransferred: Long = 0
    internal val slidingPercentile: PercentileTracker
    internal var bitrateEstimate = 0L
    internal var srcBytes: Long = 0
    internal var elapsedMs: Long = 0
    internal var initialIndex = 0

    /**
     * Last bitrate sent to listeners, compared in notifyBandwidth to drop repeats.
     */
    private var mLastBandwidth: Long
    /**
     * Looks up the network type first, then key 0, and falls back to 1,000,000 when neither key is
     * present; for example, a missing type 3 with key 0 present returns the entry for key 0.
     */
    fun getInitialEstimate(networkType: Int): Long {
        var l = bitrateSparseArray[networkType]
        if (l == null) {
            l = bitrateSparseArray[0]
        }
        return if (l == null) 1000000 else l
    }

    fun notifyBandwidth(result: Int, bytes: Long, bitsPerSec: Long) {
        // A call is dropped only when result and bytes are both zero and the bitrate equals the
        // last one sent.
        if (result != 0 || bytes != 0L || bitsPerSec != mLastBandwidth) {
            mLastBandwidth = bitsPerSec
            listeners.sendEvent { listener -> listener.onBandwidthSample(result, bytes, bitsPerSec) }
        }
    }

    override fun onTransferInitialized(source: DataSource, dataSpec: DataSpec) {
    }

    @Synchronized
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (!isNetwork) {
            return
        }
        // The window starts when a network transfer begins with none active. After that,
        // updateEstimate restarts it at each sample, so concurrent transfers share one window.
        if (activeTransfers == 0) {
            transferStartTime = clock.elapsedRealtime()
        }
        activeTransfers++
    }

    @Synchronized
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {
        if (!isNetwork) {
            return
        }
        bytesTransferred += bytes.toLong()
        updateEstimate("ADD")
    }

    @Synchronized
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (!isNetwork) {
            return
        }
        // Any pending bytes are sampled here only if a threshold has been reached.
        updateEstimate("END")
        activeTransfers--
    }

    @Synchronized
    override fun getBitrateEstimate(): Long {
        return bitrateEstimate
    }

    private fun updateEstimate(operation: String) {
        val nowMs: Long
        val bps: Float
        nowMs = clock.elapsedRealtime()
        var timeSinceLast = nowMs - transferStartTime
        // A clock reading at or before the window start yields zero, which fails the elapsedMs > 0
        // check, so no sample is taken.
        if (timeSinceLast <= 0) {
            // When no time has passed since the window start, no elapsed time is counted.
            timeSinceLast = 0
        }
        elapsedMs = timeSinceLast
        srcBytes = bytesTransferred
        // Example: 600,000 bytes over 1,500 ms passes the 524,288-byte trigger, so bps = 600000 *
        // 8000 / 1500 = 3,200,000.
        if (elapsedMs > 0 && (elapsedMs >= ELAPSED_MILLIS_TRIGGER || bytesTransferred >= BYTE_SAMPLE_TRIGGER)) {
            bps = srcBytes * 8000.0f / elapsedMs
            // -- update datasample
            slidingPercentile.addSample(bps, sqrt(srcBytes.toDouble()).toInt())
            // The sample's weight is the square root of its byte count (774 for 600,000), so
            // larger samples count more, though less than in proportion.
            bitrateEstimate = slidingPercentile.getPercentile().toLong()
            // Diagnostic message; it is built but not emitted
            val sampleMessage =
                "(" + operation + " " + NumberFormat.getIntegerInstance().format(srcBytes).padStart(9) + " * 8000 / " +
                        NumberFormat.getIntegerInstance().format(elapsedMs).padStart(6) + ") = " +
                        NumberFormat.getIntegerInstance().format(bps).padStart(10) + " bPS or [" +
                        NumberFormat.getIntegerInstance().format(bps / 8).padStart(10) + " BPS] " +
                        "- addSample(weight=" + sqrt(bytesTransferred.toDouble()).toInt()
                    .toString().padStart(4) +
                        ", bitsPerSecond=" + NumberFormat.getIntegerInstance().format(bps).padStart(10) + ")" +
                        " - bitrateEstimate=" + NumberFormat.getIntegerInstance().format(bitrateEstimate).padStart(10) + " bPS " +
                        "[" + NumberFormat.getIntegerInstance().format(bitrateEstimate / 8).padStart(10) + " BPS]"
            notifyBandwidth(elapsedMs.toInt(), bytesTransferred, bitrateEstimate)
            // Restarting the window here makes the next sample measure only bytes that arrive
            // after this one.
            transferStartTime = nowMs
            bytesTransferred = 0
            elapsedMs = 0
            srcBytes = 0
        }
    }

    override fun asMeter(): TransferListener {
        return this

    }

    companion object {
        /**
         * 524,288 bytes.
         */
        private const val BYTE_SAMPLE_TRIGGER = 512 * 1024
        private const val ELAPSED_MILLIS_TRIGGER = (2 * 1000).toLong()
        private val tables: BandwidthTables = BandwidthTables()
        internal val bitrateTable = BandwidthTables.createBitrateTable()
        internal val lowBitrates: LongArray = longArrayOf(5700000L, 3500000L, 2000000L, 1100000L, 470000L)
        internal val mediumBitrates: LongArray = longArrayOf(200000L, 148000L, 132000L, 115000L, 95000L)
        internal val highBitrates: LongArray = longArrayOf(2200000L, 1300000L, 970000L, 810000L, 490000L)
        internal val veryHighBitrates: LongArray = longArrayOf(5300000L, 3200000L, 2000000L, 1400000L, 690000L)
        var instance: BandwidthEstimator? = null
    }

    init {
        initialIndex = if (context == null) 0 else DataSourceUtil.getNetworkType(context)
        this.bitrateSparseArray = bitrateSparseArray
        bitrateEstimate = getInitialEstimate(initialIndex)
        clock = clockSource2
        slidingPercentile = PercentileTracker(maxSampleWeight)
        mLastBandwidth = 0
        // Registration with the shared receiver happens only with a non-null context and
        // monitorNetwork set.
        if (context != null && monitorNetwork) {
            ConnectivityBandwidthReceiver
                .sharedInstance(context)!!.addBandwidthMeter(this)
        }
    }
}
