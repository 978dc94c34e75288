/*
 * Checks the ordered flavor list DataSaverQualitySelector returns for the network type, the stored
 * cellular quality, the data-saver flag, bit-stream switching and a bandwidth estimate. connect
 * fakes the active network through Robolectric shadows; select writes the preferences and builds a
 * fresh selector with its own fixed estimate, so each result reflects only the settings made just
 * before it.
 */
package com.apple.android.music.playback

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.SystemClock
import android.util.SparseArray
import androidx.test.core.app.ApplicationProvider
import com.apple.android.music.playback.model.AudioQuality
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataSaverQualitySelectorTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Preferences persist within a test, so each select call overwrites both the quality and the
     * data-saver value.
     */
    private val preferences = MediaPlaybackPreferences.with(app)

    private fun connect(wifi: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(
            if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        // The active network's capabilities and the legacy NetworkInfo for Wi-Fi and mobile are
        // all set, so either way of asking sees the same network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        val state = { on: Boolean -> if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED }
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(state(wifi), ConnectivityManager.TYPE_WIFI, 0, true, wifi))
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
            ShadowNetworkInfo.newInstance(state(!wifi), ConnectivityManager.TYPE_MOBILE, 0, true, !wifi))
    }

    /**
     * With no samples the estimator reports the initial entry, so estimate is exactly the
     * bandwidth the selector sees.
     */
    private fun selector(estimate: Long) = DataSaverQualitySelector(PlaybackContext(app),
        BandwidthEstimator(null, SparseArray<Long>().apply { put(0, estimate) }, 2000,
            ClockSource2 { SystemClock.elapsedRealtime() }, false))

    private fun select(cellularQuality: AudioQuality, dataSaver: Boolean, estimate: Long = 1_000_000L): List<String> {
        preferences.setCellularAudioQuality(cellularQuality)
        // Written under its key with commit, which stores it at once, so the selector built next
        // reads it.
        preferences.sharedPreferences.edit().putBoolean("cellular_data_saver_enabled", dataSaver).commit()
        return selector(estimate).selectQualities().toList()
    }

    @Test
    fun cellularPicksByStoredQualityAndDataSaver() {
        preferences.setBitStreamSwitching(true)
        connect(wifi = false)
        // On cellular with data saver on, HIGH_QUALITY puts LWHQ first and HIGH_EFFICIENCY gives
        // the same three reversed.
        assertEquals(listOf("LWHQ", "LW", "SLW"), select(AudioQuality.HIGH_QUALITY, dataSaver = true))
        assertEquals(listOf("SLW", "LW", "LWHQ"), select(AudioQuality.HIGH_EFFICIENCY, dataSaver = true))
        // With data saver off LWHQ is absent.
        assertEquals(listOf("LW", "SLW"), select(AudioQuality.HIGH_EFFICIENCY, dataSaver = false))
    }

    @Test
    fun wifiListIsCutToTheBandwidthUnlessNotAdapting() {
        connect(wifi = true)
        preferences.setBitStreamSwitching(true)
        // On Wi-Fi with data saver on and the default 1,000,000 estimate, all three come back with
        // LWHQ first.
        assertEquals(listOf("LWHQ", "LW", "SLW"), select(AudioQuality.HIGH_EFFICIENCY, dataSaver = true))
        // With data saver off and an estimate of 200, LWHQ is dropped.
        assertEquals(listOf("LW", "SLW"), select(AudioQuality.HIGH_EFFICIENCY, dataSaver = false, estimate = 200L))
        preferences.setBitStreamSwitching(false)
        // With bit-stream switching off, the same inputs give the full list again.
        assertEquals(listOf("LWHQ", "LW", "SLW"), select(AudioQuality.HIGH_EFFICIENCY, dataSaver = false, estimate = 200L))
    }
}
