/*
 * Holds a copied array of time values, each paired with its own new TimeHolder, and defines value
 * equality and hashing over them.
 */
package com.apple.android.music.playback;

import java.util.Arrays;

public final class Timestamps {

    public static final Timestamps EMPTY = new Timestamps();
    public final long timeUs;
    public final int count;
    public final long[] values;
    public final TimeHolder[] holders;

    public Timestamps(long... values) {
        this.count = values.length;
        // The copy keeps later changes to the caller's array from reaching this object.
        this.values = Arrays.copyOf(values, this.count);
        this.holders = new TimeHolder[this.count];
        for (int i = 0; i < this.count; i++) {
            this.holders[i] = new TimeHolder();
        }
        // Every instance gets this same constant, so timeUs never tells two instances apart in
        // equals or hashCode.
        this.timeUs = -9223372036854775807L;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && Timestamps.class == obj.getClass()) {
            Timestamps timestamps = (Timestamps) obj;
            return this.count == timestamps.count && this.timeUs == timestamps.timeUs
                && Arrays.equals(this.values, timestamps.values) && Arrays
                .equals(this.holders, timestamps.holders);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // 961 is 31 * 31, so this is the usual 31-based field hash. The cast keeps only the low 32
        // bits of timeUs.
        return ((((this.count * 961) + ((int) this.timeUs)) * 31) + Arrays
            .hashCode(this.values)) * 31 + Arrays.hashCode(this.holders);
    }
}
