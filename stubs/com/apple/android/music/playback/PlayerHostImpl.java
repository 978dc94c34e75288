// Stand-in ExoPlayer-shaped type for the playback library: the internal player. On its own handler thread it prepares the media source, makes
// the period of the current window, selects for each renderer the first track it fully supports, feeds the renderers from the period's sample
// streams in a render loop (every 10 ms while playing), moves to the next window when a period ends, and posts its state, position and errors
// to the backend's eventHandler.
package com.apple.android.music.playback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.Arrays;

/**
 * All work runs on one handler thread through messages. Preparing drops the old period and source,
 * then waits for the source's timeline callback before making a period. Once that period reports
 * prepared, each renderer takes the first fully supported track from a group that no earlier
 * renderer claimed. Each work pass renders and takes the position from the last enabled renderer
 * with a clock, or else from the standalone clock. It then asks load control whether to load and
 * moves between states 2, 3 and 4. Prepares and seeks add to pendingAcks, which each update posts
 * and then zeroes; exceptions in message handling stop playback and post EVENT_ERROR.
 */
public final class PlayerHostImpl implements Handler.Callback, BandwidthListener, MediaPeriodCallback {
    public static final int MSG_PREPARE = 0;
    public static final int MSG_SET_PLAY_WHEN_READY = 1;
    public static final int MSG_DO_SOME_WORK = 2;
    public static final int MSG_SEEK_TO = 3;
    public static final int MSG_STOP = 6;
    public static final int MSG_RELEASE = 7;
    public static final int MSG_TRACK_SELECTION_INVALIDATED = 11;
    public static final int MSG_SET_REPEAT_MODE = 12;
    public static final int MSG_SEND_MESSAGE = 14;
    public static final int MSG_QUALITY_CHANGED = 50;
    public static final int MSG_QUEUE_CHANGED = 51;
    public static final int EVENT_UPDATE = 0;
    public static final int EVENT_ERROR = 1;

    /** The playback thread's handler. */
    public static final class HandlerWrapper {
        public final Handler handler;

        HandlerWrapper(Handler handler) {
            this.handler = handler;
        }
    }

    public final HandlerWrapper handlerWrapper;
    public volatile long positionUs;
    public volatile long bufferedPositionUs;
    private final HandlerThread thread;
    private final BaseRenderer[] renderers;
    private final PlaybackLoadControl loadControl;
    private final PlaybackClock standaloneClock;
    private final TimeSource timeSource;
    private final Handler eventHandler;
    private final TransferListener transferListener;
    private final boolean[] enabled;
    private MediaSource source;
    private Timeline timeline = PlaybackTimeline.EMPTY;
    private MediaPeriod period;
    private boolean prepared;
    private boolean playWhenReady;
    private int repeatMode;
    private int state = 1;
    private int windowIndex;
    private int pendingAcks;

    public PlayerHostImpl(BaseRenderer[] renderers, PlaybackLoadControl loadControl, PlaybackClock standaloneClock, TimeSource timeSource,
                          Handler eventHandler, TransferListener transferListener) {
        this.renderers = renderers;
        this.loadControl = loadControl;
        this.standaloneClock = standaloneClock;
        this.timeSource = timeSource;
        this.eventHandler = eventHandler;
        this.transferListener = transferListener;
        enabled = new boolean[renderers.length];
        for (int i = 0; i < renderers.length; i++) renderers[i].index = i;
        thread = new HandlerThread("PlayerHostImpl:Handler", -16);
        thread.start();
        handlerWrapper = new HandlerWrapper(new Handler(thread.getLooper(), this));
    }

    void sendMessage(PlayerMessage message) {
        handlerWrapper.handler.obtainMessage(MSG_SEND_MESSAGE, message).sendToTarget();
    }

    public void release() {
        handlerWrapper.handler.sendEmptyMessage(MSG_RELEASE);
    }

