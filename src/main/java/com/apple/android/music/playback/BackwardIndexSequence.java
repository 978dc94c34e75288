package com.apple.android.music.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The indexes 0 .. count - 1 in shuffled order, starting with first when it is one of them.
 */
public final class BackwardIndexSequence implements IndexSequence {
    private final List<Integer> order = new ArrayList<>();
    private int position;

    public BackwardIndexSequence(int first, int count) {
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (first >= 0 && first < count) {
            order.remove(Integer.valueOf(first));
            order.add(0, first);
        }
    }

    @Override
    public int next() {
        return position < order.size() ? order.get(position++) : -1;
    }
}
