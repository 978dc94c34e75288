/*
 * Turns player and queue callbacks into reports on an EventReporter, passing per-item state
 * between callbacks through mutable fields. onItemPlaybackEnded records how an item stopped,
 * onCurrentItemChanged turns that into an end or skip event and then either reports the next start
 * or leaves it to onBufferingStateChanged, and onPlaybackStateChanged reports starts and stops.
 * Timed metadata in onQueueItemsRemoved tracks jingle payloads and commits a timed span to the
 * reporter each time the payload changes. accumulatePosition and resetPosition keep
 * accumulatedOffset and reporter.segmentIndex equal, and most reports are preceded by one of them.
 */
package com.apple.android.music.playback;

import android.os.SystemClock;

import com.apple.android.music.playback.model.ErrorConditionException;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.player.MediaPlayerContext;
import com.apple.android.music.playback.queue.PlaybackModeContainer;
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded;
import com.apple.android.music.playback.queue.PlaybackQueueManager;
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Turns player callbacks into reports on the reporter. State for one item is carried between
 * onItemPlaybackEnded, onPlaybackStateChanged and onCurrentItemChanged, so the order in which those run decides what
 * gets reported.
 */
public final class PlaybackEventHandler
    implements PlaybackDataListener, PlaybackEventListener {

    /**
     * Receives every report; it is built from the player's context and attached to its own weak
     * reference to the queue.
     */
    public final EventReporter reporter;
    /**
     * Weak reference: each get() may return null, and callers either return early
     * (onCurrentItemChanged) or skip the lookup (onPlaybackStateChanged).
     */
    public final WeakReference queueRef;

    /**
     * Running offset grown by accumulatePosition and zeroed by resetPosition(…, true); each write
     * is copied into reporter.segmentIndex.
     */
    public int accumulatedOffset;
    public boolean isPaused;
    /**
     * Set by onSkip and cleared by onCurrentItemChanged or onPlaybackError.
     */
    public boolean seekPending;
    public int seekTarget;
    /**
     * True when the last ended item stopped one second or more from its end or had no positive
     * duration; onItemPlaybackEnded always sets this and isDurationKnown to opposite values.
     */
    public boolean hasPendingItem;
    /**
     * Milliseconds reported for the ended item: the full duration when it played to the end,
     * otherwise the stop position.
     */
    public long itemDuration;
    public boolean isDurationKnown;
    /**
     * When true, the next state-1 change does not report a start; set when a start was already
     * reported or is deferred.
     */
    public boolean ignoreNextUpdate;
    public boolean isLiveRadio;
    /**
     * Payload of the last jingle metadata frame, or null. While non-null, stops and item changes
     * also update the jingle timing fields.
     */
    public byte[] jingleData;
    /**
     * elapsedRealtime of the last jingle timing mark, -1 when unset.
     */
    public long lastUpdateTime;
    /**
     * elapsedRealtime baseline for wall-clock positions, used when the player reports position -1;
     * -1 when unset.
     */
    public long lastTickTime;
    /**
     * Milliseconds from lastUpdateTime to the last stop, or -1 when none is held or the span was
     * not positive.
     */
    public long pendingDelta;
    /**
     * Last raw state from onPlaybackStateChanged, or the mapped state from onPlaybackUpdated; read
     * as 0 or 2 by onCurrentItemChanged and onQueueChanged.
     */
    public long playerState;
    /**
     * Marks a start report that was held back; onBufferingStateChanged sends it on the next
     * unpause and clears the flag.
     */
    public boolean deferredStop;
    /**
     * Position captured on entering state 2; kept only for the transition right after it, then
     * reset to -1, and passed to reportPlaybackStart.
     */
    public long positionAtStop;
    /**
     * Base position for accumulatePosition; -1 means no base, and every accumulatePosition call
     * resets it to -1.
     */
    public long pendingPositionBase;
    /**
     * True from onSeekStarted until onSeekCompleted; while it is set, onCurrentItemChanged reports
     * instead of deferring.
     */
    public boolean pendingFlush;

    public PlaybackEventHandler(MediaPlayerContext player, PlaybackQueueManagerImpl queue) {
        queueRef = new WeakReference<>(queue);
        reporter = EventReporter.create(player.getContext());
        reporter.attach(new WeakReference(queue));
        accumulatedOffset = 0;
        isPaused = false;
        seekPending = false;
        hasPendingItem = false;
        itemDuration = 0L;
        isDurationKnown = false;
        ignoreNextUpdate = false;
        jingleData = null;
        lastUpdateTime = -1L;
        lastTickTime = -1L;
        pendingDelta = -1L;
        playerState = 0L;
        deferredStop = false;
        positionAtStop = -1L;
        pendingPositionBase = -1L;
    }

    @Override
    public final void onAvailableActionsChanged(PlaybackEngine player, Set set) {
        int playbackState = ((PlaybackController) player).playbackState;
        int size = set.size();
    }

    /**
     * On state 1 this reports a start unless one was already handled. On state 2 it reports event
     * 4 or 3 with the stop position. State 0 only clears ignoreNextUpdate.
     */
    @Override
    public final void onPlaybackStateChanged(PlaybackEngine player, int oldState, int newState) {
        int mappedState;
        long duration;
        int position;
        long elapsed;
        PlaybackController controller;
        PlaybackQueueManager queue;
        boolean isLiveStream;
        controller = (PlaybackController) player;
        long posMs = controller.getCurrentPositionMs();
        // Read before the switch because cases 0 and 2 clear the field, and case 1 must see the
        // value it had on entry.
        boolean ignore = ignoreNextUpdate;

        // playerState still holds the previous state here, so a stop position saved on entering
        // state 2 survives exactly one more transition. For example 2→1 reports the start with
        // that position, while 1→2 clears it before case 2 saves a new one.
        if (playerState != 2L) {
            positionAtStop = -1L;
        }
        // Stored as a long; the later checks compare it against 0 and 2.
        playerState = newState;

        switch (newState) {
            case 0:
                ignoreNextUpdate = false;
                break;

            case 1:
                // Skipped when onCurrentItemChanged or onQueueChanged has already handled the
                // start and set ignoreNextUpdate.
                if (!ignore) {
                    reporter.reportPlaybackStart(controller, posMs, positionAtStop, false,
                        controller.currentItem);
                }
                // Restarts the wall-clock baseline, so a later stop or end with position -1
                // measures time from this start.
                lastTickTime = SystemClock.elapsedRealtime();
                // Each start zeroes accumulatedOffset and reporter.segmentIndex.
                resetPosition(controller, true);
                // When stalled, jingle tracking is dropped entirely, so the next jingle frame
                // starts a new span without committing the old one.
                if (controller.isStalled) {
                    jingleData = null;
                    lastUpdateTime = -1L;
                    pendingDelta = -1L;
                }
                break;

            case 2:
                // Saves the raw position, which can be -1, before the fallback below replaces
                // posMs. For example lastTickTime 10000 and now 13500 give posMs 3500 while
                // positionAtStop stays -1.
                positionAtStop = posMs;
                // When the position is unknown, use the stopped item's length if a stop is
                // pending. Otherwise use wall time since lastTickTime; an unset lastTickTime (-1)
                // is set to now first, which gives 0.
                if (posMs == -1L) {
                    if (hasPendingItem) {
                        duration = itemDuration;
                        posMs = duration;
                    } else {
                        if (lastTickTime == -1L) {
                            lastTickTime = SystemClock.elapsedRealtime();
                        }
                        duration = SystemClock.elapsedRealtime() - lastTickTime;
                        posMs = duration;
                    }
                }

                // A queueIndexHint of 1 selects event 4 and is consumed by being reset to 0, so
                // only the first stop after the hint gets 4; every other stop reports 3.
                if (controller.queueIndexHint == 1) {
                    mappedState = 4;
                    controller.queueIndexHint = 0;
                } else {
                    mappedState = 3;
                }

                // Starts from isStalled. When not stalled, the queue's current item decides
                // through isLiveRadio; a cleared queue, index -1 or null item leaves it false.
                isLiveStream = controller.isStalled;
                boolean liveStream;
                PlayerQueueItem item;
                PlayerMediaItem media;

                if (!isLiveStream) {
                    queue = (PlaybackQueueManager) queueRef.get();
                    if (queue != null) {
                        position = queue.getCurrentIndex();
                        if (position != -1) {
                            item = queue.getItemAtIndex(position);
                            if (item != null) {
                                media = item.getItem();
                                liveStream = media.isLiveRadio();
                                isLiveStream = liveStream;
                            }
                        }
                    }
                }

                // With a jingle active, this stores the time since the last mark as pendingDelta.
                // For example lastUpdateTime 20000 and now 26000 give 6000, and a zero or negative
                // span gives -1. The mark then moves to now, even when it was unset.
                if (jingleData != null) {
                    elapsed = SystemClock.elapsedRealtime();
                    if (lastUpdateTime != -1L) {
                        duration = elapsed - lastUpdateTime;
                        if (duration <= 0L) {
                            pendingDelta = -1L;
                        } else {
                            pendingDelta = duration;
                        }
                    }
                    lastUpdateTime = elapsed;
                    long pos = controller.getCurrentPositionMs();
                    int dataLen = jingleData.length;
                }

                // Updates reporter.segmentIndex before the event is reported.
                accumulatePosition(controller, posMs);
                reporter.reportEvent(controller, mappedState, reporter.sessionId, posMs,
                    isLiveStream, jingleData, controller.currentItemIndex);
                ignoreNextUpdate = false;
                break;

            default:
                break;
        }
    }

    /**
     * Reports how the previous item ended, using what onItemPlaybackEnded recorded, then clears
     * per-item state and either reports the new item's start or defers it. For example duration
     * 200000 stopped at 199500 reports event 7 with 200000. The same item stopped at 60000 reports
     * an item end with 60000.
     */
    @Override
    public final void onCurrentItemChanged(PlaybackEngine controller, int oldIndex, int newIndex) {
        // Cleared first; only the paths below that need a deferral set it again.
        deferredStop = false;
        PlaybackQueueManager queue = (PlaybackQueueManager) queueRef.get();
        // With the queue gone nothing is reported, and the per-item flags stay set until the next
        // change.
        if (queue == null) {
            return;
        }

        // Read before anything below can change playerState; onPlaybackUpdated may have stored a
        // mapped state here instead of a raw one.
        long prevState = playerState;
        pendingDelta = -1L;
        positionAtStop = -1L;

        // Coming from state 2 or 0 outside a discontinuity (pendingFlush false), reporting is
        // deferred. onBufferingStateChanged reports the start on the next unpause. pendingDelta and
        // positionAtStop have already been cleared at this point.
        if (prevState == 2L || prevState == 0L) {
            if (!pendingFlush) {
                deferredStop = true;
                return;
            }
        }

        long elapsed;

        // Restarts jingle span timing at the transition; pendingDelta was already cleared above.
        if (jingleData != null) {
            elapsed = SystemClock.elapsedRealtime();
            lastUpdateTime = elapsed;
        }

        // Updates segmentIndex with the ended item's length before any end or skip event reads it.
        accumulatePosition(controller, itemDuration);

        // Set by onItemPlaybackEnded when playback stopped short of the end. A newIndex of -1 reports an
        // item end without an index. A pending seek reports event 2 when it has a target
        // (seekTarget != -1) and event 14 when it does not.
        if (hasPendingItem) {
            if (newIndex == -1) {
                reporter.reportItemEnd(controller, itemDuration, isLiveRadio,
                    jingleData, -1);
            } else {
                if (seekPending) {
                    int eType = 14;
                    if (seekTarget != -1) {
                        eType = 2;
                    }
                    reporter.reportEvent(controller, eType, reporter.sessionId,
                        itemDuration, isLiveRadio, jingleData, oldIndex);
                } else {
                    reporter.reportItemEnd(controller, itemDuration, isLiveRadio,
                        jingleData, oldIndex);
                }
            }
            // Consumed here so the next change does not report the same end twice; the wall-clock
            // baseline restarts for the new item.
            hasPendingItem = false;
            lastTickTime = SystemClock.elapsedRealtime();
            itemDuration = 0L;
        } else {
            // Set by onItemPlaybackEnded when the item played to within a second of its end; reported as
            // event 7 with the full duration.
            if (isDurationKnown) {
                reporter.reportEvent(controller, 7, reporter.sessionId,
                    itemDuration, isLiveRadio, jingleData, oldIndex);
            } else {
                if (seekPending) {
                    int eType = 14;
                    if (seekTarget != -1) {
                        eType = 2;
                    }
                    reporter.reportEvent(controller, eType, reporter.sessionId,
                        itemDuration, isLiveRadio, jingleData, oldIndex);
                } else {
                    reporter.reportItemEnd(controller, itemDuration, isLiveRadio,
                        jingleData, -1);
                }
            }
        }

        // These reset on every reporting path, so onSkip and onItemPlaybackEnded apply to one
        // transition only.
        seekPending = false;
        ignoreNextUpdate = false;
        isDurationKnown = false;
        resetPosition(controller, true);

        // The start is reported or deferred below only when the mapped state is 1; for any other
        // state, nothing further happens here.
        int mappedState = PlaybackController.mapPlaybackState(
            ((PlaybackController) controller).playbackState,
            ((PlaybackController) controller).playWhenReady);

        // Setting ignoreNextUpdate keeps the following onPlaybackStateChanged(1) from reporting the start
        // a second time. When paused, the start is left to onBufferingStateChanged through deferredStop.
        if (mappedState == 1) {
            boolean paused = isPaused;
            ignoreNextUpdate = true;
            if (!paused) {
                deferredStop = false;
                PlayerQueueItem nextItem = queue.getItemAtIndex(newIndex);
                // positionAtStop was cleared at the top, so this start always carries -1 as the
                // stop position.
                reporter.reportPlaybackStart(controller, ((PlaybackController) controller).getCurrentPositionMs(), positionAtStop, true, nextItem);
            } else {
                deferredStop = true;
            }
        }
    }

    @Override
    public final void onBufferingUpdate(PlaybackEngine player, int generation) {
    }

    /**
     * Reports event 10 with position 0 for errors that pass the filters. Type 3 errors are dropped
     * when their cause is a BenignPlaybackException or a silent ErrorConditionException. Other
     * types are dropped when their cause is an AssetNotFoundException, which also cancels a
     * pending deferred start.
     */
    @Override
    public final void onPlaybackError(PlaybackEngine player, MediaPlayerException ex) {
        Objects.toString(ex);

        int type = ex.getType();
        if (type == 3) {
            Throwable cause = ex.getCause();
            if (cause instanceof BenignPlaybackException) {
                return;
            }
            if (cause instanceof ErrorConditionException) {
                ErrorConditionException errorCondition = (ErrorConditionException) cause;
                if (errorCondition.silent) {
                    return;
                }
            }
        } else {
            Throwable cause = ex.getCause();
            if (cause instanceof AssetNotFoundException) {
                deferredStop = false;
                return;
            }
        }

        if (jingleData != null) {
            // Marks jingle timing at the error so the next jingle span is measured from here.
            lastUpdateTime = SystemClock.elapsedRealtime();
        }
        PlaybackController controller = (PlaybackController) player;
        // Brings segmentIndex up to the current position before the event reads it.
        accumulatePosition(controller, controller.getCurrentPositionMs());
        reporter.reportEvent(controller, 10, reporter.sessionId, 0L,
            controller.isStalled, jingleData, controller.currentItemIndex);
        // Drops a pending skip so the next item change is not reported as a skip.
        seekPending = false;
    }

    @Override
    public final void onBufferedPositionUpdate(PlaybackEngine player, int index) {
    }

    @Override
    public final void onPlaybackUpdated(PlaybackEngine player) {
        PlaybackController controller = (PlaybackController) player;
        // Overwrites playerState with the mapped state. The checks against 0 and 2 elsewhere then
        // see that value until the next onPlaybackStateChanged.
        playerState = PlaybackController.mapPlaybackState(
            controller.playbackState,
            controller.playWhenReady);
    }

    @Override
    public final void onQueueItemsAdded(PlaybackEngine player, PlaybackQueueItemsAdded items) {
    }

    @Override
    public final void onPlaybackModeChanged(PlaybackEngine player, PlaybackModeContainer modes) {
    }

    @Override
    public final void onVideoSizeChanged(PlaybackEngine player, int width, int height, float ratio) {
    }

    /**
     * Records newFormat in reporter.formatsByPosition under the position it takes effect.
     */
    @Override
    public final void onPlayerStateUpdate(int renderIndex, long position, Format oldFormat, Format newFormat) {
        Objects.toString(newFormat);
        reporter.formatsByPosition.put(position, newFormat);
        Objects.toString(oldFormat);
        Objects.toString(newFormat);
    }

    @Override
    public final void onItemMetadataUpdated(PlaybackEngine player, PlayerQueueItem item) {
        int state = ((PlaybackController) player).playbackState;
    }

    /**
     * Records how the item ended for the next onCurrentItemChanged. For example duration 180000
     * and position 179200 differ by 800, so isDurationKnown is set and itemDuration becomes
     * 180000. Position 90000 sets hasPendingItem, and itemDuration becomes 90000. A duration of 0
     * or less always takes the pending path.
     */
    @Override
    public final void onItemPlaybackEnded(PlaybackEngine player, PlayerQueueItem item, long positionMs) {
        PlayerMediaItem mediaItem = item.getItem();
        long duration = mediaItem.getDuration();
        boolean liveRadio = mediaItem.isLiveRadio();
        if (mediaItem instanceof StreamItem2) {
            StreamItem2 itemImpl = (StreamItem2) mediaItem;
        }
        item.getItem().getTitle();
        // Stopping within a second of the end counts as having played to the end
        if (duration > 0L && Math.abs(positionMs - duration) < 999L) {
            hasPendingItem = false;
            isDurationKnown = true;
        } else {
            hasPendingItem = true;
            isDurationKnown = false;
        }
        // This runs after the end check, so for position -1 that check compared -1 with the
        // duration: any duration of 998 ms or more takes the pending path, and the length becomes
        // wall time since lastTickTime.
        if (positionMs == -1L) {
            if (lastTickTime == -1L) {
                lastTickTime = SystemClock.elapsedRealtime();
            }
            positionMs = SystemClock.elapsedRealtime() - lastTickTime;
        }
        itemDuration = !isDurationKnown ? positionMs : duration;
        isLiveRadio = liveRadio;
    }

    /**
     * Drops jingle tracking without committing a span. If the player was last in state 2, it also
     * clears reporter.pendingItem and marks the next state-1 change as already handled.
     */
    @Override
    public final void onQueueChanged(PlaybackEngine player, List queue) {
        int state = ((PlaybackController) player).playbackState;
        int count = queue.size();

        lastUpdateTime = -1L;
        jingleData = null;

        if (playerState == 2L) {
            ignoreNextUpdate = true;
            reporter.pendingItem = null;
        }
    }

    /**
     * Treats each entry as a TimedMetadata frame. Each jingle frame whose payload differs from
     * jingleData closes the previous jingle span, if one exists, by committing it to the reporter.
     * The new payload then becomes current.
     */
    @Override
    public final void onQueueItemsRemoved(PlaybackEngine player, List entries) {
        byte[] data;
        long reportedDelta;
        long elapsed;
        PlaybackController controller;

        entries.size();
        for (TimedMetadata timedMeta : (List<TimedMetadata>) entries) {
            // ID3 PRIV frames that mark radio jingles
            if ("PRIV".equals(timedMeta.getFrameId()) &&
                "com.apple.radio.ping.jingle".equals(timedMeta.getOwner())) {
                data = timedMeta.getData();
                // Arrays.equals treats two nulls as equal and a null against a non-null array as
                // different, so the first jingle frame always counts as a change.
                if (!Arrays.equals(jingleData, data)) {
                    elapsed = SystemClock.elapsedRealtime();
                    if (jingleData != null) {
                        // pendingDelta is kept only if playback restarted after the stop that set
                        // it, that is if lastTickTime moved past lastUpdateTime; otherwise it is
                        // dropped.
                        if (pendingDelta != -1L && lastTickTime <= lastUpdateTime) {
                            pendingDelta = -1L;
                        }
                        // After a stop and restart, the span is the time before the stop plus the
                        // time since the restart. For example pendingDelta 6000, lastTickTime
                        // 50000 and now 53000 give 9000. Without a delta it is the time since the
                        // last mark, for example 40000 − 32000 = 8000.
                        if (pendingDelta != -1L) {
                            reportedDelta = pendingDelta + elapsed - lastTickTime;
                        } else {
                            reportedDelta = elapsed - lastUpdateTime;
                        }

                        controller = (PlaybackController) player;
                        boolean stalled = controller.isStalled;
                        byte[] payload = jingleData;
                        // A pending item is promoted to currentItem, so from here on both names
                        // refer to the same object.
                        MediaItemMetadata pending = reporter.pendingItem;
                        if (pending != null) {
                            reporter.currentItem = pending;
                        }

                        MediaItemMetadata current = reporter.currentItem;
                        if (current != null) {
                            // Saved because the writes below set eventEndReasonType to 7 on the
                            // shared object, and the pending item's own value is restored after
                            // the commit.
                            int savedType;
                            if (pending != null) {
                                savedType = pending.eventEndReasonType;
                            } else {
                                savedType = 7;
                            }

                            long start = 0L;
                            long end = reportedDelta;

                            // When stalled, the span is 0..delta. Otherwise the start comes from
                            // the item, and the end from baseOffset (if non-zero) or the item's
                            // itemEndPosition, plus delta. For example, itemEndPosition 120000 and delta 5000
                            // give 125000.
                            if (!controller.isStalled) {
                                start = reporter.currentItem.itemStartPosition;
                            }
                            if (!controller.isStalled) {
                                long baseOffset = reporter.baseOffset;
                                long offset = reporter.currentItem.itemEndPosition;
                                if (baseOffset != 0L) {
                                    offset = baseOffset;
                                }
                                end = offset + reportedDelta;
                            }

                            current = reporter.currentItem;
                            current.eventType = 0;
                            current.timedMetadata = payload;
                            current.eventEndReasonType = 7;
                            current.eventReasonHintType = 0;
                            // A negative start is clamped to 0; the end is not clamped.
                            current.itemStartPosition = start >= 0L ? start : 0L;
                            current.itemEndPosition = end;

                            EventReporter.applyMetadata(player, current);

                            // The check against 9 reads eventEndReasonType after applyMetadata has
                            // run. When the pafEntry status is 0, its position, clamped at 0,
                            // replaces the start.
                            if (!stalled) {
                                current = reporter.currentItem;
                                if (current.eventEndReasonType != 9 && reporter.pafEntry != null &&
                                    reporter.pafEntry.status == 0) {
                                    start = reporter.pafEntry.position;
                                    if (start < 0L) {
                                        start = 0L;
                                    }
                                    current.itemStartPosition = start;
                                }
                            }

                            MediaItemMetadata committed = reporter.currentItem;
                            // The committed span takes the segment index as it stands now, after
                            // whatever accumulatePosition calls ran since the last reset.
                            committed.resetFlag = 0;
                            committed.segment = reporter.segmentIndex;
                            // The commit runs under the reporter's monitor.
                            synchronized (reporter) {
                                reporter.commitItem(committed);
                            }

                            if (reporter.pendingItem != null) {
                                reporter.pendingItem.eventEndReasonType = savedType;
                            }
                        }

                        controller.getCurrentPositionMs();
                        // The next span's timing starts at this frame, and any held stop delta has
                        // been used up.
                        lastTickTime = elapsed;
                        pendingDelta = -1L;
                    }
                    // Set even for the first jingle frame, which only opens a span; the span is
                    // committed when a later frame changes the payload.
                    lastUpdateTime = elapsed;
                    jingleData = data;
                }
            }
        }
    }

    @Override
    public final void onBufferingStateChanged(PlaybackEngine player, boolean paused) {
        int effectiveState;
        long position;
        PlaybackController controller;

        controller = (PlaybackController) player;
        effectiveState = controller.playbackState;

        // A start deferred by onCurrentItemChanged is reported on the first unpause. The position is
        // read before resetPosition runs.
        if (deferredStop && !paused) {
            position = controller.getCurrentPositionMs();

            resetPosition(controller, true);

            // Finds the first renderer with trackType 1 and renderState 1 or 2; it stays null when
            // none match.
            BaseRenderer activeAudioRenderer = null;
            int i = 0;
            while (i < controller.renderers.length) {
                BaseRenderer selected = controller.renderers[i];
                if (selected.trackType == 1
                    && (selected.renderState == 1 || selected.renderState == 2)) {
                    activeAudioRenderer = selected;
                    break;
                }
                i++;
            }
            if (activeAudioRenderer instanceof TextOutputRenderer) {
                TextOutputRenderer textRenderer = (TextOutputRenderer) activeAudioRenderer;
            } else if (activeAudioRenderer instanceof AudioPlaybackRenderer) {
                Format format = ((AudioPlaybackRenderer) activeAudioRenderer).inputFormat;
            }

            reporter.reportPlaybackStart(controller, position, positionAtStop, false,
                controller.currentItem);

            // Both flags clear because this is the start that the earlier item change deferred or
            // suppressed.
            deferredStop = false;
            ignoreNextUpdate = false;
        }

        // Recorded last, so onCurrentItemChanged sees the latest pause state.
        isPaused = paused;
    }

    /**
     * Zeroes the accumulated offset, then reports event 13 at mediaTime with no live flag and no
     * jingle payload.
     */
    @Override
    public final void onSeekCompleted(PlaybackEngine player, long atPosition, long mediaTime) {
        resetPosition(player, true);
        reporter.reportEvent(player, 13, reporter.sessionId, mediaTime, false, null,
            ((PlaybackController) player).currentItemIndex);
        // Ends the window opened in onSeekStarted. Within it, item transitions are
        // reported instead of deferred.
        pendingFlush = false;
    }

    @Override
    public final void onSeekStarted(PlaybackEngine player, long positionMs, long mediaTime) {
        // Segment index is brought up to the seek's start position before event 12 is reported.
        accumulatePosition(player, positionMs);
        reporter.reportEvent(player, 12, reporter.sessionId, positionMs, false, null,
            ((PlaybackController) player).currentItemIndex);
        pendingFlush = true;
    }

    @Override
    public final void onSkip(int target) {
        // Used by the next onCurrentItemChanged to choose event 2 or 14. It is cleared there, or by
        // onPlaybackError.
        seekPending = true;
        seekTarget = target;
    }

    /**
     * Brings the accumulated offset up to the current position. Reason 1 then rescans the
     * renderers without zeroing the offset, because resetAccumulated is false.
     */
    @Override
    public final void onPlayerEvent(PlaybackEngine player, int reason) {
        PlaybackController controller = (PlaybackController) player;
        accumulatePosition(controller, controller.getCurrentPositionMs());
        if (reason == 1) {
            resetPosition(controller, false);
        }

        BaseRenderer activeAudioRenderer = null;
        int i = 0;
        while (i < controller.renderers.length) {
            BaseRenderer selected = controller.renderers[i];
            if (selected.trackType == 1
                && (selected.renderState == 1 || selected.renderState == 2)) {
                activeAudioRenderer = selected;
                break;
            }
            i++;
        }
        if (activeAudioRenderer instanceof TextOutputRenderer) {
            TextOutputRenderer textRenderer = (TextOutputRenderer) activeAudioRenderer;
        } else if (activeAudioRenderer instanceof AudioPlaybackRenderer) {
            Format format = ((AudioPlaybackRenderer) activeAudioRenderer).inputFormat;
        }
    }

    /**
     * Scans for the first active audio renderer (trackType 1, renderState 1 or 2). When
     * resetAccumulated is true, it also zeroes accumulatedOffset and reporter.segmentIndex
     * together so they stay equal.
     */
    public final void resetPosition(PlaybackEngine player, boolean resetAccumulated) {
        PlaybackController controller = (PlaybackController) player;
        int i = 0;
        BaseRenderer activeAudioRenderer = null;
        BaseRenderer selected;

        while (i < controller.renderers.length) {
            selected = controller.renderers[i];
            int trackType = selected.trackType;
            int rendererState = selected.renderState;

            if (trackType != 1) {
                i++;
                continue;
            }

            boolean isActive = false;
            if (rendererState == 1 || rendererState == 2) {
                isActive = true;
            }

            if (isActive) {
                activeAudioRenderer = controller.renderers[i];
                break;
            }
            i++;
        }

        if (activeAudioRenderer != null) {
            if (activeAudioRenderer instanceof TextOutputRenderer) {
                TextOutputRenderer textRenderer = (TextOutputRenderer) activeAudioRenderer;
            } else if (activeAudioRenderer instanceof AudioPlaybackRenderer) {
                AudioPlaybackRenderer audioRenderer = (AudioPlaybackRenderer) activeAudioRenderer;
                Format format = audioRenderer.inputFormat;
            }
        }

        if (resetAccumulated) {
            accumulatedOffset = 0;
            this.reporter.segmentIndex = 0;
        }
    }

    /**
     * Adds positionMs minus pendingPositionBase to accumulatedOffset and mirrors it into
     * reporter.segmentIndex, but only when a base is set. For example offset 1000, base 4000 and
     * position 6500 give 3500. The base is cleared on every call, so each base is applied at most
     * once.
     */
    public final void accumulatePosition(PlaybackEngine player, long positionMs) {
        PlaybackController controller = (PlaybackController) player;
        BaseRenderer activeAudioRenderer = null;
        int i = 0;
        BaseRenderer selected;

        while (i < controller.renderers.length) {
            selected = controller.renderers[i];
            int trackType = selected.trackType;
            int rendererState = selected.renderState;

            boolean isAudio = trackType == 1;
            if (isAudio) {
                boolean isActive = false;
                if (rendererState == 1 || rendererState == 2) {
                    isActive = true;
                }

                if (isActive) {
                    activeAudioRenderer = controller.renderers[i];
                    break;
                }
            }
            i++;
        }

        if (activeAudioRenderer != null) {
            if (activeAudioRenderer instanceof TextOutputRenderer) {
                TextOutputRenderer textRenderer = (TextOutputRenderer) activeAudioRenderer;
            } else if (activeAudioRenderer instanceof AudioPlaybackRenderer) {
                AudioPlaybackRenderer audioRenderer = (AudioPlaybackRenderer) activeAudioRenderer;
                Format format = audioRenderer.inputFormat;
            }
        }

        int offset = accumulatedOffset;
        long base = pendingPositionBase;

        if (base != -1L) {
            // The long difference is narrowed to int before it is added.
            offset = offset + (int) (positionMs - base);
            accumulatedOffset = offset;
            this.reporter.segmentIndex = offset;
        }
        pendingPositionBase = -1L;
    }
}
