/*
 * When a library provider has pending items, builds a cursor for them and then drops the item
 * list. Nothing happens when the list is null or empty. The swap happens only when loading from
 * index 0 returns something other than 0, and it is done under the provider's lock, so code that
 * locks the provider sees cursor and items change together.
 */
package com.apple.android.music.playback.queue;

import com.apple.android.music.playback.CursorProvider;

/**
 * @hide
 */
public final class LibraryPendingItemsTask implements Runnable {
    public final LibraryPlaybackQueueItemProvider provider;

    public LibraryPendingItemsTask(final LibraryPlaybackQueueItemProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void run() {
        final int loadFrom = 0;
        if (this.provider.items != null) {
            if (!this.provider.items.isEmpty()) {
                final CursorProvider cursorProvider = new CursorProvider((this.provider.queueManager));
                if (cursorProvider.load(this.provider, this.provider.items, loadFrom) != loadFrom) {
                    synchronized (this.provider) {
                        this.provider.cursor = cursorProvider.createCursor(this.provider);
                        this.provider.items = null;
                    }
                }
            }
        }

    }
}
