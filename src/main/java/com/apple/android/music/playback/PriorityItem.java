/*
 * Pairs a payload with an integer priority and orders items by that priority, so lower values sort
 * first.
 */
package com.apple.android.music.playback;

public final class PriorityItem implements Comparable {

    public final int priority;
    public final Payload payload;

    public PriorityItem(int priority, Payload payload) {
        this.priority = priority;
        this.payload = payload;
    }

    @Override
    public final int compareTo(Object compareTo) {
        return this.priority - ((PriorityItem) compareTo).priority;
    }
}
