/*
 * Three playback modes: automatic selection, always on, or off.
 */
package com.apple.android.music.playback.model

enum class DolbyAtmosState {
    AUTOMATIC, ALWAYS_ON, OFF
}
