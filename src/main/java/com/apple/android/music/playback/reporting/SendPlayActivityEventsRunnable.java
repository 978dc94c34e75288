/*
 * Enqueues a SEND_PLAY_ACTIVITY_EVENTS intent for ReportingServiceApi26 when run, turning a
 * delayed main-thread post into job work; the job id 1000 equals ReportingServiceApi26.JOB_ID.
 */
package com.apple.android.music.playback.reporting;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public final class SendPlayActivityEventsRunnable implements Runnable {
    public final Context context;

    public SendPlayActivityEventsRunnable(final Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Intent intent = new Intent();
        intent.setAction("com.apple.android.music.playback.reporting.SEND_PLAY_ACTIVITY_EVENTS");
        JobIntentService.enqueueWork(context, ReportingServiceApi26.class, 1000, intent);
    }
}
