package com.apple.android.music.playback;

import java.util.ArrayList;

/** A queue item's controller with the requests issued through it and not yet released. */
public final class ItemEntry {
    public final ItemController controller;
    public final ArrayList<MediaPeriod> requests = new ArrayList<>();

    public ItemEntry(ItemController controller) {
        this.controller = controller;
    }
}
