// Stand-in ExoPlayer-shaped type for the playback library: the text renderer's output, kept for the listeners registered on it.
package com.apple.android.music.playback;

import java.util.concurrent.CopyOnWriteArraySet;

public final class TextOutputDispatcher {
    public final CopyOnWriteArraySet<TextOutputListener> listeners = new CopyOnWriteArraySet<>();

    public void addOutputListener(TextOutputListener listener) {
        listeners.add(listener);
    }
}
