package com.apple.android.music.playback;

import java.io.Serializable;

/**
 * The queue section: the range of queue indexes [start, end] added to play next, ahead of the
 * rest of the queue. Empty when start is -1.
 */
public final class QueueOrderState implements Serializable {
    private static final long serialVersionUID = 1L;
    public int start;
    public int end;

    public QueueOrderState() {
        this(-1, -1);
    }

    public QueueOrderState(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public boolean isEmpty() {
        return start < 0 || end < start;
    }

    public void clear() {
        start = -1;
        end = -1;
    }

    public boolean contains(int index) {
        return !isEmpty() && index >= start && index <= end;
    }

    /** count items inserted at index: inside or right after the section they join it, before it they shift it. */
    public void insert(int index, int count) {
        if (isEmpty() || index > end + 1) {
            start = index;
            end = index + count - 1;
        } else if (index < start) {
            start += count;
            end += count;
        } else {
            end += count;
        }
    }

    /** Returns whether the section changed because the item at index left the queue. */
    public boolean remove(int index) {
        if (isEmpty() || index > end) {
            return false;
        }
        if (index < start) {
            start--;
        }
        end--;
        if (end < start) {
            clear();
        }
        return true;
    }

    /**
     * Playback moved from index from to index to: the section items up to the new current one
     * have left it. Returns whether the section changed.
     */
    public boolean advance(int from, int to) {
        if (isEmpty() || to < start) {
            return false;
        }
        start = to + 1;
        if (end < start) {
            clear();
        }
        return true;
    }
}
