// Stand-in ExoPlayer-shaped type for the playback library: the bandwidth listeners an event is sent to.
package com.apple.android.music.playback;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerSet {
    public interface Event {
        void send(BandwidthListener listener);
    }

    private final CopyOnWriteArrayList<BandwidthListener> listeners = new CopyOnWriteArrayList<>();

    public void add(BandwidthListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void sendEvent(Event event) {
        for (BandwidthListener listener : listeners) {
            event.send(listener);
        }
    }
}