    /** Bandwidth changes may change the best track: selections are made again. */
    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        handlerWrapper.handler.sendEmptyMessage(MSG_TRACK_SELECTION_INVALIDATED);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_PREPARE:
                    prepare(msg.obj, msg.arg1 != 0);
                    break;
                case MSG_SET_PLAY_WHEN_READY:
                    playWhenReady = msg.arg1 != 0;
                    if (state == 3) {
                        if (playWhenReady) startRenderers();
                        else stopRenderers();
                    }
                    handlerWrapper.handler.sendEmptyMessage(MSG_DO_SOME_WORK);
                    break;
                case MSG_DO_SOME_WORK:
                    doSomeWork();
                    break;
                case MSG_SEEK_TO:
                    long[] seek = (long[]) msg.obj;
                    pendingAcks++;
                    seekTo((int) seek[0], seek[1]);
                    break;
                case MSG_STOP:
                    stopInternal();
                    break;
                case MSG_RELEASE:
                    stopInternal();
                    thread.quit();
                    break;
                case MSG_TRACK_SELECTION_INVALIDATED:
                case MSG_QUALITY_CHANGED:
                case MSG_QUEUE_CHANGED:
                    if (prepared) selectTracks();
                    break;
                case MSG_SET_REPEAT_MODE:
                    repeatMode = msg.arg1;
                    break;
                case MSG_SEND_MESSAGE:
                    PlayerMessage message = (PlayerMessage) msg.obj;
                    message.target.setOption(message.type, message.payload);
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            fail(e);
        }
        return true;
    }

    private void fail(Exception e) {
        stopInternal();
        eventHandler.obtainMessage(EVENT_ERROR, e).sendToTarget();
    }

    private void prepare(Object mediaSource, boolean resetPosition) {
        pendingAcks++;
        releasePeriod();
        if (resetPosition) {
            windowIndex = 0;
            positionUs = 0;
        }
        timeline = PlaybackTimeline.EMPTY;
        if (source != null) source.releaseSource();
        source = mediaSource instanceof MediaSource ? (MediaSource) mediaSource : null;
        setState(2);
        if (source != null) {
            // The timeline comes back on this thread; the first one makes the period.
            source.prepareSource((refreshed, newTimeline) -> {
                timeline = newTimeline;
                try {
                    if (period == null) createPeriod();
                } catch (RuntimeException e) {
                    fail(e);
                }
                postUpdate(0);
            }, transferListener);
        }
        postUpdate(0);
    }

    private void createPeriod() {
        Object uid = windowIndex < timeline.getPeriodCount() ? timeline.getUid(windowIndex) : windowIndex;
        period = source.createPeriod(new MediaPeriodId(uid, windowIndex), timeSource, positionUs / 1000);
        prepared = false;
        period.prepare(this, positionUs);
        handlerWrapper.handler.sendEmptyMessage(MSG_DO_SOME_WORK);
    }

    @Override
    public void onPrepared(MediaPeriod preparedPeriod) {
        if (preparedPeriod != period) return;
        prepared = true;
        try {
            selectTracks();
        } catch (RuntimeException e) {
            fail(e);
        }
        handlerWrapper.handler.sendEmptyMessage(MSG_DO_SOME_WORK);
    }

    @Override
    public void onContinueLoadingRequested(SequenceableLoader source) {
        handlerWrapper.handler.sendEmptyMessage(MSG_DO_SOME_WORK);
    }

    /** Gives each renderer the first format of the period's groups it fully supports (4); the others stay disabled. */
    private void selectTracks() {
        disableRenderers();
        TrackGroupArray groups = period.getTrackGroups();
        TrackSelection[] selections = new TrackSelection[renderers.length];
        Format[] formats = new Format[renderers.length];
        boolean[] used = new boolean[groups.length];
        for (int r = 0; r < renderers.length; r++) {
            for (int g = 0; g < groups.length && selections[r] == null; g++) {
                if (used[g]) continue;
                for (int t = 0; t < groups.get(g).size; t++) {
                    if (renderers[r].supportsFormat(groups.get(g).getFormat(t)) == 4) {
                        selections[r] = new FallbackTrackSelection(groups.get(g), new int[] {t}, 0);
                        formats[r] = groups.get(g).getFormat(t);
                        used[g] = true;
                        break;
                    }
                }
            }
        }
        SampleStream[] streams = new SampleStream[renderers.length];
        boolean[] resetFlags = new boolean[renderers.length];
        positionUs = period.selectTracks(selections, new boolean[renderers.length], streams, resetFlags, positionUs);
        for (int r = 0; r < renderers.length; r++) {
            if (streams[r] == null) continue;
            BaseRenderer renderer = renderers[r];
            renderer.stream = streams[r];
            renderer.readToEnd = false;
            renderer.renderState = 1;
            renderer.onEnabled(false);
            renderer.onStreamChanged(new Format[] {formats[r]}, 0);
            renderer.onPositionReset(positionUs, false);
            enabled[r] = true;
        }
        if (state == 3 && playWhenReady) startRenderers();
    }

    private void doSomeWork() throws Exception {
        handlerWrapper.handler.removeMessages(MSG_DO_SOME_WORK);
        if (period == null) return;
        if (!prepared) {
            period.maybeThrowPrepareError();
            scheduleWork(10);
            return;
        }
        MediaClockProvider rendererClock = null;
        for (int i = 0; i < renderers.length; i++) {
            if (enabled[i] && renderers[i].getMediaClock() != null) rendererClock = renderers[i].getMediaClock();
        }
        if (state == 3 && playWhenReady) {
            positionUs = rendererClock != null ? rendererClock.getPositionUs() : standaloneClock.getPositionUs();
        }
        long buffered = period.getBufferedPositionUs();
        bufferedPositionUs = buffered == Long.MIN_VALUE ? positionUs : Math.max(buffered, positionUs);
        if (loadControl.shouldContinueLoading(bufferedPositionUs - positionUs)) period.continueLoading(positionUs);
        boolean allReady = true;
        boolean allEnded = true;
        boolean anyEnabled = false;
        long elapsedRealtimeUs = SystemClock.elapsedRealtime() * 1000;
        for (int i = 0; i < renderers.length; i++) {
            if (!enabled[i]) continue;
            anyEnabled = true;
            renderers[i].render(positionUs, elapsedRealtimeUs);
            allReady &= renderers[i].isReady();
            allEnded &= renderers[i].isEnded();
        }
        if (anyEnabled && allEnded) {
            if (!advanceWindow()) {
                stopRenderers();
                setState(4);
                postUpdate(0);
                return;
            }
        } else if (state == 2 && allReady) {
            setState(3);
            if (playWhenReady) startRenderers();
            postUpdate(0);
        } else if (state == 3 && !allReady) {
            stopRenderers();
            setState(2);
            postUpdate(0);
        }
        scheduleWork(state == 3 && playWhenReady || state == 2 ? 10 : 1000);
    }

    /** Moves to the next window (or back to 0 when repeating all); false when there is none. */
    private boolean advanceWindow() {
        int next = repeatMode == 1 ? windowIndex : windowIndex + 1;
        if (next >= timeline.getWindowCount()) {
            if (repeatMode != 2) return false;
            next = 0;
        }
        releasePeriod();
        windowIndex = next;
        positionUs = 0;
        standaloneClock.resetPosition(0);
        setState(2);
        createPeriod();
        postUpdate(1);
        return true;
    }

    private void seekTo(int newWindowIndex, long newPositionUs) {
        if (newWindowIndex != windowIndex || period == null) {
            releasePeriod();
            windowIndex = newWindowIndex;
            positionUs = newPositionUs;
            if (source != null && timeline.getWindowCount() > 0) {
                setState(2);
                createPeriod();
            }
        } else {
            positionUs = prepared ? period.seekToUs(newPositionUs) : newPositionUs;
            for (int i = 0; i < renderers.length; i++) {
                if (enabled[i]) renderers[i].onPositionReset(positionUs, false);
            }
        }
        standaloneClock.resetPosition(positionUs);
        postUpdate(2 | 1 << 2);
        handlerWrapper.handler.sendEmptyMessage(MSG_DO_SOME_WORK);
    }

    private void stopInternal() {
        releasePeriod();
        if (source != null) source.releaseSource();
        source = null;
        timeline = PlaybackTimeline.EMPTY;
        setState(1);
        postUpdate(0);
    }

    private void releasePeriod() {
        disableRenderers();
        if (period != null) source.releasePeriod(period);
        period = null;
        prepared = false;
    }

    private void startRenderers() {
        standaloneClock.start();
        for (int i = 0; i < renderers.length; i++) {
            if (enabled[i] && renderers[i].renderState == 1) {
                renderers[i].renderState = 2;
                renderers[i].onStarted();
            }
        }
    }

    private void stopRenderers() {
        standaloneClock.stop();
        for (int i = 0; i < renderers.length; i++) {
            if (enabled[i] && renderers[i].renderState == 2) {
                renderers[i].renderState = 1;
                renderers[i].onStopped();
            }
        }
    }

    private void disableRenderers() {
        stopRenderers();
        for (int i = 0; i < renderers.length; i++) {
            if (!enabled[i]) continue;
            renderers[i].renderState = 0;
            renderers[i].onDisabled();
            renderers[i].stream = null;
            enabled[i] = false;
        }
        Arrays.fill(enabled, false);
    }

    private void setState(int newState) {
        state = newState;
    }

    private void scheduleWork(long delayMs) {
        handlerWrapper.handler.sendEmptyMessageDelayed(MSG_DO_SOME_WORK, delayMs);
    }

    /** Posts the state with the operations acknowledged since the last post; flags as MediaPlayerBackend.handleEvent reads them. */
    private void postUpdate(int flags) {
        MediaPlayerBackend.PlaybackInfo info = new MediaPlayerBackend.PlaybackInfo(timeline, state, windowIndex, positionUs / 1000,
                MediaPlayerBackend.TIME_UNSET);
        eventHandler.obtainMessage(EVENT_UPDATE, pendingAcks, flags, info).sendToTarget();
        pendingAcks = 0;
    }
}
