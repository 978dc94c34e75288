package com.apple.android.music.playback;

/** The callback a queue item's controller is started with: passes its refreshes to the item's forwarder. */
public final class CallbackWrapper implements ItemListener {
    private final ItemEventForwarder forwarder;

    public CallbackWrapper(ItemEventForwarder forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void onItemRefreshed() {
        forwarder.forward();
    }
}
