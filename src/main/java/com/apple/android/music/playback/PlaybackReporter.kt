/*
 * Turns player callbacks into per-session playback statistics and passes them to a listener as
 * key/value maps. State, buffering, track and error callbacks update counters tied to a session
 * UUID. The item-ended and current-item-changed callbacks call maybeCreateReport, which builds an
 * event payload, resets every counter and starts a new session. Errors whose cause is not
 * BenignPlaybackException are counted and sent right away as a separate error payload carrying the
 * current session id. The player constructor argument is not stored.
 */
package com.apple.android.music.playback

import android.os.Bundle
import com.apple.android.music.playback.model.MediaPlayerException
import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.player.MediaPlayerContext
import com.apple.android.music.playback.queue.PlaybackModeContainer
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.UUID

class PlaybackReporter(
    private val playerContext: MediaPlayerContext,
    player: PlaybackController,
    listener: PlaybackEventListener
): PlaybackEventListener, PlaybackDataListener {

    /**
     * Sessions of 250 ms or less are not reported, because maybeCreateReport compares with a
     * strict greater-than.
     */
    private val minReportDurationMs = 250
    /**
     * A buffering period shorter than 50 ms does not count as a stall; onBufferingStateChanged
     * undoes the earlier increment.
     */
    private val minStallMs = 50
    /**
     * Held weakly, so this reporter does not keep the listener alive; once the listener is
     * collected, payloads are still built but go nowhere.
     */
    private val listenerRef = WeakReference(listener)

    /**
     * Each resetStats replaces this with a new random UUID, and error reports reuse it, which ties
     * errors to the event report of the same session.
     */
    private var sessionId: UUID? = UUID.randomUUID()
    private var sessionStartMs = System.currentTimeMillis()
    /**
     * Overwritten each time buffering starts; the value set here is only a starting value.
     */
    private var stallStartMs = System.currentTimeMillis()

    private var totalStallMs = 0L
    private var stallCount = 0
    private var errorCount = 0
    private var trackCount = 0
    /**
     * Buffering callbacks are ignored until a playback state of 1 is seen; it is cleared again
     * after each report, so every session needs a fresh state 1.
     */
    private var hasStarted = false

    /**
     * Kept only to compare playbackQueueId and spot a move to a new queue item.
     */
    private var lastQueueItem: PlayerQueueItem? = null
    /**
     * Bundle for the current item; if it is still null when a report is due, the session is
     * dropped instead of sent.
     */
    private var itemMetadata: Bundle? = null
    /**
     * Network type at session start; resetStats reads it again for the next session.
     */
    private var startInterface = NetworkUtils.getInstance().getNetworkType(playerContext.context)

    /**
     * For example, an item ending 200 ms into a session takes the else branch and nothing is
     * reset, so its counts carry over into the next session; at 300 ms a report is sent and
     * everything resets.
     */
    private fun maybeCreateReport() {
        if (sessionId != null &&
            System.currentTimeMillis() - sessionStartMs > minReportDurationMs) {
            sendEventReport()
        } else {
            val message = "maybeCreateReport() rejected uuid: $sessionId duration: ${System.currentTimeMillis() - sessionStartMs}"
        }
    }

    /**
     * Without item metadata the counters are reset without sending anything, so stalls and errors
     * from a session with no known item are discarded.
     */
    private fun sendEventReport() {
        if (itemMetadata == null) {
            resetStats()
            return
        }

        // Integer division: 3 stalls totalling 1000 ms give 333.
        val avgStallMs = if (stallCount == 0) 0L else totalStallMs/stallCount

        // Keys missing from the bundle become empty strings.
        val id = itemMetadata!!.getString("id") ?: ""
        val url = itemMetadata?.getString("url") ?: ""
        val sourceType = itemMetadata?.getString("source") ?: ""
        val endInterface = NetworkUtils.getInstance().getNetworkType(playerContext.context)

        val message = "createEventReportPayload() \n sessionUUID: $sessionId {\n\t\"id\": $id,\n\t\"url\": $url" +
            ",\n\t\"sourceType\": $sourceType,\n\t\"sessionDurationMs\": ${System.currentTimeMillis() - sessionStartMs}" +
            ",\n\t\"totalStallDurationMs\": $totalStallMs,\n\t\"stallCount\": $stallCount" +
            ",\n\t\"avgStallDurationMs\": $avgStallMs,\n\t\"errorCount\": $errorCount" +
            ",\n\t\"tracksCount\": $trackCount,\n\t\"startInterface\": $startInterface" +
            ",\n\t\"endInterface\": $endInterface,\n}"

        val payload = HashMap<String, Any>()
        try {
            payload["session-id"] = sessionId!!
            payload["id"] = id
            payload["source-type"] = sourceType
            payload["url"] = url
            // Duration is measured again here, at payload build time.
            payload["duration"] = System.currentTimeMillis() - sessionStartMs
            payload["stall-duration"] = totalStallMs
            payload["stall-count"] = stallCount
            payload["avg-stall-duration"] = if (stallCount == 0) 0L else totalStallMs/stallCount
            payload["error-count"] = errorCount
            payload["stream-count"] = trackCount
            payload["interface-start"] = startInterface
            // The end interface is queried again instead of reusing endInterface.
            payload["interface-end"] = NetworkUtils.getInstance().getNetworkType(playerContext.context)
            val payloadMessage = "createEventReportPayload() payload: $payload"
        } catch (e: Exception) {
            val errorMessage = "createEventReportPayload() error: $e"
        }

        // The reset happens before delivery; the payload map already holds the finished session's
        // values, while fields now describe a new session.
        resetStats()

        listenerRef.get()?.reportEventPayload(payload)
    }

    /**
     * Builds and sends an error payload at once, without resetting any counters. Error code:
     * DrmException and AudioRendererException give their own errorCode, UnexpectedDecoderException
     * gives -1, and any other cause gives 0. Only DrmException supplies a component error code.
     */
    private fun reportError(error: MediaPlayerException) {
        val errType = error.type
        val errCause = "${error.cause}"

        val errorCode = when(error.cause) {
            is DrmException -> (error.cause as DrmException).errorCode
            is UnexpectedDecoderException -> -1
            is AudioRendererException -> (error.cause as AudioRendererException).errorCode
            else -> 0
        }

        val componentErrorCode = when(error.cause){
            is DrmException -> (error.cause as DrmException).componentErrorCode
            else -> 0
        }

        // Each field is looked up first in the exception's mExtras, then in the extras of a
        // NetworkUnavailableException cause, and falls back to "unknown" for the source or an
        // empty string otherwise.
        val sourceType = error.mExtras?.get("source") as String? ?: (error.cause as? NetworkUnavailableException)?.extras?.getString("source") ?: "unknown"
        val url = error.mExtras?.get("url") as String? ?: (error.cause as? NetworkUnavailableException)?.extras?.getString("url") ?: ""
        val id = error.mExtras?.get("id") as String? ?: (error.cause as? NetworkUnavailableException)?.extras?.getString("id") ?: ""

        val message = "createErrorReportPayload() \n sessionUUID: $sessionId {\n\t\"type\": $errType" +
            ",\n\t\"cause\": $errCause,\n\t\"error-code\": $errorCode" +
            ",\n\t\"component-error-code\": $componentErrorCode,\n\t\"id\": $id" +
            ",\n\t\"source-type\": $sourceType,\n\t\"url\": $url,\n\t}"

        val payload = HashMap<String, Any>()
        try {
            payload["session-id"] = sessionId!!
            payload["type"] = errType
            payload["cause"] = errCause
            payload["error-code"] = errorCode
            payload["component-error-code"] = componentErrorCode

            payload["source-type"] = sourceType
            payload["url"] = url
            payload["id"] = id

            val payloadMessage = "createErrorReportPayload() payload: $payload"
        } catch (e: Exception) {
            val errorMessage = "createErrorReportPayload() error: $e"
        }

        // errorCount was already raised by onPlaybackError and stays in the event report of the
        // current session.
        listenerRef.get()?.reportErrorPayload(payload)
    }

    /**
     * Clearing lastQueueItem means the next onAvailableActionsChanged with tracks fetches the item
     * bundle again, even if the queue id is unchanged.
     */
    private fun resetStats() {
        sessionId = UUID.randomUUID()
        val message = "resetStats() new UUID: $sessionId"
        sessionStartMs = System.currentTimeMillis()
        stallStartMs = System.currentTimeMillis()
        totalStallMs = 0
        stallCount = 0
        errorCount = 0
        startInterface = NetworkUtils.getInstance().getNetworkType(playerContext.context)
        trackCount = 0
        hasStarted = false

        itemMetadata = null
        lastQueueItem = null
    }

    /**
     * trackCount takes the set size even when it is zero. The metadata is refreshed only when the
     * playbackQueueId differs from the remembered item. The player must be a PlaybackController,
     * or the cast throws.
     */
    override fun onAvailableActionsChanged(player: PlaybackEngine, tracks: Set<*>) {
        trackCount = tracks.size
        val playerController = player as PlaybackController
        val playerItem = playerController.getCurrentItem()
        val message = "onAvailableTracksChanged() numOfTracks: ${tracks.size} queueId: " + playerItem?.playbackQueueId

        if (trackCount > 0 && playerItem != null) {
            if (lastQueueItem == null || (lastQueueItem!!.playbackQueueId != playerItem.playbackQueueId)) {
                //new queue item, remember it and its metadata
                lastQueueItem = playerItem
                itemMetadata = playerController.getCurrentItemBundle()
            }
        }
    }

    override fun onBufferingStateChanged(player: PlaybackEngine, isBuffering: Boolean) {
        val message = "onBufferingStateChanged() isBuffering: $isBuffering"

        if(!hasStarted) return

        // Each start of buffering counts as a stall at once; the end callback then either keeps it
        // or takes it back.
        if (isBuffering) {
            stallStartMs = System.currentTimeMillis()
            stallCount++
        } else {
            // An end of buffering with no stall counted, for example right after a reset, is
            // ignored.
            if(stallCount == 0) return

            val delta = System.currentTimeMillis() - stallStartMs
            // For example, buffering for 30 ms takes the stall back, while 120 ms adds 120 to
            // totalStallMs.
            if (delta < minStallMs) {
                stallCount--
            } else {
                totalStallMs += delta
                val average = totalStallMs/stallCount
                val stallMessage = "onBufferingStateChanged() delta: $delta averageStall: $average"
            }
        }
    }

    override fun onItemPlaybackEnded(player: PlaybackEngine, queueItem: PlayerQueueItem, position: Long) {
        val message = "onItemEnded() title: ${queueItem.item.title} playbackQueueId: ${queueItem.playbackQueueId}"
        // Both this and onCurrentItemChanged try to report, so when both fire within 250 ms the
        // second call is rejected. Later, it finds no metadata and only resets.
        maybeCreateReport()
    }

    override fun onItemMetadataUpdated(player: PlaybackEngine, currentItem: PlayerQueueItem) {
        val message = "onMetadataUpdated() title: ${currentItem.item.title} playbackQueueId: ${currentItem.playbackQueueId}"
    }

    override fun onCurrentItemChanged(
        player: PlaybackEngine,
        previousIndex: Int,
        currentIndex: Int
    ) {
        val message = "onPlaybackIndexChanged() previousIndex: $previousIndex currentIndex: $currentIndex"
        maybeCreateReport()
    }

    override fun onQueueItemsRemoved(player: PlaybackEngine, metadataItems: List<PlayerQueueItem>) {
        val message = "onPlaybackMetadataChanged() numOfItems: ${metadataItems.size}"
    }

    override fun onPlaybackModeChanged(
        player: PlaybackEngine,
        container: PlaybackModeContainer?
    ) {
        val continuousPlaybackMode = container?.continuousPlaybackMode
        val repeatMode = container?.repeatMode
        val shuffleMode = container?.shuffleMode
        val message = "onPlaybackModeChanged() continuousPlaybackMode: $continuousPlaybackMode repeatMode: $repeatMode shuffleMode: $shuffleMode"
    }

    override fun onQueueChanged(player: PlaybackEngine, queueItems: MutableList<PlayerQueueItem>) {
        val message = "onPlaybackQueueChanged() numOfQueueItems: ${queueItems.size}"
    }

    override fun onQueueItemsAdded(
        player: PlaybackEngine,
        playbackQueueItemsAdded: PlaybackQueueItemsAdded
    ) {
        val message = "onPlaybackQueueItemsAdded() insertionType: ${playbackQueueItemsAdded.insertionType} containerType: ${playbackQueueItemsAdded.containerType} itemType: ${playbackQueueItemsAdded.itemType} notificationMode: ${playbackQueueItemsAdded.insertionNotificationMode}"
    }

    override fun onBufferingUpdate(player: PlaybackEngine, repeatMode: Int) {
        val message = "onPlaybackRepeatModeChanged() currentRepeatMode: $repeatMode"
    }

    override fun onBufferedPositionUpdate(player: PlaybackEngine, shuffleMode: Int) {
        val message = "onPlaybackShuffleModeChanged() currentShuffleMode: $shuffleMode"
    }

    override fun onPlaybackStateChanged(player: PlaybackEngine, previousState: Int, currentState: Int) {
        val message = "onPlaybackStateChanged() previousState: $previousState currentState: $currentState"
        // Only the first state 1 has an effect; no other state clears hasStarted.
        if (!hasStarted && currentState == 1) {
            hasStarted = true
        }
    }

    override fun onPlaybackUpdated(player: PlaybackEngine) {
        val message = "onPlaybackStateUpdated() state: ${(player as PlaybackController).getPlaybackStateCode()}"
    }

    override fun onPlaybackError(player: PlaybackEngine, error: MediaPlayerException) {
        val message = "onPlayerError() ${error.message}"

        // Benign causes are neither counted nor reported.
        if (error.cause is BenignPlaybackException) {
            //don't report these...
            return
        }

        errorCount++

        reportError(error)
    }

    override fun onSeekStarted(
        player: PlaybackEngine,
        seekStartPosition: Long,
        seekEndPosition: Long
    ) {
        val message = "onSeekBegin() seekStartPosition: $seekStartPosition seekEndPosition: $seekEndPosition"
    }

    override fun onSeekCompleted(
        player: PlaybackEngine,
        seekStartPosition: Long,
        seekEndPosition: Long
    ) {
        val message = "onSeekEnd() seekStartPosition: $seekStartPosition seekEndPosition: $seekEndPosition"
    }

    override fun onSkip(delta: Int) {
        val message = "onSkipInProgress() delta: $delta"
    }

    /**
     * Only builds a description string; video size takes no part in any payload.
     */
    override fun onVideoSizeChanged(
        player: PlaybackEngine,
        videoWidth: Int,
        videoHeight: Int,
        videoPixelAspectRatio: Float
    ) {
        val message = "onVideoSizeChanged() videoWidth: $videoWidth videoHeight: $videoHeight videoPixelAspectRatio: $videoPixelAspectRatio"
    }

}
