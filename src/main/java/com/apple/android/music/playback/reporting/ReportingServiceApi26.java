/*
 * JobIntentService counterpart of ReportingService: onHandleWork receives each enqueued intent on
 * the worker thread and either stores a play-activity event or sends the stored events. Delayed
 * sends are not held in this service; a SendPlayActivityEventsRunnable posted on the main looper
 * enqueues a fresh SEND_PLAY_ACTIVITY_EVENTS intent after 90 seconds, so that send may be handled
 * by a later instance.
 */
package com.apple.android.music.playback.reporting;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.apple.android.music.playback.PlayActivityEvent;
import com.apple.android.music.playback.PlayActivityReporter;
import com.apple.android.music.playback.player.MediaPlayerContext;
import com.apple.android.music.playback.player.MediaPlayerContextFactory;

public class ReportingServiceApi26 extends JobIntentService {
    /**
     * Job id this service is enqueued under; SendPlayActivityEventsRunnable passes the same value
     * as a literal.
     */
    public static final int JOB_ID = 1000;
    private static final String PLAY_ACTIVITY = "com.apple.android.music.playback.reporting.PLAY_ACTIVITY";
    private static final String SEND_PLAY_ACTIVITY_EVENTS =
            "com.apple.android.music.playback.reporting.SEND_PLAY_ACTIVITY_EVENTS";

    public MediaPlayerContext playerContext;
    public PlayActivityReporter reporter;
    public Handler handler;

    //**********************************************************************************************
    // Service
    //**********************************************************************************************
    @Override
    public final void onCreate() {
        super.onCreate();

        playerContext = MediaPlayerContextFactory.createPlayerContext(getApplicationContext());
        reporter = new PlayActivityReporter(playerContext);
        // Main-looper handler used only to time delayed sends; the posted runnable does no
        // reporter work itself.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Each instance builds its own reporter in onCreate, so a later enqueued intent gets a new
        // one after this close.
        reporter.database.close();
    }

    @Override
    public final void onHandleWork(Intent intent) {
        try {
            String action = intent.getAction();

            // Any other action is ignored.
            if (PLAY_ACTIVITY.equals(action)) {
                PlayActivityEvent playActivityEvent = intent.getParcelableExtra(ReportingService.EXTRA_PLAY_ACTIVITY_EVENT);
                if (playActivityEvent != null) {
                    handlePlayActivityEvent(playActivityEvent);
                }
            } else if (SEND_PLAY_ACTIVITY_EVENTS.equals(action)) {
                if (playerContext.canSendPlayActivity()) {
                    reporter.sendEvents();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called on the worker thread; the immediate path sends here, while the delayed path leaves
     * the send to a later onHandleWork call. No earlier delayed post is cancelled, so several
     * events can each trigger a send.
     */
    public final void handlePlayActivityEvent(PlayActivityEvent playActivityEvent) {
        reporter.addEvent(playActivityEvent);

        // 90 seconds in milliseconds.
        final long sendDelay = 90000L;

        if (playActivityEvent.eventType == 1
                || (playActivityEvent.eventType == 0
                && playActivityEvent.eventEndReasonType == 3)) {
            // Send the event immediately.
            if (playerContext.canSendPlayActivity()) {
                reporter.sendEvents();
            }
        } else {
            // Delay sending the events.
            final SendPlayActivityEventsRunnable runnable =
                    new SendPlayActivityEventsRunnable(getApplicationContext());
            handler.postDelayed(runnable, sendDelay);
        }
    }
}
