package com.apple.android.music.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl;
import com.apple.android.music.playback.reporting.ReportingService;
import com.apple.android.music.playback.reporting.ReportingServiceApi26;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the play-activity events of the items played and hands each committed one to the
 * reporting service, which stores it in the pafevents table and sends it on.
 */
public final class EventReporter {
    private static final String PLAY_ACTIVITY = "com.apple.android.music.playback.reporting.PLAY_ACTIVITY";

    public final Context context;
    public WeakReference queueRef;
    public long sessionId;
    public MediaItemMetadata pendingItem;
    public MediaItemMetadata currentItem;
    public long baseOffset;
    /** The last committed event. */
    public PafEventEntry pafEntry;
    public int segmentIndex;
    public final Map<Long, Format> formatsByPosition = new HashMap<>();

    private EventReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EventReporter create(Context context) {
        return new EventReporter(context);
    }

    public final void attach(WeakReference queueRef) {
        this.queueRef = queueRef;
    }

    public final void commitItem(MediaItemMetadata item) {
        Intent intent = new Intent(PLAY_ACTIVITY).putExtra(ReportingService.EXTRA_PLAY_ACTIVITY_EVENT, new PlayActivityEvent(item));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, ReportingServiceApi26.class, ReportingServiceApi26.JOB_ID, intent);
        } else {
            context.startService(intent.setClass(context, ReportingService.class));
        }
        pafEntry = new PafEventEntry(item);
    }

    /**
     * Play of item begins: a start event (type 1) is committed for it, and it stays the pending
     * item whose end the next events report. A resume after a stop starts where the stop was.
     */
    public final void reportPlaybackStart(PlaybackEngine player, long position, long positionAtStop,
                                          boolean transition, PlayerQueueItem item) {
        PlaybackQueueManagerImpl queue = queueRef == null ? null : (PlaybackQueueManagerImpl) queueRef.get();
        if (item == null || queue == null) {
            return;
        }
        long queueId = item.getPlaybackQueueId();
        PlaybackQueueItemProvider provider;
        synchronized (queue) {
            provider = queue.providers.get((int) (queueId >> 32));
        }
        if (provider == null) {
            return;
        }
        MediaItemMetadata metadata = new MediaItemMetadata();
        provider.fillPlayerItem(metadata, (int) (queueId & 0xffffffffL));
        metadata.storeFrontId = PlayerSessionBuilder.getInstance(context).getStoreFrontId();
        metadata.clientAppPackageName = context.getPackageName();
        metadata.eventType = 1;
        metadata.itemStartPosition = Math.max(positionAtStop != -1L ? positionAtStop : position, 0L);
        metadata.itemEndPosition = metadata.itemStartPosition;
        applyMetadata(player, metadata);
        synchronized (this) {
            commitItem(metadata);
        }
        currentItem = metadata;
        pendingItem = metadata;
    }

    /**
     * An event in the pending item's play (type is its end reason: 3/4 stop, 7 played to the end,
     * 2/14 skip, 10 error, 12/13 seek) is committed as an end event at position.
     */
    public final void reportEvent(PlaybackEngine player, int type, long sessionId, long position, boolean isLive,
                                  byte[] timedMetadata, int index) {
        MediaItemMetadata metadata = pendingItem;
        if (metadata != null) {
            metadata.eventEndReasonType = type;
            commitEnd(player, metadata, position, timedMetadata);
        }
    }

    /** The pending item's play ended at position (its played length) for no reported reason. */
    public final void reportItemEnd(PlaybackEngine player, long position, boolean isLiveRadio, byte[] timedMetadata,
                                    int index) {
        MediaItemMetadata metadata = pendingItem;
        if (metadata != null) {
            metadata.eventEndReasonType = 0;
            commitEnd(player, metadata, position, timedMetadata);
            pendingItem = null;
        }
    }

    private void commitEnd(PlaybackEngine player, MediaItemMetadata metadata, long position, byte[] timedMetadata) {
        metadata.eventType = 0;
        metadata.itemEndPosition = Math.max(position, 0L);
        metadata.timedMetadata = timedMetadata;
        metadata.segment = segmentIndex;
        applyMetadata(player, metadata);
        synchronized (this) {
            commitItem(metadata);
        }
    }

    /** Stamps an event with the time it is reported and the zone offset (in seconds) at that time. */
    public static void applyMetadata(PlaybackEngine player, MediaItemMetadata metadata) {
        metadata.timestamp = System.currentTimeMillis();
        metadata.timeZoneOffset = TimeZone.getDefault().getOffset(metadata.timestamp) / 1000;
    }
}
