/*
 * Provides a cue source with one event at time 0. From then on it returns a fixed list of at most
 * one cue.
 */
package com.apple.android.music.playback;

import java.util.Collections;
import java.util.List;

public final class CueList implements CueProvider {

    public static final CueList EMPTY = new CueList();
    public final List cues;

    @Override
    public final long getEventTimeUs(int index) {
        if (index == 0) {
            return 0;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public final int getEventCount() {
        return 1;
    }

    @Override
    public final List getCues(long timeUs) {
        // A negative time falls before the only event, at 0, so it gets no cues.
        return timeUs >= 0 ? this.cues : Collections.emptyList();
    }

    public CueList() {
        this.cues = Collections.emptyList();
    }

    public CueList(Cue cue) {
        this.cues = Collections.singletonList(cue);
    }

    @Override
    public final int getNextIndex(long timeUs) {
        // Returns 0 for times before the single event and -1 once that event has passed.
        return timeUs < 0 ? 0 : -1;
    }
}
