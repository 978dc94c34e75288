// Stand-in ExoPlayer-shaped type for the playback library: the player the playback component drives. Commands go to the internal player
// (PlayerHostImpl) on its own playback thread; its state updates come back on eventHandler (application looper), are applied to playbackInfo
// and reported to the listener. Times are in milliseconds here, microseconds on the playback thread.
package com.apple.android.music.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayDeque;

public final class MediaPlayerBackend implements PlayerBase {
    public static final long TIME_UNSET = -9223372036854775807L;

    /** What the player is doing: its timeline, state (1 idle, 2 buffering, 3 ready, 4 ended), window and times. */
    public static final class PlaybackInfo {
        public final Timeline timeline;
        public final int playbackState;
        public final int windowIndex;
        public final long positionMs;
        public final long durationMs;

        public PlaybackInfo(Timeline timeline, int playbackState, int windowIndex, long positionMs, long durationMs) {
            this.timeline = timeline;
            this.playbackState = playbackState;
            this.windowIndex = windowIndex;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
        }
    }

    public static final class PlaybackParameters {
        public final float speed;

        public PlaybackParameters(float speed) {
            this.speed = speed;
        }
    }

    public final BaseRenderer[] renderers;
    public final TimeSource clock;
    public final Handler applicationHandler;
    public final Handler eventHandler;
    public final PlayerHostImpl internalPlayer;
    public final PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    public PlayerEvents listener;
    public PlaybackInfo playbackInfo = new PlaybackInfo(PlaybackTimeline.EMPTY, 1, 0, 0, TIME_UNSET);
    public Object mediaSource;
    public boolean hasPendingPrepare;
    public int pendingOperations;
    public boolean playWhenReady;
    public int repeatMode;
    public boolean shuffleModeEnabled;
    private final ArrayDeque<Runnable> pendingNotifications = new ArrayDeque<>();

    public MediaPlayerBackend(BaseRenderer[] renderers, TrackSelectionHolder trackSelectionHolder, PlaybackLoadControl loadControl,
                              PlaybackClock mediaClock, Allocator qualityPreferences, TimeSource timeSource, Looper looper) {
        this.renderers = renderers;
        this.clock = timeSource;
        applicationHandler = new Handler(looper);
        eventHandler = new Handler(looper, this::handleEvent);
        internalPlayer = new PlayerHostImpl(renderers, loadControl, mediaClock, timeSource, eventHandler, qualityPreferences.asMeter());
        trackSelectionHolder.listener = internalPlayer;
    }

    /** The playback thread is started by the constructor; nothing else needs setting up. */
    @Override
    public void initialize() {
    }

    public void addListener(PlayerEvents listener) {
        this.listener = listener;
    }

    public Looper getPlaybackLooper() {
        return internalPlayer.handlerWrapper.handler.getLooper();
    }

    public PlaybackInfo getState() {
        return playbackInfo;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackInfo.playbackState;
    }

    public boolean isPlaying() {
        return playWhenReady && playbackInfo.playbackState == 3;
    }

    public int getCurrentWindowIndex() {
        return playbackInfo.windowIndex;
    }

    public long getCurrentPosition() {
        return pendingOperations > 0 ? playbackInfo.positionMs : internalPlayer.positionUs / 1000;
    }

    public long getBufferedPosition() {
        return pendingOperations > 0 ? playbackInfo.positionMs : internalPlayer.bufferedPositionUs / 1000;
    }

    public long getDuration() {
        return playbackInfo.durationMs;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        internalPlayer.handlerWrapper.handler.obtainMessage(PlayerHostImpl.MSG_SET_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0)
                .sendToTarget();
        int state = playbackInfo.playbackState;
        notifyListener(() -> { if (listener != null) listener.updatePlaybackState(state, playWhenReady); });
    }

    public void setRepeatMode(int repeatMode) {
        if (this.repeatMode == repeatMode) return;
        this.repeatMode = repeatMode;
        internalPlayer.handlerWrapper.handler.obtainMessage(PlayerHostImpl.MSG_SET_REPEAT_MODE, repeatMode, 0).sendToTarget();
        if (listener != null) listener.notifyBufferingUpdate(repeatMode);
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (this.shuffleModeEnabled == shuffleModeEnabled) return;
        this.shuffleModeEnabled = shuffleModeEnabled;
        if (listener != null) listener.notifyBufferedPosition(shuffleModeEnabled ? 1 : 0);
    }

