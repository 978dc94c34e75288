/*
 * Immutable holder for a single name string, which may be null.
 */
package com.apple.android.music.playback;

public final class NameHolder {
    public final String name;

    public NameHolder(String name) {
        this.name = name;
    }
}
