// Stand-in ExoPlayer-shaped type for the playback library: the image renderers' output, kept for the listeners and the queue registered on it.
package com.apple.android.music.playback;

import com.apple.android.music.playback.queue.PlaybackQueueManager;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ImageOutputDispatcher {
    public final CopyOnWriteArraySet<ImageOutputListener> listeners = new CopyOnWriteArraySet<>();
    public PlaybackQueueManager queue;

    public void addOutputListener(ImageOutputListener listener) {
        listeners.add(listener);
    }

    public void addQueueListener(PlaybackQueueManager queue) {
        this.queue = queue;
    }
}
