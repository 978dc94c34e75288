/*
 * Keeps one process-wide receiver for connectivity broadcasts, plus a list of weakly held
 * bandwidth estimators. When an estimator is added, and on each later connectivity change, it
 * re-reads the network type. If the type has changed to something other than 0, 1 or 8, it resets
 * the estimator's bitrate to the initial estimate for that type, reports the transfer so far, and
 * clears its counters and sliding-percentile samples. Weak references let estimators be collected
 * without unregistering, and cleared references are pruned on each add and receive. The two
 * instance methods lock the receiver, while updateBandwidth locks the estimator.
 */
package com.apple.android.music.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.lang.ref.WeakReference

class ConnectivityBandwidthReceiver : BroadcastReceiver() {

    val bandwidthMeters: ArrayList<WeakReference<BandwidthEstimator>> = ArrayList()
    /**
     * Posting the first update through this handler means it runs on the main thread after
     * addBandwidthMeter returns, not on the caller's thread.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    @Synchronized
    fun addBandwidthMeter(bandwidthMeter: BandwidthEstimator) {
        // Walks from the end so that removeAt does not shift entries not yet visited; with three
        // entries it visits 2, 1, then 0.
        var index: Int = this.bandwidthMeters.size - 1
        if (index >= 0) {
            while (true) {
                val setter: Int = index + -1
                val meterRef: WeakReference<BandwidthEstimator> = this.bandwidthMeters[index]
                if (meterRef.get() == null) {
                    this.bandwidthMeters.removeAt(index)
                }
                if (setter < 0) {
                    break
                }
                index = setter
            }
        }

        // There is no duplicate check, so adding one estimator twice keeps two references and it
        // is updated twice per broadcast.
        this.bandwidthMeters.add(WeakReference(bandwidthMeter))
        this.mainHandler.post { updateOnHandler(this, bandwidthMeter) }
    }

    @Synchronized
    override fun onReceive(context: Context, intent: Intent) {
        // The sticky broadcast delivered at registration is ignored; only later connectivity
        // changes trigger updates.
        if (!this.isInitialStickyBroadcast) {
            var index: Int = this.bandwidthMeters.size - 1
            if (index >= 0) {
                while (true) {
                    val setter: Int = index + -1
                    val meterRef: WeakReference<BandwidthEstimator> = this.bandwidthMeters[index]
                    if (meterRef.get() == null) {
                        this.bandwidthMeters.removeAt(index)
                    }
                    if (setter < 0) {
                        break
                    }
                    index = setter
                }
            }

            val meterCount: Int = this.bandwidthMeters.size
            for (meterIndex in 0 until meterCount) {
                // A reference may clear after pruning, so null is checked again here.
                val meter: BandwidthEstimator? = this.bandwidthMeters[meterIndex].get()
                if (meter != null) {
                    updateBandwidth(meter)
                }
            }
        }
    }

    companion object {
        var sharedInstance: ConnectivityBandwidthReceiver? = null

        /**
         * Creates and registers the receiver once, on the application context, so the registration
         * is not tied to the caller's lifetime.
         */
        @Synchronized
        fun sharedInstance(context: Context): ConnectivityBandwidthReceiver? {
            if (sharedInstance == null) {
                sharedInstance = ConnectivityBandwidthReceiver()
                context.applicationContext.registerReceiver(sharedInstance, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
            return sharedInstance
        }

        fun updateBandwidth(bandwidthMeter: BandwidthEstimator) {
            // Locks the estimator so the reset below is not interleaved with other code that holds
            // the same lock.
            synchronized(bandwidthMeter) {
                val appContext: Context? = bandwidthMeter.appContext
                val networkType: Int
                // Without a context the type is 0, which never triggers a reset.
                if (appContext == null) {
                    networkType = 0
                } else {
                    networkType = NetworkUtil.getNetworkType(appContext)
                }

                // Only a change of type acts. initialIndex is stored even for 0, 1 and 8, so a
                // later switch away from them is noticed.
                if (bandwidthMeter.initialIndex != networkType) {
                    bandwidthMeter.initialIndex = networkType
                    if (networkType != 0 && networkType != 1 && networkType != 8) {
                        bandwidthMeter.bitrateEstimate = bandwidthMeter.getInitialEstimate(networkType)
                        val nowMs: Long = SystemClock.elapsedRealtime()
                        val elapsedMs: Int
                        // Elapsed time counts only while transfers are active: a start of 10000 ms
                        // and a current time of 12500 ms give 2500, and no active transfer gives
                        // 0.
                        if (bandwidthMeter.activeTransfers > 0) {
                            elapsedMs = (nowMs - bandwidthMeter.transferStartTime).toInt()
                        } else {
                            elapsedMs = 0
                        }

                        // Totals gathered on the old network are reported before the counters are
                        // zeroed.
                        bandwidthMeter.notifyBandwidth(
                            elapsedMs,
                            bandwidthMeter.bytesTransferred,
                            bandwidthMeter.bitrateEstimate
                        )
                        bandwidthMeter.transferStartTime = nowMs
                        bandwidthMeter.bytesTransferred = 0L
                        bandwidthMeter.srcBytes = 0L
                        bandwidthMeter.elapsedMs = 0L
                        val slidingPercentile = bandwidthMeter.slidingPercentile
                        slidingPercentile.samples.clear()
                        slidingPercentile.sortMode = -1
                        slidingPercentile.nextIndex = 0
                        slidingPercentile.totalWeight = 0
                    }
                }
            }
        }

        /**
         * The receiver argument is unused.
         */
        fun updateOnHandler(receiver: ConnectivityBandwidthReceiver, bandwidthMeter: BandwidthEstimator) {
            updateBandwidth(bandwidthMeter)
        }
    }
}
