package com.apple.android.music.playback

/**
 * The modes 1 .. n passed through a message by their ordinal.
 */
object FlavorModes {
    @JvmStatic
    fun valuesOf(count: Int): IntArray = IntArray(count) { it + 1 }

    @JvmStatic
    fun ordinalOf(mode: Int): Int = mode - 1
}
