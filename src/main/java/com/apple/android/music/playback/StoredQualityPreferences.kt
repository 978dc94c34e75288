package com.apple.android.music.playback

import android.content.Context
import android.os.SystemClock
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Makes the bandwidth estimator for playing the stored quality choice as it is: it starts from the
 * estimates for the device's country and does not follow network changes.
 */
object StoredQualityPreferences {
    @JvmStatic
    fun create(context: Context): BandwidthEstimator = build(context, false)

    /** The country is the mobile network's, else the locale's. */
    internal fun build(context: Context, monitorNetwork: Boolean): BandwidthEstimator {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val country = telephony?.networkCountryIso?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country
        return BandwidthEstimator(context, CountryBitrateTable.getBitrateTable(country.uppercase(Locale.US)), 2000,
            ClockSource2 { SystemClock.elapsedRealtime() }, monitorNetwork)
    }
}
