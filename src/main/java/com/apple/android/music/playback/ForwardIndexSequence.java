/*
 * Hands out start, start + 1, up to start + count - 1, then answers -1 to every later call, so a
 * count of 0 gives -1 at once.
 */
package com.apple.android.music.playback;

/**
 * start, start + 1, ... for count indexes.
 */
public final class ForwardIndexSequence implements IndexSequence {
    private int next;
    private final int end;

    public ForwardIndexSequence(int start, int count) {
        next = start;
        end = start + count;
    }

    @Override
    public int next() {
        return next < end ? next++ : -1;
    }
}
