/*
 * Process-wide, reference-counted pool of two PooledDecoder objects, both built from one lazily
 * created DecoderConfig. acquire builds the pool on first use and counts the caller. release
 * lowers the count, never below zero, and at zero shuts down and recycles each decoder and drops
 * the pool, so the next acquire rebuilds it. Every method synchronizes on the instance.
 */
package com.apple.android.music.playback;

import java.util.ArrayList;

public final class SharedPool {

    public static final SharedPool INSTANCE = new SharedPool();

    public ArrayList<PooledDecoder> pool;
    public DecoderConfig defaultItem;
    public int refCount;

    public SharedPool() {
        pool = null;
        defaultItem = null;
        refCount = 0;
    }

    public final synchronized void acquire() {
        if (pool == null) {
            pool = new ArrayList();
            for (int i = 0; i < 2; ++i) {
                pool.add(i, new PooledDecoder(getDefaultItem()));
            }
        }
        ++refCount;
        int size = pool.size();
    }

    public final synchronized void release() {
        int count = refCount;
        // An unmatched release leaves the count at 0 and still tears down any existing pool.
        if (count > 0) {
            --count;
            refCount = count;
        }

        if (refCount == 0) {
            if (pool != null) {
                int size = pool.size();
                int i = 0;
                while (i < pool.size()) {
                    PooledDecoder item = (PooledDecoder) pool.get(i);
                    if (item != null) {
                        item.shutdown();
                        item.recycle();
                    }
                    i++;
                }
                pool = null;
            }
        }
    }

    public final synchronized DecoderConfig getDefaultItem() {
        if (defaultItem == null) {
            defaultItem = new DecoderConfig();
        }
        return defaultItem;
    }
}
