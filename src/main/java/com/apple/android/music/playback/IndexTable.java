package com.apple.android.music.playback;

import java.util.Arrays;

/**
 * The queue order: packed item keys (provider id in the upper 32 bits, item index in the lower
 * 32) in play order. queueItems may hold spare room past size.
 */
public final class IndexTable {
    public long[] queueItems;
    public int size;

    public IndexTable() {
        this(16);
    }

    public IndexTable(int capacity) {
        queueItems = new long[Math.max(capacity, 1)];
    }

    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + " size " + size);
        }
        return queueItems[index];
    }

    /** Makes room for at least limit keys. */
    public void setItemsLimit(int limit) {
        if (limit > queueItems.length) {
            queueItems = Arrays.copyOf(queueItems, Math.max(limit, queueItems.length * 2));
        }
    }

    public void add(int index, long key) {
        setItemsLimit(size + 1);
        System.arraycopy(queueItems, index, queueItems, index + 1, size - index);
        queueItems[index] = key;
        size++;
    }

    public long removeAt(int index) {
        long key = get(index);
        System.arraycopy(queueItems, index + 1, queueItems, index, size - index - 1);
        size--;
        return key;
    }

    public int indexOf(long key) {
        for (int i = 0; i < size; i++) {
            if (queueItems[i] == key) {
                return i;
            }
        }
        return -1;
    }
}
