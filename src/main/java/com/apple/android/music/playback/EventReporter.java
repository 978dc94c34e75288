package com.apple.android.music.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.apple.android.music.playback.reporting.ReportingService;
import com.apple.android.music.playback.reporting.ReportingServiceApi26;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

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
        Intent intent = new Intent(PLAY_ACTIVITY).putExtra(ReportingService.EXTRA_PLAY_ACTIVITY_EVENT, new cl(item));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, ReportingServiceApi26.class, ReportingServiceApi26.JOB_ID, intent);
        } else {
            context.startService(intent.setClass(context, ReportingService.class));
        }
        pafEntry = new PafEventEntry(item);
    }
}