    /** Seeks to a window; TIME_UNSET starts it from its beginning. */
    public void seekTo(int windowIndex, long positionMs) {
        pendingOperations++;
        long positionUs = positionMs == TIME_UNSET ? 0 : positionMs * 1000;
        internalPlayer.handlerWrapper.handler.obtainMessage(PlayerHostImpl.MSG_SEEK_TO, new long[] {windowIndex, positionUs})
                .sendToTarget();
        applyState(new PlaybackInfo(playbackInfo.timeline, playbackInfo.playbackState, windowIndex, positionUs / 1000,
                playbackInfo.durationMs), windowIndex != playbackInfo.windowIndex, 1, 2, false);
    }

    /** Stops playback; mediaSource is kept, so the same source can be prepared again. */
    public void stop() {
        internalPlayer.handlerWrapper.handler.sendEmptyMessage(PlayerHostImpl.MSG_STOP);
        applyState(resetState(false, false, false, 1), false, 4, 1, false);
    }

    /** The state after a prepare or stop: position back to 0, timeline emptied, as asked. */
    public PlaybackInfo resetState(boolean resetPosition, boolean resetState, boolean resetError, int playbackState) {
        return new PlaybackInfo(resetState ? PlaybackTimeline.EMPTY : playbackInfo.timeline, playbackState,
                resetPosition ? 0 : playbackInfo.windowIndex, resetPosition ? 0 : getCurrentPosition(),
                resetState ? TIME_UNSET : playbackInfo.durationMs);
    }

    public PlaybackInfo resetPlaybackInfo(boolean resetPosition, boolean resetState, boolean resetError, int playbackState) {
        return resetState(resetPosition, resetState, resetError, playbackState);
    }

    /** Takes info as the current state and reports what changed: the window or timeline, the state, a finished seek. */
    public void applyState(PlaybackInfo info, boolean positionDiscontinuity, int discontinuityReason, int timelineChangeReason,
                           boolean seekProcessed) {
        PlaybackInfo old = playbackInfo;
        playbackInfo = info;
        boolean pwr = playWhenReady;
        notifyListener(() -> {
            if (listener == null) return;
            PlaybackTimeline timeline = info.timeline instanceof PlaybackTimeline ? (PlaybackTimeline) info.timeline
                    : new PlaybackTimeline(info.timeline.getWindowCount());
            if (positionDiscontinuity) {
                listener.onTimelineChanged(timeline, discontinuityReason);
            } else if (info.timeline != old.timeline && !timeline.isEmpty()) {
                listener.onTimelineChanged(timeline, timelineChangeReason);
            }
            if (info.playbackState != old.playbackState) listener.updatePlaybackState(info.playbackState, pwr);
            if (seekProcessed) listener.onSeekProcessed();
        });
    }

    /** A change made from inside a listener call is told after that call returns, so the listener sees changes in order. */
    private void notifyListener(Runnable notification) {
        boolean notifying = !pendingNotifications.isEmpty();
        pendingNotifications.addLast(notification);
        if (notifying) return;
        while (!pendingNotifications.isEmpty()) {
            pendingNotifications.peekFirst().run();
            pendingNotifications.removeFirst();
        }
    }

    /** Updates from the playback thread: arg1 operations acknowledged, arg2 flags (1 position discontinuity, 2 seek processed, reason << 2). */
    private boolean handleEvent(Message msg) {
        if (msg.what == PlayerHostImpl.EVENT_ERROR) {
            if (listener != null) listener.onPlayerError((Exception) msg.obj);
            return true;
        }
        pendingOperations -= msg.arg1;
        if (pendingOperations > 0) return true;
        pendingOperations = 0;
        hasPendingPrepare = false;
        applyState((PlaybackInfo) msg.obj, (msg.arg2 & 1) != 0, msg.arg2 >> 2, 2, (msg.arg2 & 2) != 0);
        return true;
    }
}
