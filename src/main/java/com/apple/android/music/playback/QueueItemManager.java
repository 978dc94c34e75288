/*
 * Creates one ItemController per playback queue item on demand and hands out media requests from
 * it. createRequest resolves a request's item id to a queue index and builds the controller
 * through ensureController if needed. It then records the request both in controllerByRequest and
 * in the entry's request list. releaseRequest reverses that and, once an item's last request is
 * gone, drops its controller, callback and item entries. onAttach and onDetach register and
 * unregister this object with the playback controller's listeners and the queue, while
 * enableSources, disableSources and checkErrors apply to every controller in controllersById.
 */
package com.apple.android.music.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackModeContainer;
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded;
import com.apple.android.music.playback.queue.PlaybackQueueListener;
import com.apple.android.music.playback.queue.PlaybackQueueManager;
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl;
import com.apple.android.music.playback.queue.PlaybackQueueUpdate;
import com.apple.android.music.playback.queue.QueueState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class QueueItemManager extends AbstractQueueListener
    implements PlaybackQueueListener, PlayerEvents {

    public final PlaybackQueueManager queueManager;
    public final PlaybackDataSourceConfig itemFactory;
    public final PlaybackAssetRequestManager streamFactory;
    public final AssetRequester assetRequester;
    public final QueueBridge queueListener;
    public final PlayerEvents downstream;
    public final QueueItemCallback controllerSource;
    public final PlaybackMetrics metricsReporter;

    /**
     * Queue item id (Long) to ItemEntry; filled by ensureController, emptied by releaseRequest and
     * onDetach.
     */
    public final HashMap controllersById;
    /**
     * Queue item id to the callback the controller was started with; the same callback is passed
     * back on enable, disable and release.
     */
    public final HashMap callbacksById;
    /**
     * Request to its owning ItemEntry; releaseRequest uses this to find the controller, so a
     * request missing here is ignored.
     */
    public final HashMap controllerByRequest;
    /**
     * Handed to QueueChangeEvent on atomic queue updates; an item's entry is removed along with
     * its last request.
     */
    public final HashMap itemsById;

    public TransferListener transferListener;
    /**
     * Bound to the Looper of the thread that calls onAttach, and created only if none exists; read
     * and written under this object's lock.
     */
    public Handler handler;

    public int queueSlots;
    /**
     * One-shot: the first PrepareRequest from createRequest is started at once and the flag
     * cleared.
     */
    public boolean needsInitialLoad;
    /**
     * Construction time. It is sent to metrics with the first request that finds a queue item,
     * then replaced by a sentinel so it is sent only once.
     */
    public long pendingStartTime = SystemClock.elapsedRealtime();
    public boolean isReady;

    public QueueItemManager(PlaybackQueueManagerImpl queue, PlaybackDataSourceConfig itemFactory,
        PlaybackAssetRequestManager streamFactory, AssetRequester cache,
        int queueSlots, boolean needsInitialLoad, PlaybackMetrics metrics,
        QueueItemCallback controllerSource, PlayerEvents downstream) {
        this.queueManager = queue;
        this.itemFactory = itemFactory;
        this.streamFactory = streamFactory;
        this.assetRequester = cache;
        this.queueSlots = queueSlots;
        this.needsInitialLoad = needsInitialLoad;
        this.metricsReporter = metrics;
        this.controllerSource = controllerSource;
        this.downstream = downstream;
        this.queueListener = new QueueBridge(this, this);
        this.controllersById = new HashMap();
        this.callbacksById = new HashMap();
        this.controllerByRequest = new HashMap();
        this.itemsById = new HashMap();
        queue.addListener(this);
        this.isReady = false;
    }

    @Override
    public final void enableSources() {
        Iterator iter = this.controllersById.keySet().iterator();
        while (iter.hasNext()) {
            Long key = (Long) iter.next();
            ItemEntry entry = (ItemEntry) this.controllersById.get(key);
            if (entry != null) {
                ItemController controller = entry.controller;
                ItemListener listener = (ItemListener) this.callbacksById.get(key);
                controller.enable(listener);
            }
        }
    }

    @Override
    public final void disableSources() {
        Iterator iter = this.controllersById.keySet().iterator();
        while (iter.hasNext()) {
            Long key = (Long) iter.next();
            ItemEntry entry = (ItemEntry) this.controllersById.get(key);
            if (entry != null) {
                ItemController controller = entry.controller;
                ItemListener listener = (ItemListener) this.callbacksById.get(key);
                controller.disable(listener);
            }
        }
    }

    /**
     * Looks up or lazily creates the item's controller, asks it for a request and records the
     * request. Problems are returned as an ErrorRequest rather than thrown: a non-Long uid gives
     * index -1, and an unknown id gives the out-of-range index.
     */
    @Override
    public final MediaPeriod createRequest(MediaPeriodId periodId, TimeSource options, long seekPositionMs) {
        Long itemKey;
        long itemId;
        try {
            itemKey = (Long) periodId.uid;
            itemId = itemKey;
        } catch (Exception e) {
            e.toString();
            return new ErrorRequest(-1);
        }

        int index = this.queueManager.getIndexOfItemId(itemId);
        // getIndexOfItemId can return a negative index for an unknown id; both bounds are checked
        // before getItemAtIndex is used.
        if (index < 0 || index >= this.queueManager.getItemCount()) {
            return new ErrorRequest(index);
        }

        final PlayerQueueItem queueItem = this.queueManager.getItemAtIndex(index);
        ItemEntry entry = (ItemEntry) this.controllersById.get(itemKey);

        if (entry == null) {
            this.ensureController(queueItem);
            entry = (ItemEntry) this.controllersById.get(itemKey);
            // Still missing when ensureController got a null item and created nothing.
            if (entry == null) {
                return new ErrorRequest(index);
            }
        }

        MediaPeriod request = entry.controller.createRequest(periodId, options, seekPositionMs);
        if (this.needsInitialLoad && request instanceof PrepareRequest) {
            this.needsInitialLoad = false;
            ((PrepareRequest) request).start();
        }

        // Registered in both places so releaseRequest can find the entry and tell when its last
        // request is gone.
        this.controllerByRequest.put(request, entry);
        entry.requests.add(request);
        PlayerQueueItem currentItem = this.queueManager.getItemAtIndex(index);
        if (currentItem != null) {
            long now = SystemClock.elapsedRealtime();
            if (this.pendingStartTime != -9223372036854775807L) {
                metricsReporter.startRequest(1, itemId, this.pendingStartTime);
                this.pendingStartTime = -9223372036854775807L;
            }
            // Asset periods have lastBufferedUs set to the elapsedRealtime millisecond value and
            // return without the onMediaItemSet report.
            if (request instanceof PlaybackAssetMediaPeriod) {
                PlaybackAssetMediaPeriod period = (PlaybackAssetMediaPeriod) request;
                period.lastBufferedUs = now;
                return request;
            }
            metricsReporter.onMediaItemSet(itemId, currentItem.getItem(),
                this.queueManager.getTitleAtIndex(index), now);
        }
        return request;
    }

    /**
     * Clears the handler, releases every controller callback and request, empties all maps and
     * unregisters from the queue and the controller's listeners.
     */
    @Override
    public final void onDetach() {
        this.controllersById.size();
        synchronized (this) {
            this.handler = null;
        }
        // Requests are collected first because releaseRequest edits the maps and would disturb the
        // key iteration above.
        ArrayList requests = new ArrayList();
        for (Long key : (Set<Long>) this.controllersById.keySet()) {
            ItemEntry entry = (ItemEntry) this.controllersById.get(key);
            if (entry == null) {
                Checks.fail();
                continue;
            }
            requests.addAll(entry.requests);
            ItemListener callback = (ItemListener) this.callbacksById.get(key);
            if (callback != null) {
                entry.controller.release(callback);
            }
            entry.requests.clear();
        }
        // Cleared before the release loop, so releaseRequest finds no callback and does not
        // release a controller a second time; its map removals still run.
        this.callbacksById.clear();
        for (MediaPeriod request : (ArrayList<MediaPeriod>) requests) {
            Objects.toString(request);
            releaseRequest(request);
        }
        this.controllersById.clear();
        this.callbacksById.clear();
        this.controllerByRequest.clear();
        this.transferListener = null;
        this.queueManager.removeListener(this);

        QueueItemCallback holder = this.controllerSource;
        QueueBridge listener = this.queueListener;
        PlaybackController controller = (PlaybackController) holder.reference.get();
        if (controller == null) {
            return;
        }
        controller.listeners.remove(listener);
    }

    @Override
    public final void checkErrors() {
        for (Long key : (Set<Long>) this.controllersById.keySet()) {
            ItemEntry entry = (ItemEntry) this.controllersById.get(key);
            if (entry != null) {
                entry.controller.checkErrors();
            }
        }
    }

    /**
     * Binds to the calling thread's Looper and registers the bridge listener with the controller.
     * It then rebuilds the current item's controller: any existing one is released, and
     * ensureController stores a fresh entry and callback under the same id.
     */
    @Override
    public final void onAttach(final TransferListener transferListener) {
        synchronized (this) {
            Looper looper = Looper.myLooper();
            if (this.handler == null && looper != null) {
                this.handler = new Handler(looper);
            }
        }
        this.transferListener = transferListener;

        QueueItemCallback holder = this.controllerSource;
        QueueBridge listener = this.queueListener;
        PlaybackController controller = (PlaybackController) holder.reference.get();
        if (controller != null) {
            controller.listeners.add(listener);
        }

        int currentIndex = this.queueManager.getCurrentIndex();
        PlayerQueueItem currentItem = this.queueManager.getItemAtIndex(currentIndex);

        ItemEntry entry = null;
        long itemId = 0L;
        if (currentItem != null) {
            itemId = currentItem.getPlaybackQueueId();
            entry = (ItemEntry) this.controllersById.get(Long.valueOf(itemId));
        }
        if (entry != null) {
            ItemListener callback = (ItemListener) this.callbacksById.get(Long.valueOf(itemId));
            entry.controller.release(callback);
        }

        // A null current item, such as index -1 on an empty queue, creates nothing.
        this.ensureController(currentItem);
    }

    @Override
    public final void onApplyUpdateToAllAtomics(PlaybackQueueManager queue) {
        this.itemsById.size();
        this.dispatchEvent(new QueueChangeEvent(queue, this.itemsById));
    }

    @Override
    public final void onPosition(long positionMs) {
        downstream.onPosition(positionMs);
    }

    @Override
    public final void onItemMovedFromIndex(int index) {}

    @Override
    public final void onItemRemovedAtIndex(int index) {}

    @Override
    public final void onStateChanged(QueueState state) {}

    @Override
    public final void onPrepareForChange(PlaybackQueueManager queue) {}

    @Override
    public final void onReplaceCurrentItem(PlaybackQueueManager queue, PlayerQueueItem item) {}

    @Override
    public final void onQueueChanged(PlaybackQueueManager queue, PlaybackQueueUpdate update) {}

    @Override
    public final void onItemsAdded(PlaybackQueueItemsAdded items) {}

    @Override
    public final void onPlaybackModesDynamicallyChang(PlaybackModeContainer modes) {}

    @Override
    public final void onError(Exception e) {}

    @Override
    public final void onErrorRestoringFromDatabase(Exception e) {}

    /**
     * Unknown requests are ignored. Otherwise the controller releases the request, and when the
     * entry has no requests left, its callback is released and the item is dropped from
     * controllersById, callbacksById and itemsById.
     */
    @Override
    public final void releaseRequest(MediaPeriod request) {
        Objects.toString(request);

        ItemEntry entry = (ItemEntry) this.controllerByRequest.remove(request);
        if (entry == null) {
            Objects.toString(request);
            return;
        }

        ItemController controller = entry.controller;
        controller.releaseRequest(request);
        entry.requests.remove(request);

        if (entry.requests.isEmpty()) {
            long itemId = 0L;
            Set entrySet = this.controllersById.entrySet();
            Iterator iter = entrySet.iterator();
            while (iter.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                // Matches by identity, not equals; if no key maps to this entry, itemId stays 0.
                if (mapEntry.getValue() == entry) {
                    itemId = (Long) mapEntry.getKey();
                    break;
                }
            }

            ItemListener callback = (ItemListener) this.callbacksById.get(itemId);
            if (callback != null) {
                entry.controller.release(callback);
            }

            this.controllersById.remove(Long.valueOf(itemId));
            this.callbacksById.remove(Long.valueOf(itemId));
            this.itemsById.remove(Long.valueOf(itemId));
        }
    }

    /**
     * Builds, starts and registers a new controller for the item, labelled with the title at the
     * item's queue index; a null item is ignored. Any existing entry for the same id is replaced
     * in both maps.
     */
    public final void ensureController(PlayerQueueItem queueItem) {
        if (queueItem == null) {
            return;
        }

        long itemId = queueItem.getPlaybackQueueId();
        int index = this.queueManager.getIndexOfItemId(itemId);
        String providerLabel = this.queueManager.getTitleAtIndex(index);

        PlayerMediaItem mediaItem = queueItem.getItem();
        mediaItem.getSubscriptionStoreId();
        mediaItem.getTitle();

        ItemController controller = new ItemController(mediaItem,
            this.itemFactory, this.streamFactory,
            this.metricsReporter, providerLabel, this.transferListener);

        ItemEntry entry = new ItemEntry(controller);
        // The forwarder carries the item id so events from this controller can be tied back to its
        // queue item.
        ItemEventForwarder forwarder = new ItemEventForwarder(this, itemId);
        CallbackWrapper callback = new CallbackWrapper(forwarder);

        controller.start(callback, this.transferListener);

        this.controllersById.put(itemId, entry);
        this.callbacksById.put(itemId, callback);
    }

    /** Set by the controller when a source failed with ConnectionLostException. */
    public boolean connectionLost;
    /** Whether the current item was reached by a seek (true) or by the previous item ending (false). */
    public boolean seekInitiated;
}
