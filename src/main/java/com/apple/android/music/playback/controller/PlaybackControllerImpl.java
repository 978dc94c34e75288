/*
 * Serves as the playback controller behind the public player API, keeping all playback work on a
 * private thread. Public commands are turned into handler messages posted to controlHandler, which
 * runs on playbackThread, and handleMessage carries them into the playback core and its queue
 * there. The core reports back through the PlaybackEventListener callbacks, which repost events to
 * listenerHandler on the caller's looper, and the same handleMessage then fans them out to the
 * registered listeners. The controller also owns audio focus, the becoming-noisy receiver and the
 * wake and Wi-Fi locks: starting playback acquires them, and pause, stop, a core state of 0 and
 * release give them back. Query methods read the core's fields directly on the calling thread,
 * locking the queue only for packed-entry lookups.
 */
package com.apple.android.music.playback.controller;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.Surface;

import com.apple.android.music.playback.AudioVariantChange;
import com.apple.android.music.playback.PlaybackEngine;
import com.apple.android.music.playback.MediaAssetDownloadManager;
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationProxy;
import com.apple.android.music.playback.PlaybackController;
import com.apple.android.music.playback.BecomingNoisyReceiver;
import com.apple.android.music.playback.PlaybackCoreFactory;
import com.apple.android.music.playback.PlayerMessage;
import com.apple.android.music.playback.PlaybackPositionStore;
import com.apple.android.music.playback.PlaybackEventHandler;
import com.apple.android.music.playback.SharedPool;
import com.apple.android.music.playback.BandwidthListener;
import com.apple.android.music.playback.MediaPlayerBackend;
import com.apple.android.music.playback.PlaybackReporter;
import com.apple.android.music.playback.TrackSelectionHolder;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.MediaPlayerTrackInfo;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.AssetRequester;
import com.apple.android.music.playback.PlayerHostImpl;
import com.apple.android.music.playback.MessageExtras;
import com.apple.android.music.playback.ReleaseTracker;
import com.apple.android.music.playback.Format;
import com.apple.android.music.playback.player.MediaPlayerContext;
import com.apple.android.music.playback.player.MediaPlayerContextFactory;
import com.apple.android.music.playback.ListenerEvent;
import com.apple.android.music.playback.queue.PlaybackModeContainer;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded;
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl;
import com.apple.android.music.playback.queue.AnalyticsContext;
import com.apple.android.music.playback.BaseRenderer;
import com.apple.android.music.playback.TrackGroup;
import com.apple.android.music.playback.DataSourceUtil;
import com.apple.android.music.playback.PlaybackStateSnapshot;
import com.apple.android.music.playback.TrackGroupArray;
import com.apple.android.music.playback.PlaybackStateBuilder;
import com.apple.android.music.playback.PlaybackEventListener;
import com.apple.android.music.playback.PlaybackSessionController;
import com.apple.android.music.playback.SelectionOverride;
import com.apple.android.music.playback.MappedTrackInfo;
import com.apple.android.music.playback.LoggerUtil;
import com.apple.android.music.playback.PlaybackDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class PlaybackControllerImpl implements MediaPlayerController, PlaybackEventListener,
        AudioManager.OnAudioFocusChangeListener, Handler.Callback {
    /**
     * PLAYBACK_* and MSG_* ids share one number space because both handlers call back into the
     * same handleMessage, which tells them apart only by id. Every value must stay unique across
     * both groups, or a command and a notification would land in the same case.
     */
    private static final int PLAYBACK_PREPARE = 1;
    private static final int MSG_PLAY = 2;
    private static final int MSG_PAUSE = 3;
    private static final int PLAYBACK_SKIP_BY_OFFSET = 4;
    private static final int PLAYBACK_SKIP_TO_ITEM_ID = 5;
    private static final int PLAYBACK_SET_REPEAT_MODE = 6;
    private static final int PLAYBACK_SET_SHUFFLE_MODE = 7;
    private static final int MSG_STOP = 8;
    private static final int PLAYBACK_RELEASE = 9;
    private static final int PLAYBACK_AUDIO_FOCUS_CHANGE = 10;
    private static final int PLAYBACK_BECOMING_NOISY = 11;
    private static final int MSG_SEEK_POSITION = 12;
    private static final int PLAYBACK_ADD_ITEMS = 13;
    private static final int PLAYBACK_REMOVE_ITEM_WITH_ID = 14;
    private static final int PLAYBACK_MOVE_ITEM_WITH_ID = 15;
    private static final int PLAYBACK_SET_VIDEO_SURFACE = 16;
    private static final int PLAYBACK_SET_RADIO_LIKE_STATE = 17;
    private static final int PLAYBACK_RESTORE_STATE = 18;

    /**
     * Most ids from here on are notifications that the core callbacks post to listenerHandler.
     * MSG_AUDIO_VARIANT_CHANGED, MSG_VARIANT_EVENT, MSG_ITEM_STATE_EVENT and MSG_METADATA_CHANGED
     * are posted to controlHandler instead, so they are handled on the playback thread.
     */
    private static final int MSG_STATE_CHANGED = 19;
    private static final int MSG_STATE_UPDATED = 20;
    private static final int MSG_BUFFERING_CHANGED = 21;
    private static final int MSG_PLAYBACK_INDEX_CHANGED = 22;
    private static final int MSG_DATA_CHANGED = 23;
    private static final int MSG_ITEMS_ADDED = 24;
    private static final int MSG_REPEAT_MODE_CHANGED = 25;
    private static final int MSG_SHUFFLE_MODE_CHANGED = 26;
    private static final int MSG_METADATA_UPDATED = 27;
    private static final int MSG_ITEM_ENDED = 28;
    private static final int MSG_RATE_CHANGED = 29;
    private static final int MSG_TRACK_INFO_UPDATED = 30;
    private static final int MSG_ERROR = 31;
    private static final int MSG_PLAYBACK_RESTORED = 32;
    private static final int MSG_QUEUE_EVENT = 33;

    private static final int PLAYBACK_SET_CALLBACK_HANDLER = 34;
    private static final int PLAYBACK_SELECT_TRACK = 35;
    private static final int PLAYBACK_SET_RATING = 36;

    private static final int MSG_EVENT = 37;
    private static final int MSG_EXTRA_UPDATED = 38;

    private static final int PLAYBACK_REMOVE_PROVIDER = 39;
    private static final int PLAYBACK_SET_SHUFFLE_ENABLED = 40;
    private static final int PLAYBACK_FLUSH = 41;
    private static final int PLAYBACK_REFRESH_STATE = 43;

    private static final int MSG_PLAYBACK_MODE_CHANGED = 44;
    private static final int MSG_AUDIO_VARIANT_CHANGED = 45;
    private static final int MSG_VARIANT_EVENT = 47;
    private static final int MSG_METADATA_PROCESSED = 48;
    private static final int MSG_INFO_UPDATED = 49;
    private static final int MSG_ITEM_STATE_EVENT = 50;
    private static final int MSG_METADATA_CHANGED = 51;

    private static final int PLAYBACK_CLEAR_QUEUE_SECTION = 54;

    /**
     * audioFocusState holds one of these four values. Only AUDIO_FOCUS_GAINED makes
     * requestAudioFocus skip the system request, so a ducked or transiently lost state asks for
     * focus again.
     */
    private static final int AUDIO_FOCUS_NONE = 0;
    private static final int AUDIO_FOCUS_GAINED = 1;
    private static final int AUDIO_FOCUS_DUCKED = 2;
    private static final int AUDIO_FOCUS_LOST_TRANSIENT = 3;

    /**
     * Equals Long.MIN_VALUE + 1 and marks a time that is not set. getBufferedPosition maps it to
     * -1, and skipToItemId passes it to seekTo as the position within the target item.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    static {
        // Let JavaCPP allocate without a memory limit.
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
    }

    /**
     * controlHandler runs on playbackThread and carries commands. listenerHandler runs on the
     * looper of the handler passed to the constructor and carries notifications. Both use this
     * object as their callback.
     */
    public final Handler controlHandler;
    public final Handler listenerHandler;

    public final HandlerThread playbackThread;

    /**
     * Listener dispatch iterates a snapshot of this copy-on-write set, so addListener and
     * removeListener may run on any thread during dispatch. Adding the same listener twice keeps
     * only one entry.
     */
    public final CopyOnWriteArraySet<Listener> listeners;
    /**
     * restoreState closes this condition when the caller wants to wait, and restoreFromState opens
     * it on the playback thread once the restore is done.
     */
    public final ConditionVariable restoreCondition;

    public final AudioManager audioManager;
    public final BecomingNoisyReceiver noisyReceiver;
    /**
     * Both locks are null when the system service is unavailable, so every use checks for null
     * first.
     */
    public final PowerManager.WakeLock wakeLock;
    public final WifiManager.WifiLock wifiLock;
    public final MediaPlayerContext playerContext;
    public final PlaybackController playbackCore;

    /**
     * Set by a transient focus loss while playback is active, and cleared and acted on when focus
     * is gained again.
     */
    public int audioFocusState;
    public boolean resumeAfterFocusLoss;

    /**
     * Stays at -1 until onPlayerStateUpdate reports the first variant index.
     */
    public int audioVariant;

    public PlaybackControllerImpl(Context context, Handler mainHandler) {
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        playbackThread = new HandlerThread("MediaPlayerController:Handler", 2);

        playbackThread.start();

        controlHandler = new Handler(playbackThread.getLooper(), this);
        listenerHandler = new Handler(mainHandler.getLooper(), this);
        listeners = new CopyOnWriteArraySet<>();
        restoreCondition = new ConditionVariable();

        // From here on only the application context is used, for the receiver, the system services
        // and the player context, so a short-lived context passed in is not held by this
        // long-lived controller.
        context = context.getApplicationContext();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioFocusState = AUDIO_FOCUS_NONE;
        resumeAfterFocusLoss = false;
        noisyReceiver = new BecomingNoisyReceiver(context, controlHandler, this);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager == null) {
            wakeLock = null;
        } else {
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off. Neither lock is
            // reference counted, so one release frees it no matter how often acquire ran, which is
            // why the isHeld checks elsewhere are enough to pair acquire and release.
            int wakeLockFlags = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;
            wakeLock = powerManager.newWakeLock(wakeLockFlags, "AppleMusic:Playback");
            wakeLock.setReferenceCounted(false);
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            wifiLock = null;
        } else {
            // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio at full performance while the lock is
            // held.
            wifiLock =
                    wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AppleMusic:Playback");
            wifiLock.setReferenceCounted(false);
        }

        playerContext = MediaPlayerContextFactory.createPlayerContext(context);
        playbackCore = PlaybackCoreFactory.create(playerContext, controlHandler);
        // This controller, the event handler and the reporter all listen to the core, and the
        // event handler and reporter also receive its data callbacks. All of them are attached
        // before init, start and refreshState run below.
        playbackCore.addListener(this);

        // Setup playback event and data handling
        PlaybackEventHandler eventHandler = new PlaybackEventHandler(playerContext, playbackCore.getPlaybackQueue());
        playbackCore.addListener(eventHandler);
        playbackCore.addDataListener(eventHandler);

        PlaybackReporter playbackReporter = new PlaybackReporter(playerContext, playbackCore, this);
        playbackCore.addListener(playbackReporter);
        playbackCore.addDataListener(playbackReporter);

        playerContext.initialize();
        playerContext.initialize();

        playbackCore.init();
        playerContext.start();

        playbackCore.refreshState();

        // Initialize audio variant to flag as not chosen
        audioVariant = -1;
    }


    @Override
    public final void addListener(Listener listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    @Override
    public final void addQueueItems(PlaybackQueueItemProvider itemProvider, int index) {
        if (itemProvider == null) {
            return;
        }

        controlHandler.obtainMessage(PLAYBACK_ADD_ITEMS, index, 0, itemProvider).sendToTarget();

    }

    @Override
    public final boolean canAddToQueueSection() {
        return playbackCore.playbackQueue.canAddWithMode(10);
    }

    @Override
    public final boolean canAppendToPlaybackQueue() {
        return playbackCore.playbackQueue.canAddWithMode(2);
    }

    @Override
    public final boolean canEditPlaybackQueue() {
        return playbackCore.playbackQueue.canEdit();
    }

    @Override
    public final boolean canPrependToPlaybackQueue() {
        return playbackCore.playbackQueue.canAddWithMode(3);
    }

    @Override
    public final boolean canSeek() {
        return playbackCore.canPlay();
    }

    @Override
    public final boolean canSetRadioLikeState() {
        PlaybackController playbackDelegate = playbackCore;
        int index;
        if (playbackDelegate.currentItemIndex != -1) {
            index = playbackDelegate.currentItemIndex;
        } else {
            index = playbackDelegate.playbackQueue.getCurrentIndex();
        }
        PlaybackQueueManagerImpl queue = playbackDelegate.playbackQueue;
        synchronized (queue) {
            if (index >= 0 && index < queue.queueOrder.size) {
                // The upper 32 bits of a packed entry hold the provider index.
                int providerIndex = (int) (queue.queueOrder.get(index) >> 32);
                queue.providers.get(providerIndex);
            }
            return false;
        }
    }

    @Override
    public final boolean canSetRepeatMode() {
        return playbackCore.playbackQueue.canChangeRepeatMode();
    }

    @Override
    public final boolean canSetShuffleMode() {
        return playbackCore.playbackQueue.canChangeShuffleMode();
    }

    @Override
    public final boolean canSkipToNextItem() {
        PlaybackController playbackDelegate = playbackCore;
        int nextIndex;
        if (playbackDelegate.currentItemIndex != -1) {
            nextIndex = playbackDelegate.playbackQueue.nextPlayableIndex(playbackDelegate.currentItemIndex);
        } else {
            PlaybackQueueManagerImpl queue = playbackDelegate.playbackQueue;
            nextIndex = queue.nextPlayableIndex(queue.getCurrentIndex());
        }
        return nextIndex != -1;
    }

    @Override
    public final boolean canSkipToPreviousItem() {
        PlaybackController playbackDelegate = playbackCore;
        int previousIndex;
        if (playbackDelegate.currentItemIndex != -1) {
            previousIndex = playbackDelegate.playbackQueue.previousPlayableIndex(playbackDelegate.currentItemIndex);
        } else {
            PlaybackQueueManagerImpl queue = playbackDelegate.playbackQueue;
            previousIndex = queue.previousPlayableIndex(queue.getCurrentIndex());
        }
        return previousIndex != -1;
    }

    @Override
    public final boolean canSkipToQueueItem() {
        return true;
    }

    @Override
    public final void clearQueueSection() {
        controlHandler.obtainMessage(PLAYBACK_CLEAR_QUEUE_SECTION).sendToTarget();
    }

    @Override
    public final void pause() {
        controlHandler.sendEmptyMessage(MSG_PAUSE);
    }

    @Override
    public final void play() {
        controlHandler.sendEmptyMessage(MSG_PLAY);
    }

    @Override
    public final void prepare(PlaybackQueueItemProvider itemProvider) {
        prepare(itemProvider, 1, false);
    }

    @Override
    public final void prepare(PlaybackQueueItemProvider itemProvider, boolean playWhenReady) {
        prepare(itemProvider, 1, playWhenReady);
    }

    @Override
    public final void prepare(PlaybackQueueItemProvider itemProvider, int numberToPlay, boolean playWhenReady) {
        if (itemProvider == null) {
            return;
        }

        String.format("prepare: provider = %s, playWhenReady = %b", itemProvider, playWhenReady);

        PlaybackState2 request = new PlaybackState2();
        request.playWhenReady = playWhenReady;
        request.numberToPlay = numberToPlay;
        request.itemProvider = itemProvider;
        request.playbackIndex = -1;

        controlHandler.obtainMessage(PLAYBACK_PREPARE, request).sendToTarget();
    }

    @Override
    public final void release() {
        controlHandler.sendEmptyMessage(PLAYBACK_RELEASE);
    }

    @Override
    public final void removeListener(Listener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    @Override
    public final void removeQueueItemWithId(long itemId) {
        // Item ids are longs and don't fit in arg1 or arg2, so they travel in the extras and are
        // read back with getLong.
        MessageExtras.setLong(controlHandler.obtainMessage(PLAYBACK_REMOVE_ITEM_WITH_ID), itemId)
                .sendToTarget();
    }

    @Override
    public final void restoreState(boolean restartPlayback, boolean wait) {
        if (wait) {
            restoreCondition.close();
        }

        controlHandler.obtainMessage(PLAYBACK_RESTORE_STATE, restartPlayback ? 1 : 0, 0)
                .sendToTarget();

        if (wait) {
            restoreCondition.block();
        }
    }

    @Override
    public final void skipToPreviousItem() {
        controlHandler.obtainMessage(PLAYBACK_SKIP_BY_OFFSET, -1, 0)
                .sendToTarget();
    }

    @Override
    public final void seekToPosition(long position) {
        String.format("seekToPosition: %d", position);
        MessageExtras.setLong(controlHandler.obtainMessage(MSG_SEEK_POSITION), position)
                .sendToTarget();
    }

    @Override
    public final void setRadioLikeState(int radioLikeState) {
        controlHandler.obtainMessage(PLAYBACK_SET_RADIO_LIKE_STATE, radioLikeState, 0).sendToTarget();
    }

    @Override
    public final void setRepeatMode(int repeatMode) {
        controlHandler.obtainMessage(PLAYBACK_SET_REPEAT_MODE, repeatMode, 0).sendToTarget();
    }

    @Override
    public final void setShuffleMode(int shuffleMode) {
        controlHandler.obtainMessage(PLAYBACK_SET_SHUFFLE_MODE, shuffleMode, 0).sendToTarget();
    }

    @Override
    public final void skipToNextItem() {
        controlHandler.obtainMessage(PLAYBACK_SKIP_BY_OFFSET, 1, 0)
                .sendToTarget();
    }

    @Override
    public final void skipToQueueItemWithId(long itemId) {
        MessageExtras.setLong(controlHandler.obtainMessage(PLAYBACK_SKIP_TO_ITEM_ID), itemId)
                .sendToTarget();
    }

    @Override
    public final void stop() {
        controlHandler.sendEmptyMessage(MSG_STOP);
    }


    @Override
    public final boolean isBuffering() {
        return playbackCore.playbackState == 2;
    }

    @Override
    public final boolean isLiveStream() {
        return playbackCore.isStalled;
    }

    @Override
    public final void moveQueueItemWithId(long itemId, long nextItemId, int numberOfItems) {
        MessageExtras.setLong(
                controlHandler.obtainMessage(PLAYBACK_MOVE_ITEM_WITH_ID, Pair.create(nextItemId, numberOfItems)),
                itemId).sendToTarget();
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        controlHandler.obtainMessage(PLAYBACK_AUDIO_FOCUS_CHANGE, focusChange, 0).sendToTarget();
    }

    @Override
    public final int getAudioVariant() {return audioVariant;}

    @Override
    public final long getBufferedPosition() {
        long bufferedPosition = TIME_UNSET;

        if (playbackCore.queueSize != 0) {
            if (!playbackCore.isStalled) {
                try {
                    bufferedPosition = playbackCore.innerPlayer.getBufferedPosition();
                } catch (IndexOutOfBoundsException e) {
                    bufferedPosition = TIME_UNSET;
                }
            }
        }

        return bufferedPosition == TIME_UNSET ? -1 : bufferedPosition;
    }

    @Override
    public final int getCurrentContainerIndex() {
        PlaybackController playbackDelegate = playbackCore;
        PlaybackQueueManagerImpl queue = playbackDelegate.playbackQueue;
        int index = playbackDelegate.currentItemIndex;
        synchronized (queue) {
            if (index >= 0 && index < queue.queueOrder.size) {
                // The lower 32 bits of a packed entry hold the index within its container.
                return (int) (queue.queueOrder.get(index) & 0xffffffffL);
            }
            return -1;
        }
    }

    @Override
    public final String getCurrentContainerStoreId() {
        PlaybackController playbackDelegate = playbackCore;
        PlaybackQueueManagerImpl queue = playbackDelegate.playbackQueue;
        int index = playbackDelegate.currentItemIndex;
        synchronized (queue) {
            if (index >= 0 && index < queue.queueOrder.size) {
                int providerIndex = (int) (queue.queueOrder.get(index) >> 32);
                PlaybackQueueItemProvider provider = (PlaybackQueueItemProvider) queue.providers.get(providerIndex);
                if (provider != null) {
                    return provider.getPlaybackStoreId();
                }
                return null;
            }
            return null;
        }
    }

    @Override
    public final int getCurrentContainerType() {
        PlaybackController playbackDelegate = playbackCore;
        PlaybackQueueManagerImpl queue = playbackDelegate.playbackQueue;
        int index = playbackDelegate.currentItemIndex;
        synchronized (queue) {
            if (index >= 0 && index < queue.queueOrder.size) {
                int providerIndex = (int) (queue.queueOrder.get(index) >> 32);
                PlaybackQueueItemProvider provider = (PlaybackQueueItemProvider) queue.providers.get(providerIndex);
                if (provider != null) {
                    return provider.getPlaybackType();
                }
                return 0;
            }
            return 0;
        }
    }

    @Override
    public final PlayerQueueItem getCurrentItem() {
        return playbackCore.currentItem;
    }

    @Override
    public final long getCurrentPosition() {
        long currentPosition = playbackCore.getCurrentPositionMs();
        return currentPosition == -1L ? -1 : currentPosition;
    }

    @Override
    public final long getDuration() {
        long duration = playbackCore.getDurationMs();
        return duration == -1L ? -1 : duration;
    }

    @Override
    public final int getPlaybackQueueIndex() {
        return playbackCore.currentItemIndex;
    }

    @Override
    public final int getPlaybackQueueItemCount() {
        return playbackCore.queueSize;
    }

    @Override
    public final int getPlaybackQueueRepeatableItemCount() {
        return playbackCore.playbackQueue.getRepeatableItemCount();
    }

    @Override
    public final float getPlaybackRate() {
        if ((playbackCore.queueSize == 0) ||
                !(playbackCore.playbackState == 3 ||
                        playbackCore.playbackState == 2) ||
                !playbackCore.playWhenReady) {
            return 0;
        }

        return playbackCore.innerPlayer.playbackParameters.speed;
    }

    @Override
    public final int getPlaybackState() {
        return PlaybackController.mapPlaybackState(playbackCore.playbackState, playbackCore.playWhenReady);
    }

    @Override
    public final PlaybackStoreConfigurationProxy getPlaybackStoreConfiguration() {
        return playerContext.getStoreConfigurationProxy();
    }

    @Override
    public final List<PlayerQueueItem> getQueueItems() {
        return playbackCore.playbackQueue.getUpcomingItems();
    }

    @Override
    public final int getRepeatMode() {
        return playbackCore.playbackQueue.getRepeatMode();
    }

    @Override
    public final int getShuffleMode() {
        return playbackCore.playbackQueue.getShuffleMode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
        // A prepare needs more arguments than arg1 and arg2 hold, so they travel in a
        // PlaybackState2.
        case PLAYBACK_PREPARE: {
            final PlaybackState2 request = (PlaybackState2) msg.obj;
            selectTrackOrPrepare(request.itemProvider, request.numberToPlay, request.playWhenReady,
                    request.playbackIndex);
            return true;
        }

        case MSG_PLAY: {
            startPlayback();
            return true;
        }

        case MSG_PAUSE: {
            pausePlayback();
            return true;
        }

        case PLAYBACK_SKIP_BY_OFFSET: {
            skipItems(msg.arg1);
            return true;
        }

        case PLAYBACK_SKIP_TO_ITEM_ID: {
            skipToItemId(MessageExtras.getLong(msg));
            return true;
        }

        case PLAYBACK_SET_REPEAT_MODE: {
            applyRepeatMode(msg.arg1);
            return true;
        }

        case PLAYBACK_SET_SHUFFLE_MODE: {
            applyShuffleMode(msg.arg1);
            return true;
        }

        case MSG_STOP: {
            // Teardown order: give up audio focus, unregister the noisy receiver, release both
            // locks, then stop the core. Focus is marked as none only when the system grants the
            // abandon request.
            if (audioFocusState != AUDIO_FOCUS_NONE && audioManager.abandonAudioFocus(this)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = AUDIO_FOCUS_NONE;
            }

            if (noisyReceiver.registered) {
                noisyReceiver.context.unregisterReceiver(noisyReceiver);
                noisyReceiver.registered = false;
            }

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            playbackCore.stop();
            return true;
        }

        case PLAYBACK_RELEASE: {
            releaseResources();
            return true;
        }

        case PLAYBACK_AUDIO_FOCUS_CHANGE: {
            handleAudioFocusChange(msg.arg1);
            return true;
        }

        case PLAYBACK_BECOMING_NOISY: {
            // Runs the MSG_STOP teardown, but only when the mapped state is 1.
            if (PlaybackController.mapPlaybackState(playbackCore.playbackState, playbackCore.playWhenReady) == 1) {
                if (audioFocusState != AUDIO_FOCUS_NONE && audioManager.abandonAudioFocus(this)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusState = AUDIO_FOCUS_NONE;
                }

                if (noisyReceiver.registered) {
                    noisyReceiver.context.unregisterReceiver(noisyReceiver);
                    noisyReceiver.registered = false;
                }

                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }

                playbackCore.stop();
            }
            return true;
        }

        case MSG_SEEK_POSITION: {
            // The position is read back from the extras, where seekToPosition put it.
            long position = MessageExtras.getLong(msg);
            playbackCore.seekToPosition(position);
            return true;
        }

        case PLAYBACK_ADD_ITEMS: {
            // arg1 is the index given to addQueueItems.
            enqueueItems((PlaybackQueueItemProvider) msg.obj, msg.arg1);
            return true;
        }

        case PLAYBACK_REMOVE_ITEM_WITH_ID: {
            removeQueueItem(MessageExtras.getLong(msg));
            return true;
        }

        case PLAYBACK_MOVE_ITEM_WITH_ID: {
            // The Pair carries the destination id and the item count, and the moved item's id
            // comes from the extras. The count is passed first to moveQueueItem.
            Pair<Long, Integer> itemDest = (Pair<Long, Integer>) msg.obj;
            long itemId = MessageExtras.getLong(msg);
            long destId = itemDest.first;
            int numberOfItems = itemDest.second;

            moveQueueItem(numberOfItems, itemId, destId);
            return true;
        }

        case PLAYBACK_SET_VIDEO_SURFACE: {
            setVideoSurface((Surface) msg.obj);
            return true;
        }

        case PLAYBACK_SET_RADIO_LIKE_STATE: {
            applyRadioLikeState(msg.arg1);
            return true;
        }

        case PLAYBACK_RESTORE_STATE: {
            // A non-zero arg1 means playback should restart after the restore.
            restoreFromState(msg.arg1 != 0);
            return true;
        }

        case MSG_STATE_CHANGED: {
            // arg1 is the old core state and arg2 the new one, as posted by
            // onPlaybackStateChanged.
            for (Listener listener : listeners) {
                listener.onPlaybackStateChanged(this, msg.arg1, msg.arg2);
            }
            return true;
        }

        case MSG_STATE_UPDATED: {
            for (Listener listener : listeners) {
                listener.onPlaybackStateUpdated(this);
            }
            return true;
        }

        case MSG_BUFFERING_CHANGED: {
            for (Listener listener : listeners) {
                // arg1 is 1 while buffering, as set in onBufferingStateChanged.
                listener.onBufferingStateChanged(this, msg.arg1 == 1);
            }
            return true;
        }

        case MSG_PLAYBACK_INDEX_CHANGED: {
            // Both items were resolved on the thread that posted the message, so listeners see the
            // items as they were when the index changed.
            Pair<PlayerQueueItem, PlayerQueueItem> itemPair =
                    (Pair<PlayerQueueItem, PlayerQueueItem>) msg.obj;
            for (Listener listener : listeners) {
                listener.onCurrentItemChanged(this, itemPair.first, itemPair.second);
            }
            return true;
        }

        case MSG_DATA_CHANGED: {
            List items = (List) msg.obj;
            for (Listener listener : listeners) {
                listener.onPlaybackQueueChanged(this, items);
            }
            return true;
        }

        case MSG_ITEMS_ADDED: {
            for (Listener listener : listeners) {
                listener.onPlaybackQueueItemsAdded(this, (PlaybackQueueItemsAdded) msg.obj);
            }
            return true;
        }

        case MSG_REPEAT_MODE_CHANGED: {
            // onBufferingUpdate posts this id with its int argument; MSG_SHUFFLE_MODE_CHANGED
            // below comes from onBufferedPositionUpdate in the same way.
            for (Listener listener : listeners) {
                listener.onPlaybackRepeatModeChanged(this, msg.arg1);
            }

            return true;
        }

        case MSG_SHUFFLE_MODE_CHANGED: {
            for (Listener listener : listeners) {
                listener.onPlaybackShuffleModeChanged(this, msg.arg1);
            }

            return true;
        }

        case MSG_METADATA_UPDATED: {
            for (Listener listener : listeners) {
                listener.onMetadataUpdated(this, (PlayerQueueItem) msg.obj);
            }
            return true;
        }

        case MSG_ITEM_ENDED: {
            for (Listener listener : listeners) {
                // The position comes from the extras set in onItemPlaybackEnded.
                listener.onItemEnded(this, (PlayerQueueItem) msg.obj, MessageExtras.getLong(msg));
            }
            return true;
        }

        // Listeners take no action on these events.
        case MSG_RATE_CHANGED:
        case MSG_TRACK_INFO_UPDATED:
        case MSG_QUEUE_EVENT:
        case MSG_EVENT:
        case MSG_EXTRA_UPDATED:
        case 42:
        case MSG_VARIANT_EVENT:
        case MSG_METADATA_PROCESSED:
        case MSG_INFO_UPDATED:
        case MSG_ITEM_STATE_EVENT:
        case MSG_METADATA_CHANGED:
        case 52:
        case 53: {
            return true;
        }

        case MSG_ERROR: {
            // Each listener receives the same exception object.
            MediaPlayerException error = (MediaPlayerException) msg.obj;
            for (Listener listener : listeners) {
                listener.onPlaybackError(this, error);
            }
            return true;
        }

        case MSG_PLAYBACK_RESTORED: {
            for (Listener listener : listeners) {
                listener.onPlayerStateRestored(this);
            }
            return true;
        }

        case PLAYBACK_SET_CALLBACK_HANDLER: {
            // A null pair is ignored; otherwise the pair's second element becomes the core's
            // callback handler.
            Pair pair = (Pair) msg.obj;
            if (pair != null) {
                if (pair.first != null) {
                    throw new ClassCastException();
                }
                playbackCore.setCallbackHandler((Handler) pair.second);
            }
            return true;
        }

        case PLAYBACK_SELECT_TRACK: {
            selectTrack((MediaPlayerTrackInfo) msg.obj);
            return true;
        }

        case PLAYBACK_SET_RATING: {
            if (msg.obj != null) {
                throw new ClassCastException();
            }
            return true;
        }

        case PLAYBACK_REMOVE_PROVIDER: {
            // Both requests go to the queue handler in this order: first the provider removal,
            // then the removal of the item whose id is in the extras.
            removeProvider((PlaybackQueueItemProvider) msg.obj);
            removeQueueItem(MessageExtras.getLong(msg));
            return true;
        }

        case PLAYBACK_SET_SHUFFLE_ENABLED: {
            // A non-zero arg1 turns shuffle on.
            applyShuffleEnabled(msg.arg1 != 0);
            return true;
        }

        case PLAYBACK_FLUSH: {
            flushPending();
            return true;
        }

        case PLAYBACK_REFRESH_STATE: {
            // Asks the core to refresh its state, the same call the constructor makes last.
            playbackCore.refreshState();
            return true;
        }

        case MSG_PLAYBACK_MODE_CHANGED: {
            // The container is passed through to the listeners unchanged.
            for (Listener listener : listeners) {
                listener.onPlaybackModeChanged(this, (PlaybackModeContainer) msg.obj);
            }
            return true;
        }

        case MSG_AUDIO_VARIANT_CHANGED: {
            for (Listener listener : listeners) {
                AudioVariantChange change = (AudioVariantChange) msg.obj;
                LoggerUtil.formatToString(change.currentFormat);
                LoggerUtil.formatToString(change.previousFormat);
            }
            return true;
        }

        case PLAYBACK_CLEAR_QUEUE_SECTION: {
            // Clears the items in the core's queue section.
            playbackCore.clearQueueItems();
            return true;
        }

        default: {
        }
        }

        return false;
    }

    @Override
    public final void onPendingEvents(ListenerEvent event) {
        controlHandler.obtainMessage(MSG_ITEM_STATE_EVENT, event).sendToTarget();
    }

    @Override
    public final void onBufferingStateChanged(PlaybackEngine source, boolean isBuffering) {
        long delayMs = isBuffering ? 150 : 0;
        listenerHandler.removeMessages(MSG_BUFFERING_CHANGED);
        listenerHandler.sendMessageDelayed(
                listenerHandler.obtainMessage(MSG_BUFFERING_CHANGED, isBuffering ? 1 : 0, 0), delayMs);
    }

    @Override
    public final void onCurrentItemChanged(PlaybackEngine source, int oldIndex, int newIndex) {
        String.format("onPlaybackIndexChanged: %d → %d", oldIndex, newIndex);
        Pair<PlayerQueueItem, PlayerQueueItem> itemPair = Pair
                .create(((PlaybackController) source).playbackQueue.getItemAtIndex(oldIndex),
                        ((PlaybackController) source).playbackQueue.getItemAtIndex(newIndex));
        listenerHandler
                .obtainMessage(MSG_PLAYBACK_INDEX_CHANGED, itemPair)
                .sendToTarget();
    }

    @Override
    public final void onItemPlaybackEnded(PlaybackEngine source, PlayerQueueItem item, long position) {
        MessageExtras.setLong(
        listenerHandler.obtainMessage(MSG_ITEM_ENDED, item),
        position).sendToTarget();
    }

    @Override
    public final void onPlayerStateUpdate(int index, long itemId, Format audioFormat,
                                                     Format previousFormat) {
        this.audioVariant = index;

        AudioVariantChange audioVariantChange = new AudioVariantChange();
        audioVariantChange.index = index;
        audioVariantChange.currentFormat = audioFormat;
        audioVariantChange.previousFormat = previousFormat;

        controlHandler.obtainMessage(MSG_AUDIO_VARIANT_CHANGED, audioVariantChange).sendToTarget();
    }

    @Override
    public final void onQueueChanged(PlaybackEngine source, List items) {
        listenerHandler.obtainMessage(MSG_DATA_CHANGED, items).sendToTarget();
    }

    @Override
    public final void onQueueItemsAdded(PlaybackEngine source,
                             PlaybackQueueItemsAdded itemsAddedEvent) {
        listenerHandler.obtainMessage(MSG_ITEMS_ADDED, itemsAddedEvent).sendToTarget();
    }

    @Override
    public final void onPlaybackModeChanged(PlaybackEngine source, PlaybackModeContainer mode) {
        listenerHandler.obtainMessage(MSG_PLAYBACK_MODE_CHANGED, mode).sendToTarget();
    }

    @Override
    public final void onBufferingUpdate(PlaybackEngine source, int mode) {
        listenerHandler.obtainMessage(MSG_REPEAT_MODE_CHANGED, mode, 0).sendToTarget();
    }

    @Override
    public final void onBufferedPositionUpdate(PlaybackEngine source, int mode) {
        listenerHandler.obtainMessage(MSG_SHUFFLE_MODE_CHANGED, mode, 0).sendToTarget();
    }

    @Override
    public final void onCustomEventEnded(Object extras) {
        listenerHandler.obtainMessage(MSG_EXTRA_UPDATED, extras).sendToTarget();
    }

    @Override
    public final void onQueueLoadedEvents(ListenerEvent event) {
        controlHandler.obtainMessage(MSG_METADATA_CHANGED, event)
                .sendToTarget();
    }

    public final void onMetadataProcessed(HashMap metadataMap) {
        listenerHandler.obtainMessage(MSG_METADATA_PROCESSED, metadataMap)
                .sendToTarget();
    }

    @Override
    public final void onVideoSizeChanged(PlaybackEngine source, int oldState, int newState, float rate) {
        listenerHandler.obtainMessage(MSG_RATE_CHANGED, oldState, newState, rate).sendToTarget();
    }

    @Override
    public final void onCustomEventStarted(Object event) {
        listenerHandler.obtainMessage(MSG_EVENT, event).sendToTarget();
    }

    @Override
    public final void onRendererEvent(int index, int type) {
        controlHandler.obtainMessage(MSG_VARIANT_EVENT, index, type).sendToTarget();
    }

    @Override
    public final void onItemMetadataUpdated(PlaybackEngine source, PlayerQueueItem item) {
        listenerHandler.obtainMessage(MSG_METADATA_UPDATED, item).sendToTarget();
    }

    @Override
    public final void onQueueEvent(AnalyticsContext state) {
        listenerHandler.obtainMessage(MSG_QUEUE_EVENT, state).sendToTarget();
    }

    @Override
    public final void onAvailableActionsChanged(PlaybackEngine source, Set trackInfos) {
        listenerHandler.obtainMessage(MSG_TRACK_INFO_UPDATED, trackInfos).sendToTarget();
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackEngine source, int oldState, int state) {
        if (state == 0) {
            if (audioFocusState != AUDIO_FOCUS_NONE && audioManager.abandonAudioFocus(this)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = AUDIO_FOCUS_NONE;
            }

            if (noisyReceiver.registered) {
                noisyReceiver.context.unregisterReceiver(noisyReceiver);
                noisyReceiver.registered = false;
            }

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        listenerHandler.obtainMessage(MSG_STATE_CHANGED, oldState, state).sendToTarget();
    }

    @Override
    public final void onPlaybackUpdated(PlaybackEngine source) {
        listenerHandler.obtainMessage(MSG_STATE_UPDATED).sendToTarget();
    }

    public final void onTrackInfoUpdated(HashMap trackMap) {
        listenerHandler.obtainMessage(MSG_INFO_UPDATED, trackMap).sendToTarget();
    }

    @Override
    public final void onPlaybackError(PlaybackEngine source, MediaPlayerException exception) {
        listenerHandler.obtainMessage(MSG_ERROR, exception).sendToTarget();
    }

    @Override
    public final void onSeekStarted(PlaybackEngine source, long elapsedTimeInMs,
                                                       long elapsedRealtimeMs) {
    }

    @Override
    public final void onSeekCompleted(PlaybackEngine source, long currentPosition, long newPosition) {
    }

    @Override
    public final void onQueueItemsRemoved(PlaybackEngine source, List newItems) {
    }

    // Internal Helper Methods

    public final void flushPending() {
    }

    /**
     * Builds a new media request each time focus is not already held. Only
     * AUDIOFOCUS_REQUEST_GRANTED counts as gained; any other result, a delayed grant included,
     * leaves the state at none. Example: from the ducked state a new request is made, and a grant
     * moves the state to gained.
     */
    public final boolean requestAudioFocus() {
        // Request audio focus if the current audio focus state is not granted
        if (audioFocusState != AUDIO_FOCUS_GAINED) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();

            AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setOnAudioFocusChangeListener(this, controlHandler)
                            .build();

            int audioFocusGranted = audioManager.requestAudioFocus(focusRequest);
            audioFocusState = audioFocusGranted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ?
                    AUDIO_FOCUS_GAINED : AUDIO_FOCUS_NONE;

        }

        return audioFocusState == AUDIO_FOCUS_GAINED;
    }

    /**
     * Does nothing when the queue refuses a repeat change. Otherwise the queue receives the raw
     * mode as message 4, while the player receives the mapped value. Example: mode 1 stays 1, mode
     * 2 stays 2, and mode 3 becomes 0.
     */
    public final void applyRepeatMode(int repeatMode) {
        PlaybackController playbackDelegate = playbackCore;

        if (!playbackDelegate.playbackQueue.canChangeRepeatMode()) {
            return;
        }

        playbackDelegate.playbackQueue.playbackHandler.obtainMessage(4, repeatMode, 0).sendToTarget();

        // Repeat modes other than 1 and 2 turn repeating off in the player.
        int transformedRepeatMode = 0;

        switch (repeatMode) {
        case 1:
            transformedRepeatMode = 1;
            break;

        case 2:
            transformedRepeatMode = 2;
            break;
        }

        playbackDelegate.innerPlayer.setRepeatMode(transformedRepeatMode);
    }

    /**
     * Shuffle is on in the player only for mode 1. Example: mode 2 is posted to the queue as 2
     * while the player turns shuffle off.
     */
    public final void applyShuffleMode(int shuffleMode) {
        PlaybackController playbackDelegate = playbackCore;

        if (!playbackDelegate.playbackQueue.canChangeShuffleMode()) {
            return;
        }

        boolean isShuffleEnabled = shuffleMode == 1;

        // Every mode is posted to the queue as message 5, so the queue ends on the same mode as
        // the player, and arg2 is always 1.
        playbackDelegate.playbackQueue.playbackHandler
                .obtainMessage(5, shuffleMode, 1).sendToTarget();
        playbackDelegate.innerPlayer.setShuffleModeEnabled(isShuffleEnabled);
    }

    /**
     * Turning shuffle off first removes any pending message 18 from the core's event handler. The
     * queue then receives message 26 with 1 or 0 in arg1.
     */
    public final void applyShuffleEnabled(boolean shuffleEnabled) {
        PlaybackController playbackDelegate = playbackCore;

        if (!shuffleEnabled) {
            playbackDelegate.eventHandler.removeMessages(18);
        }

        playbackDelegate.playbackQueue.playbackHandler.obtainMessage(26,
                shuffleEnabled ? 1 : 0, 0).sendToTarget();
    }

    /**
     * Gaining focus restores full volume and resumes playback only if a transient loss had
     * interrupted it. Ducking lowers the volume to 0.2 without pausing. A full loss pauses. A
     * transient loss pauses and remembers whether playback was active. Any other focus value is
     * ignored.
     */
    public final void handleAudioFocusChange(int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            audioFocusState = AUDIO_FOCUS_GAINED;
            playbackCore.setVolume(1.0f);
            if (resumeAfterFocusLoss) {
                resumeAfterFocusLoss = false;
                startPlayback();
            }
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            audioFocusState = AUDIO_FOCUS_DUCKED;
            playbackCore.setVolume(0.2f);
            break;

        case AudioManager.AUDIOFOCUS_LOSS:
            audioFocusState = AUDIO_FOCUS_NONE;
            pausePlayback();
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            audioFocusState = AUDIO_FOCUS_LOST_TRANSIENT;
            // Resume on regaining focus only if playback was active (mapped state 1).
            resumeAfterFocusLoss = PlaybackController.mapPlaybackState(
                    playbackCore.playbackState, playbackCore.playWhenReady) == 1;
            pausePlayback();
            break;
        }
    }

    /**
     * Message 23 goes first when the queue's provider counter is negative. Both messages use the
     * queue's handler, so 23 is handled before 24, which carries the count in arg1 and the
     * provider in obj. The configuration callback is registered only while configEnabled is false.
     */
    public final void enqueueItems(PlaybackQueueItemProvider itemProvider, int numberToPlay) {
        PlaybackQueueManagerImpl queue = playbackCore.playbackQueue;

        if (queue.providerIdCounter.get() < 0) {
            queue.playbackHandler.obtainMessage(23).sendToTarget();
        }

        queue.playbackHandler.obtainMessage(24, numberToPlay, 0, itemProvider).sendToTarget();

        if (!queue.configEnabled) {
            queue.registerConfigurationCallback();
        }
    }

    public final void removeProvider(PlaybackQueueItemProvider itemProvider) {
        // Message 25 carries the provider to remove.
        playbackCore.playbackQueue.playbackHandler.obtainMessage(25, itemProvider).sendToTarget();
    }

    public final void removeQueueItem(long itemId) {
        // Message 2 asks the queue to remove an item, and the item's id travels in the extras.
        Message message = playbackCore.playbackQueue.playbackHandler.obtainMessage(2);
        MessageExtras.setLong(message, itemId);
        message.sendToTarget();
    }

    /**
     * Pausing keeps audio focus, so a later play does not have to request it again. The receiver
     * and both locks are let go before the player changes. The player is touched only when it is
     * set to play and holds items, and the position is saved under the current item id only when
     * the core can play.
     */
    public final void pausePlayback() {
        if (noisyReceiver.registered) {
            noisyReceiver.context.unregisterReceiver(noisyReceiver);
            noisyReceiver.registered = false;
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        final PlaybackController playbackDelegate = playbackCore;

        if (playbackDelegate.playWhenReady && playbackDelegate.queueSize > 0) {
            playbackDelegate.innerPlayer.setPlayWhenReady(false);

            if (playbackDelegate.canPlay()) {
                PlaybackPositionStore.savePosition(playbackDelegate.playerContext,
                        playbackDelegate.currentItemId,
                        playbackDelegate.innerPlayer.getCurrentPosition());
            }
        }
    }

    /**
     * Full teardown on the playback thread: focus, receiver and locks first, then position saving,
     * the player, downloads, queue, asset callbacks and shared state, and finally the thread
     * itself. Once this runs the controller cannot be used again.
     */
    public final void releaseResources() {
        if (audioFocusState != AUDIO_FOCUS_NONE && audioManager.abandonAudioFocus(this)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = AUDIO_FOCUS_NONE;
        }

        if (noisyReceiver.registered) {
            noisyReceiver.context.unregisterReceiver(noisyReceiver);
            noisyReceiver.registered = false;
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        PlaybackController playbackDelegate = playbackCore;
        // The position is read here, before the player is stopped and released below.
        playbackDelegate.lastKnownPosition = playbackDelegate.getCurrentPositionMs();

        if (playbackDelegate.currentItemId != -1L && playbackDelegate.canPlay()) {
            PlaybackPositionStore.savePosition(playbackDelegate.playerContext, playbackDelegate.currentItemId,
                    playbackDelegate.lastKnownPosition);
        }

        PlayerQueueItem currentItem = playbackDelegate.currentItem;

        if (currentItem != null) {
            // Message 10 carries the current item, and the last position travels in its extras.
            Message message = playbackDelegate.eventHandler.obtainMessage(10, currentItem);
            MessageExtras.setLong(message, playbackDelegate.lastKnownPosition);
            message.sendToTarget();
        }

        playbackDelegate.activeSessions.clear();
        // The backend is stopped, its internal player is released, its handler is emptied, and its
        // playback info is reset, in that order.
        playbackDelegate.innerPlayer.stop();

        MediaPlayerBackend backend = playbackDelegate.innerPlayer;
        Integer.toHexString(System.identityHashCode(backend));
        int sdkVersion = DataSourceUtil.sdkVersion;
        synchronized (ReleaseTracker.class) {
            HashSet modules = ReleaseTracker.registeredModules;
        }
        backend.listener = null;
        backend.internalPlayer.release();
        backend.eventHandler.removeCallbacksAndMessages(null);
        backend.playbackInfo = backend.resetPlaybackInfo(false, false, false, 1);

        MediaAssetDownloadManager downloadManager = playbackDelegate.downloadManager;

        // Each download still tracked by key is cancelled before the download manager's executor
        // is shut down.
        for (Iterator iterator = downloadManager.getFuturesByKey().keySet().iterator(); iterator.hasNext();) {
            String downloadKey = (String) iterator.next();
            downloadManager.cancelDownload(downloadKey);
        }

        downloadManager.executor.shutdownNow();
        playbackDelegate.playbackQueue.release();

        AssetRequester assetRequester = playbackDelegate.assetRequester;

        if (assetRequester.callback != null) {
            assetRequester.callback = null;
        }

        playbackDelegate.eventHandler.removeCallbacksAndMessages(null);
        SharedPool.INSTANCE.release();
        PlaybackSessionController.reset();

        // Quitting discards every message still queued on the playback thread. Clearing the
        // listeners means notifications already on the listener looper reach no one.
        playbackThread.quit();
        listeners.clear();
    }

    /**
     * Restores the queue, then loads the saved position for the item at the queue's restored
     * current index so the core can resume there. restartPending records whether playback should
     * start again.
     */
    public final void restoreFromState(boolean restartPlayback) {
        PlaybackController playbackDelegate = playbackCore;
        playbackDelegate.restartPending = restartPlayback;
        playbackDelegate.playbackQueue.restoreState();

        int currentIndex = playbackDelegate.playbackQueue.getCurrentIndex();
        long itemId = playbackDelegate.playbackQueue.getItemIdAtIndex(currentIndex);

        playbackDelegate.resumePosition =
                PlaybackPositionStore.loadPosition(playbackDelegate.playerContext, itemId);

        // The listeners are notified before the condition opens, so a caller blocked in
        // restoreState resumes only after the restore and its notification have both been posted.
        listenerHandler.obtainMessage(MSG_PLAYBACK_RESTORED).sendToTarget();
        restoreCondition.open();
    }

    /**
     * Message 6 carries the current index in arg1 and the state in arg2. As elsewhere, the index
     * is the player's when one is loaded, otherwise the queue's.
     */
    public final void applyRadioLikeState(int radioLikeState) {
        PlaybackController playbackDelegate = playbackCore;
        int currentIndex = playbackDelegate.currentItemIndex != -1 ? playbackDelegate.currentItemIndex
                : playbackDelegate.playbackQueue.getCurrentIndex();
        playbackDelegate.playbackQueue.playbackHandler
                .obtainMessage(6, currentIndex, radioLikeState)
                .sendToTarget();
    }

    /**
     * The item id is mapped to a queue index first; an unknown id gives -1 and nothing happens.
     */
    public final void skipToItemId(long itemId) {
        PlaybackController playbackDelegate = playbackCore;
        int itemIndex = playbackDelegate.playbackQueue.getIndexOfRemappedItemId(itemId);

        if (itemIndex != -1) {
            String.format("setPlaybackIndex: %d", itemIndex);

            // Move through the player once it holds an item and its state is not 1.
            boolean shouldTransition = playbackDelegate.currentItemIndex != -1
                    && playbackDelegate.playbackState != 1;
            int currentIndex =
                    shouldTransition ? playbackDelegate.currentItemIndex
                            : playbackDelegate.playbackQueue.getCurrentIndex();
            // The playability check uses the normalized index, while the search direction below is
            // taken from the raw itemIndex.
            int index = playbackDelegate.playbackQueue.normalizeIndex(itemIndex);

            // If the target index can't play, the sign of itemIndex - currentIndex picks the
            // search direction: positive searches forward, negative backward, and zero keeps the
            // unplayable index. Example: itemIndex 4 and currentIndex 1 differ by 3, so the next
            // playable index after the target is used.
            if (!playbackDelegate.playbackQueue.isPlayableAtIndex(index)) {
                if ((itemIndex - currentIndex) > 0) {
                    index = playbackDelegate.playbackQueue.nextPlayableIndex(index);
                } else if ((itemIndex - currentIndex) < 0) {
                    index = playbackDelegate.playbackQueue.previousPlayableIndex(index);
                }
            }

            // Nothing happens when the target is already current or when the search finds no
            // playable item (-1).
            if ((index == currentIndex) || (index == -1)) { return; }

            // When the player holds an item, the move goes through a player seek, and the last
            // position is recorded first. Otherwise only the queue moves, and messages 4 (old and
            // new index) and 6 (upcoming items) are posted directly to the event handler.
            if (shouldTransition) {
                playbackDelegate.lastKnownPosition = playbackDelegate.getCurrentPositionMs();
                playbackDelegate.innerPlayer.seekTo(index, TIME_UNSET);
            } else {
                playbackDelegate.playbackQueue.setCurrentIndex(index);

                playbackDelegate.currentItemId = playbackDelegate.playbackQueue.getItemIdAtIndex(index);
                playbackDelegate.currentItem = playbackDelegate.playbackQueue.getItemAtIndex(index);
                playbackDelegate.eventHandler.obtainMessage(4,
                        currentIndex, index).sendToTarget();
                playbackDelegate.eventHandler.obtainMessage(6,
                        playbackDelegate.playbackQueue.getUpcomingItems()).sendToTarget();
            }

            playbackDelegate.pendingSeekPosition = -1L;
        }
    }

    /**
     * An offset of 0 is ignored. The start index and transition flag follow the same rule as
     * skipToItemId, and moveToItem receives the offset, the start index and the flag.
     */
    public final void skipItems(int offset) {
        PlaybackController playbackDelegate = playbackCore;

        if (offset == 0) { return; }

        boolean shouldTransition = playbackDelegate.currentItemIndex != -1
                && playbackDelegate.playbackState != 1;
        playbackDelegate.moveToItem(offset, shouldTransition ? playbackDelegate.currentItemIndex
                : playbackDelegate.playbackQueue.getCurrentIndex(), shouldTransition);
    }

    /**
     * Nothing happens unless audio focus is granted. With focus granted, the noisy receiver is
     * registered and the locks are acquired, each only when not already done, before playback
     * starts.
     */
    public final void startPlayback() {
        if (requestAudioFocus()) {
            if (!noisyReceiver.registered) {
                noisyReceiver.context.registerReceiver(noisyReceiver, BecomingNoisyReceiver.intentFilter, null,
                        noisyReceiver.handler);
                noisyReceiver.registered = true;
            }

            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }

            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            PlaybackController playbackDelegate = playbackCore;
            // queueSize counts the items the player holds, while providerSize counts the queue's
            // items. Example: after a restore the queue may hold 12 items while the player holds
            // 0, so resumeOnPrepare is set and the next item is loaded.
            int providerSize = playbackDelegate.playbackQueue.getItemCount();

            if (playbackDelegate.queueSize > 0) {
                if (!playbackDelegate.playWhenReady) {
                    playbackDelegate.innerPlayer.setPlayWhenReady(true);
                }
            } else if (providerSize > 0) {
                playbackDelegate.resumeOnPrepare = true;
                playbackDelegate.playNextItem();
            }
        }
    }

    /**
     * A non-null track selects the matching text track. A null track turns the text renderer off.
     * In both cases the new selection parameters are stored atomically, and the host is told only
     * when they change.
     */
    public final void selectTrack(MediaPlayerTrackInfo mediaPlayerTrackInfo) {
        PlaybackController playbackDelegate = playbackCore;
        TrackSelectionHolder mediaItemState = playbackDelegate.mediaItemRegistry;
        MappedTrackInfo trackGroups = mediaItemState.currentMappedTrackInfo;

        if (trackGroups == null) { return; }

        // Find the first text renderer (track type 3).
        int rendererIndex = -1;

        // Finds the first renderer whose track type is 3, the text type; -1 means there is none.
        for (int backendIndex = 0; backendIndex < playbackDelegate.innerPlayer.renderers.length; ++backendIndex) {
            if (3 == playbackDelegate.innerPlayer.renderers[backendIndex].trackType) {
                rendererIndex = backendIndex;
                break;
            }
        }

        if (mediaPlayerTrackInfo != null) {
            int trackID = mediaPlayerTrackInfo.id;

            if (rendererIndex == -1) {
                return;
            }

            TrackGroupArray trackGroupArray = trackGroups.getTrackGroups(rendererIndex);
            int groupIndex = -1;
            boolean searchingTrackGroups = true;

            // The inner break leaves only the track loop, so the flag is what stops the search
            // across groups.
            for (int trackGroupIndex = 0; searchingTrackGroups
                    && trackGroupIndex < trackGroupArray.length; ++trackGroupIndex) {
                TrackGroup trackGroup = trackGroupArray.groups[trackGroupIndex];

                // Search each track
                for (int i = 0; i < trackGroup.size; ++i) {
                    String langID = trackGroup.formats[i].id;

                    // Format ids here are parsed as integers, so a non-numeric id throws
                    // NumberFormatException.
                    if ((langID != null) && (trackID == Integer.parseInt(langID))) {
                        groupIndex = trackGroupIndex;
                        searchingTrackGroups = false;
                        break;
                    }
                }
            }

            if (groupIndex >= 0) {
                PlaybackStateBuilder builder =
                        new PlaybackStateBuilder((PlaybackStateSnapshot) mediaItemState.parameters.get());
                Map override = (Map) builder.selectionOverrides.get(rendererIndex);

                if (override != null && !override.isEmpty()) {
                    builder.selectionOverrides.remove(rendererIndex);
                }

                if (builder.rendererDisabledFlags.get(rendererIndex)) {
                    builder.rendererDisabledFlags.delete(rendererIndex);
                }

                // The override selects track 0 of the matched group. Example: the groups {"5","6"}
                // and {"9"} with track id 9 give groupIndex 1 and an override of group 1, track 0.
                SelectionOverride override1 = new SelectionOverride(groupIndex, new int[] {0});
                Map override2 = (Map) builder.selectionOverrides.get(rendererIndex);

                if (override2 == null) {
                    override2 = new HashMap();
                    builder.selectionOverrides.put(rendererIndex, override2);
                }

                // The override is stored only when it is missing or differs from the one already
                // stored for this group array.
                if (!override2.containsKey(trackGroupArray) || !DataSourceUtil
                .areEqual(override2.get(trackGroupArray), override1)) {
                    override2.put(trackGroupArray, override1);
                }

                PlaybackStateSnapshot parameters = builder.build();

                // getAndSet swaps in the new parameters and returns the old ones. The host's
                // handler gets message 11 only when the two differ.
                if (!((PlaybackStateSnapshot) mediaItemState.parameters.getAndSet(parameters)).equals(parameters)) {
                    BandwidthListener invalidationListener = mediaItemState.listener;

                    if (invalidationListener != null) {
                        ((PlayerHostImpl) invalidationListener).handlerWrapper.handler.sendEmptyMessage(11);
                    }
                }
            }
        } else {
            // A null track removes any override for the text renderer and sets its disabled flag,
            // then goes through the same swap-and-notify step.
            PlaybackStateBuilder builder =
                    new PlaybackStateBuilder((PlaybackStateSnapshot) mediaItemState.parameters.get());
            Map override = (Map) builder.selectionOverrides.get(rendererIndex);

            if (override != null && !override.isEmpty()) {
                builder.selectionOverrides.remove(rendererIndex);
            }

            if (!builder.rendererDisabledFlags.get(rendererIndex)) {
                builder.rendererDisabledFlags.put(rendererIndex, true);
            }

            PlaybackStateSnapshot parameters = builder.build();

            if (!((PlaybackStateSnapshot) mediaItemState.parameters.getAndSet(parameters)).equals(parameters)) {
                BandwidthListener invalidationListener = mediaItemState.listener;

                if (invalidationListener != null) {
                    ((PlayerHostImpl) invalidationListener).handlerWrapper.handler.sendEmptyMessage(11);
                }
            }
        }
    }

    /**
     * If focus is refused, playWhenReady drops to false, so the items are still prepared but do
     * not play. The queue messages that follow are the same ones enqueueItems sends.
     */
    public final void selectTrackOrPrepare(PlaybackQueueItemProvider itemProvider, int numberToPlay,
                                            boolean playWhenReady, int playbackIndex) {
        if (playWhenReady && !requestAudioFocus()) {
            playWhenReady = false;
        }

        if (playWhenReady) {
            if (!noisyReceiver.registered) {
                noisyReceiver.context.registerReceiver(noisyReceiver, BecomingNoisyReceiver.intentFilter, null,
                        noisyReceiver.handler);
                noisyReceiver.registered = true;
            }

            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }

            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        PlaybackController playbackDelegate = playbackCore;
        String.format("prepare: queueProvider = %s, playWhenReady = %b", itemProvider, playWhenReady);
        // prepare always passes -1, which leaves no pending seek. Any saved resume position is
        // cleared so the new items start fresh.
        playbackDelegate.pendingSeekPosition = playbackIndex == -1 ? -1L : playbackIndex;
        playbackDelegate.resumePosition = -1L;
        playbackDelegate.resumeOnPrepare = playWhenReady;

        PlaybackQueueManagerImpl queue = playbackDelegate.playbackQueue;

        if (queue.providerIdCounter.get() < 0) {
            queue.playbackHandler.obtainMessage(23).sendToTarget();
        }

        queue.playbackHandler.obtainMessage(24, numberToPlay, 0, itemProvider).sendToTarget();

        if (!queue.configEnabled) {
            queue.registerConfigurationCallback();
        }
    }

    /**
     * The first parameter receives the item count from moveQueueItemWithId.
     */
    public final void moveQueueItem(int index, long itemId, long newItemId) {

        playbackCore.playbackQueue.moveItem(index, itemId, newItemId);
    }

    /**
     * Sends the surface as a type 1 message to every video renderer (track type 2), then records
     * it in the core.
     */
    public final void setVideoSurface(Surface videoSurface) {
        PlaybackController playbackDelegate = playbackCore;
        ArrayList<PlayerMessage> binders = new ArrayList<>();

        for (BaseRenderer renderer : playbackDelegate.renderers) {
            // Track type 2 is video.
            if (renderer.trackType == 2) {
                MediaPlayerBackend backend = playbackDelegate.innerPlayer;
                PlayerMessage surfaceBinder = new PlayerMessage(backend.internalPlayer, renderer,
                        backend.playbackInfo.timeline, backend.getCurrentWindowIndex(), backend.applicationHandler);
                boolean sent = surfaceBinder.isSent;

                if (sent) {
                    throw new IllegalStateException();
                }

                surfaceBinder.type = 1;

                if (sent) {
                    throw new IllegalStateException();
                }

                surfaceBinder.payload = videoSurface;
                binders.add(surfaceBinder.send());
            }
        }

        // When an earlier, different surface was set, the call blocks until every message has been
        // delivered, so on return each video renderer has been given the new surface. An interrupt
        // ends the wait early and restores the thread's interrupted flag.
        if (playbackDelegate.videoSurface != null
                && playbackDelegate.videoSurface != videoSurface) {
            try {
                for (PlayerMessage binder : binders) {
                    binder.blockUntilDelivered();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // Restore interrupted state...
            }
        }

        playbackDelegate.videoSurface = videoSurface;
    }

}
