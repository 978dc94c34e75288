/*
 * Checks the code PlaybackContext.getAudioQualityCode returns for the network in use, the stored
 * Wi-Fi and cellular qualities, the Atmos setting and the decoders present. setUp stores Wi-Fi
 * LOSSLESS, cellular HIGH_QUALITY and Atmos OFF before each test, and connect then fakes a Wi-Fi
 * or cellular network through Robolectric shadows. The context is created before connect and the
 * results change within one test, so it reads the network and preferences again on each call.
 */
package com.apple.android.music.playback

import android.app.Application

import android.content.Context
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import com.apple.android.music.playback.model.AudioQuality
import com.apple.android.music.playback.model.DolbyAtmosState
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackContextAudioQualityTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var preferences: MediaPlaybackPreferences

    @Before
    fun setUp() {
        // Preferences persist between calls, so setUp rewrites all three values the tests depend
        // on.
        preferences = MediaPlaybackPreferences.with(app)
        preferences.setWifiAudioQuality(AudioQuality.LOSSLESS)
        preferences.setCellularAudioQuality(AudioQuality.HIGH_QUALITY)
        preferences.setDolbyAtmosState(DolbyAtmosState.OFF)
    }

    private fun connect(wifi: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(
            if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR
        )
        // The capabilities go on the active network, and the two legacy NetworkInfo entries are
        // set opposite each other, so exactly one of Wi-Fi and mobile reports connected.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        val connected = NetworkInfo.DetailedState.CONNECTED
        val disconnected = NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            if (wifi) connected else disconnected, ConnectivityManager.TYPE_WIFI, 0, true, wifi))
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
            if (wifi) disconnected else connected, ConnectivityManager.TYPE_MOBILE, 0, true, !wifi))
    }

    @Test
    fun qualityFollowsTheNetworkInUse() {
        val context = PlaybackContext(app)
        connect(wifi = true)
        // Wi-Fi with LOSSLESS stored gives 2.
        assertEquals(2, context.getAudioQualityCode(false))
        connect(wifi = false)
        // Cellular with HIGH_QUALITY stored gives 1; the Wi-Fi setting plays no part.
        assertEquals(1, context.getAudioQualityCode(false))
        preferences.setCellularAudioQuality(AudioQuality.HIGH_RES_LOSSLESS)
        // The new cellular quality takes effect on the next call, with no new context.
        assertEquals(3, context.getAudioQualityCode(false))
    }

    @Test
    fun atmosAlwaysOnWinsUnlessDashQualityIsSet() {
        val context = PlaybackContext(app)
        connect(wifi = true)
        preferences.setDolbyAtmosState(DolbyAtmosState.AUTOMATIC)
        // AUTOMATIC with no Atmos decoder registered keeps the Wi-Fi result, 2.
        assertEquals(2, context.getAudioQualityCode(false))
        preferences.setDolbyAtmosState(DolbyAtmosState.ALWAYS_ON)
        // ALWAYS_ON gives 4 when the argument is false.
        assertEquals(4, context.getAudioQualityCode(false))
        // With the argument true the Atmos setting is passed over and the Wi-Fi result, 2,
        // returns.
        assertEquals(2, context.getAudioQualityCode(true))
    }

    @Test
    fun atmosAutomaticTakesAtmosWithAnAtmosDecoder() {
        val context = PlaybackContext(app)
        connect(wifi = true)
        preferences.setDolbyAtmosState(DolbyAtmosState.AUTOMATIC)
        // Adds an audio/eac3-joc decoder, 48 kHz and 6 channels, to Robolectric's codec list so
        // the context can find one.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("eac3-joc.decoder")
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/eac3-joc", 48000, 6))
                        .build()
                )
                .build()
        )
        // With that decoder present, AUTOMATIC now gives 4, as ALWAYS_ON did.
        assertEquals(4, context.getAudioQualityCode(false))
    }
}
