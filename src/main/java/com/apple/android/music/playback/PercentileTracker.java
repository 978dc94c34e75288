/*
 * Keeps a sliding window of weighted float samples, capped by total weight, and returns its
 * weighted median. addSample needs the list in arrival order so that the oldest sample sits at
 * position 0, while getPercentile needs it sorted by value. sortMode records the current order (-1
 * none, 1 by index, 0 by value), so each switch costs one sort. Evicted Sample objects are kept in
 * a five-slot pool for reuse.
 */
package com.apple.android.music.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class PercentileTracker {
    public static final Comparator<Sample> BY_INDEX;
    public static final Comparator<Sample> BY_VALUE;
    public int nextIndex;
    public final Sample[] pool = new Sample[5];
    public int poolSize;
    public final ArrayList<Sample> samples;
    public int sortMode;
    public final int maxWeight;
    public int totalWeight;

    public PercentileTracker(int maxWeight) {
        this.maxWeight = maxWeight;
        this.samples = new ArrayList<>();
        this.sortMode = -1;
    }

    public final void addSample(float value, int weight) {
        Sample sample;
        if (this.sortMode != 1) {
            Collections.sort(this.samples, BY_INDEX);
            this.sortMode = 1;
        }
        // Reuses a pooled Sample when one is available, taking it from the top of the pool.
        if (this.poolSize > 0) {
            Sample[] sampleArr = this.pool;
            int index = this.poolSize - 1;
            this.poolSize = index;
            sample = sampleArr[index];
        } else {
            sample = new Sample();
        }
        sample.index = this.nextIndex++;
        sample.weight = weight;
        sample.value = value;
        this.samples.add(sample);
        this.totalWeight += weight;
        // Drop the oldest weight until the total fits into maxWeight
        while (this.totalWeight > this.maxWeight) {
            int excess = this.totalWeight - this.maxWeight;
            Sample sample0 = this.samples.get(0);
            // An oldest sample no heavier than the excess is removed whole; otherwise only the
            // excess is cut from it. Example: with maxWeight 10 holding weights 4 and 4, adding 5
            // gives a total of 13 and an excess of 3, so the oldest is trimmed to 1 and the total
            // returns to 10.
            if (sample0.weight <= excess) {
                this.totalWeight -= sample0.weight;
                this.samples.remove(0);
                if (this.poolSize < 5) {
                    Sample[] sampleArr2 = this.pool;
                    int i2 = this.poolSize;
                    this.poolSize = i2 + 1;
                    sampleArr2[i2] = sample0;
                }
            } else {
                sample0.weight -= excess;
                this.totalWeight -= excess;
            }
        }
    }

    /** Returns the weighted median of the samples, or NaN if there are none. */
    public final float getPercentile() {
        if (this.sortMode != 0) {
            Collections.sort(this.samples, BY_VALUE);
            this.sortMode = 0;
        }
        // Walks the value-sorted samples until the running weight reaches half the total. Example:
        // values 1, 2, 3 with weights 1, 5, 4 give a total of 10 and a target of 5; the running
        // weight goes 1 then 6, so 2 is returned.
        float desiredWeight = ((float) this.totalWeight) * 0.5f;
        int accumulatedWeight = 0;
        for (int i2 = 0; i2 < this.samples.size(); i2++) {
            Sample sample = this.samples.get(i2);
            accumulatedWeight += sample.weight;
            if (((float) accumulatedWeight) >= desiredWeight) {
                return sample.value;
            }
        }
        if (this.samples.isEmpty()) {
            return Float.NaN;
        }
        return this.samples.get(this.samples.size() - 1).value;
    }

    static {
        BY_INDEX = (first, second) -> first.index - second.index;
        BY_VALUE = (first, second) -> Float.compare(first.value, second.value);
    }
}
