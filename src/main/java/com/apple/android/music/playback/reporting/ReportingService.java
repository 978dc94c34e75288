/*
 * Queues play-activity events from started intents onto a dedicated handler thread, where each is
 * stored through PlayActivityReporter and a send is triggered now or 90 seconds later.
 * onStartCommand only posts messages, and handleMessage does all reporter and database work, so
 * those calls stay on one thread. onCreate must run first to build the thread, handler, player
 * context and reporter. onDestroy queues a close of the reporter's database behind any messages
 * already due, then stops the thread.
 */
package com.apple.android.music.playback.reporting;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.apple.android.music.playback.PlayActivityEvent;
import com.apple.android.music.playback.PlayActivityReporter;
import com.apple.android.music.playback.player.MediaPlayerContext;
import com.apple.android.music.playback.player.MediaPlayerContextFactory;

public final class ReportingService extends Service implements Handler.Callback  {
    //**********************************************************************************************
    // Data Members
    //**********************************************************************************************
    public MediaPlayerContext playerContext;
    public PlayActivityReporter reporter;

    public HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper and cleared in onDestroy; handleMessage copies it to a local
     * and checks for null before scheduling sends.
     */
    public Handler handler;

    //**********************************************************************************************
    // Service
    //**********************************************************************************************
    @Override
    public final void onCreate() {
        handlerThread = new HandlerThread("ReportingService:Handler", Thread.MAX_PRIORITY);
        handlerThread.start();

        // Passing this as the callback routes every message to handleMessage on the handler thread
        // rather than on the caller's thread.
        handler = new Handler(handlerThread.getLooper(), this);

        playerContext = MediaPlayerContextFactory.createPlayerContext(getApplicationContext());
        reporter = new PlayActivityReporter(playerContext);
    }

    @Override
    public final void onDestroy() {
        // The close message is queued before quitSafely so it is still delivered; quitSafely
        // handles messages already due and drops delayed ones, so a pending 90-second send is
        // discarded.
        handler.obtainMessage(MSG_CLOSE).sendToTarget();

        handlerThread.quitSafely();

        // A queued event handled after this point is still added to the reporter but schedules no
        // send, because handleMessage sees a null handler.
        handler = null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, or any other action, is ignored; only the play-activity action with a
            // non-null parcelable event posts work.
            if (intent != null && PLAY_ACTIVITY.equals(intent.getAction())) {
                PlayActivityEvent playActivityEvent = intent.getParcelableExtra(EXTRA_PLAY_ACTIVITY_EVENT);
                if (playActivityEvent != null) {
                    handler.obtainMessage(MSG_HANDLE_PLAY_ACTIVITY_EVENT, playActivityEvent).sendToTarget();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The system does not recreate the service with a null intent after killing it, so intents
        // that were not yet posted are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }

    //**********************************************************************************************
    // Handler.Callback
    //**********************************************************************************************
    @Override
    public final boolean handleMessage(final Message msg) {
        // Unknown message codes return false so the Handler treats them as not handled.
        boolean status = true;
        switch (msg.what) {
            case MSG_HANDLE_PLAY_ACTIVITY_EVENT:
                PlayActivityEvent playActivityEvent = (PlayActivityEvent) msg.obj;
                reporter.addEvent(playActivityEvent);

                final Handler currentHandler = handler;
                if (currentHandler != null) {
                    // Events of type 1, or of type 0 with end reason 3, send at once; all others schedule
                    // a send 90 s later. No pending send is removed, so several sends can run.
                    if (playActivityEvent.eventType == 1
                            || (playActivityEvent.eventType == 0
                            && playActivityEvent.eventEndReasonType == 3)

                            ) {
                                // Send the event immediately.
                                currentHandler.sendEmptyMessage(MSG_SEND_PLAY_ACTIVITY_EVENTS);
                            } else {
                                // 90 seconds in milliseconds.
                                final long sendDelay = 90000L;

                                // Delay sending the events.
                                currentHandler.sendEmptyMessageDelayed(MSG_SEND_PLAY_ACTIVITY_EVENTS, sendDelay);
                                // This break leaves the switch directly, so the outer break below
                                // is only reached on the immediate-send path.
                                break;
                            }

                }
                break;

            case MSG_SEND_PLAY_ACTIVITY_EVENTS:
                // When canSendPlayActivity() returns false this send is skipped, and nothing here schedules a retry.
                if (playerContext.canSendPlayActivity()) {
                    reporter.sendEvents();
                }
                break;

            case MSG_CLOSE:
                // Runs on the handler thread after earlier due messages, so no reporter work
                // queued before the close follows it.
                reporter.database.close();
                break;

            default:
                status = false;
                break;
        }

        return status;
    }

    //**********************************************************************************************
    // Constants
    //**********************************************************************************************
    private static final int MSG_HANDLE_PLAY_ACTIVITY_EVENT = 1;
    private static final int MSG_SEND_PLAY_ACTIVITY_EVENTS = 2;
    private static final int MSG_CLOSE = 3;

    /**
     * Action matched in onStartCommand; ReportingServiceApi26 compares against the same string.
     */
    private static final String PLAY_ACTIVITY = "com.apple.android.music.playback.reporting.PLAY_ACTIVITY";
    /**
     * Public so ReportingServiceApi26 reads the parcelable event under the same key.
     */
    public static final String EXTRA_PLAY_ACTIVITY_EVENT = "playActivityEvent";
}
