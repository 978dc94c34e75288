/*
 * Returns a Pair's second element as a Comparable sort key; a non-Comparable value throws
 * ClassCastException.
 */
package com.apple.android.music.playback

import kotlin.Pair

object PairSecondSelector : Function1<Pair<*, *>, Comparable<*>?> {
    override fun invoke(it: Pair<*, *>): Comparable<*>? {
        return it.second as Comparable<*>?
    }
}
