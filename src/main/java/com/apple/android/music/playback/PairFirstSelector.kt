/*
 * Returns a Pair's first element as a Comparable sort key; a non-Comparable value throws
 * ClassCastException.
 */
package com.apple.android.music.playback

import kotlin.Pair

object PairFirstSelector : Function1<Pair<*, *>, Comparable<*>?> {
    override fun invoke(it: Pair<*, *>): Comparable<*>? {
        return it.first as Comparable<*>?
    }
}
