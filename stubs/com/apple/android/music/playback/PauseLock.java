// Stand-in ExoPlayer-shaped type for the playback library: a gate loading waits on while it is closed.
package com.apple.android.music.playback;

public final class PauseLock {
    public boolean isOpen = true;

    public synchronized void close() {
        isOpen = false;
    }

    public synchronized void open() {
        isOpen = true;
        notifyAll();
    }
}
