package com.apple.android.music.playback

/** The audio flavors an asset can come in, best first. */
object AudioFlavors {
    @JvmField
    val AUDIO_FLAVORS_SORTED = arrayOf("HLS", "HQ", "LWHQ", "LW", "SLW")
}
