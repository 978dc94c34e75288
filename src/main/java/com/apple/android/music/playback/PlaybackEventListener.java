/*
 * Callback interface for playback core events, in which every method has an empty default body. An
 * implementer overrides only the events it needs and ignores the rest. Most callbacks receive the
 * PlaybackEngine that raised them, so one listener can serve several engines. QueueBridge, for
 * example, overrides only onPlayerStateUpdate.
 */
package com.apple.android.music.playback;

import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.AnalyticsContext;
import com.apple.android.music.playback.queue.PlaybackModeContainer;
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hears what the playback core reports on its event thread. Each listener takes only the events
 * it needs; the others do nothing.
 */
public interface PlaybackEventListener {
    /**
     * Both states are passed as ints, so a listener can react to the transition and not only to
     * the new state.
     */
    default void onPlaybackStateChanged(PlaybackEngine player, int previousState, int currentState) {}
    default void onPlaybackUpdated(PlaybackEngine player) {}
    default void onPlaybackError(PlaybackEngine player, MediaPlayerException error) {}
    /**
     * Gives the queue indices before and after the change.
     */
    default void onCurrentItemChanged(PlaybackEngine player, int previousIndex, int currentIndex) {}
    default void onBufferingStateChanged(PlaybackEngine player, boolean isBuffering) {}
    default void onQueueChanged(PlaybackEngine player, List<PlayerQueueItem> queueItems) {}
    default void onQueueItemsAdded(PlaybackEngine player, PlaybackQueueItemsAdded items) {}
    default void onBufferingUpdate(PlaybackEngine player, int repeatMode) {}
    default void onBufferedPositionUpdate(PlaybackEngine player, int shuffleMode) {}
    /**
     * positionMs is the position within the item when it ended.
     */
    default void onItemPlaybackEnded(PlaybackEngine player, PlayerQueueItem item, long positionMs) {}
    default void onQueueItemsRemoved(PlaybackEngine player, List<PlayerQueueItem> items) {}
    default void onItemMetadataUpdated(PlaybackEngine player, PlayerQueueItem item) {}
    default void onVideoSizeChanged(PlaybackEngine player, int width, int height, float pixelRatio) {}
    /**
     * Seek callbacks carry both the position the seek started from and its target, in
     * milliseconds.
     */
    default void onSeekStarted(PlaybackEngine player, long fromPositionMs, long toPositionMs) {}
    default void onSeekCompleted(PlaybackEngine player, long fromPositionMs, long toPositionMs) {}
    default void onAvailableActionsChanged(PlaybackEngine player, Set<?> actions) {}
    default void onQueueEvent(AnalyticsContext context) {}
    default void onCustomEventStarted(Object event) {}
    default void onCustomEventEnded(Object event) {}
    default void onPlaybackModeChanged(PlaybackEngine player, PlaybackModeContainer modes) {}
    /**
     * Carries no engine argument: it passes the queue index, the position in milliseconds and the
     * formats of the current and next items. QueueBridge forwards only the position.
     */
    default void onPlayerStateUpdate(int queueIndex, long positionMs, Format currentItem, Format nextItem) {}
    default void onRendererEvent(int what, int extra) {}
    /**
     * Pending and queue-loaded events both arrive as one ListenerEvent and not as separate calls.
     */
    default void onPendingEvents(ListenerEvent events) {}
    default void onQueueLoadedEvents(ListenerEvent events) {}
    /**
     * Engine events that have no dedicated callback arrive here as an int code.
     */
    default void onPlayerEvent(PlaybackEngine player, int event) {}
    /** A playback session's stall and error summary, and a single error's report, as key/value maps. */
    default void reportEventPayload(Map<String, Object> payload) {}
    default void reportErrorPayload(Map<String, Object> payload) {}
}
