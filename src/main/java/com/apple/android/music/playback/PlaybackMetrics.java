/*
 * Gathers startup timings for one playback request at a time, plus per-URL download timings, and
 * posts them as key/value maps to the reporter's handler. Each event method reads the clock on the
 * calling thread and then changes state through runOnHandler, so fields are mutated on mHandler's
 * looper. startRequest or onMediaItemSet sets currentRequestId, and asset, prepare and media-item
 * events for other ids are dropped or cause a reset. reportIfComplete sends the playback map once
 * every required value is present and then resets. Download records stay in mDownloadRecords from
 * addDownloadRecord until they are reported or removed.
 */
package com.apple.android.music.playback;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.apple.android.music.playback.model.PlayerMediaItem;

import java.util.HashMap;
import java.util.Objects;

/** Collects playback and download timing metrics and sends them to the reporter's handler. */
public final class PlaybackMetrics {

    /**
     * Sentinel for a timestamp that has not been recorded; reset stores it in every timing field,
     * and the report checks compare against it.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    // Playback trigger values
    static final int TRIGGER_USER_INITIATED = 1;
    static final int TRIGGER_NATURAL_TRANSITION = 2;
    static final int TRIGGER_SKIP = 3;

    private static final String PLAYBACK_TRIGGER_KEY = "playback-trigger";
    private static final String ASSET_QUALITY_KEY = "asset-quality";
    private static final String ASSET_REQUEST_MS_KEY = "asset-request-ms";
    private static final String ASSET_REQUEST_COMPLT_MS_KEY = "asset-request-complete-ms";
    private static final String PREPARE_COMPLETED_MS_KEY = "prepare-completed-ms";
    private static final String FIRST_AUDIO_FRAME_MS_KEY = "first-audio-frame-ms";
    private static final String FIRST_DECODED_BUFFER_MS_KEY = "first-decoded-buffer-ms";
    private static final String PLAYBACK_STARTED_MS_KEY = "playback-started-ms";
    private static final String PLAYBACK_START_OFFSET_MS_KEY = "playback-start-offset-ms";
    private static final String STREAM_SOURCE_KEY = "stream-source";
    private static final String FEATURE_NAME_KEY = "feature-name";
    private static final String ASSET_TYPE_KEY = "asset-type";
    private static final String BYTES_TO_PREPARE_COMPLETED = "bytes-to-prepare-completed";

    // Stream source values
    private static final int SRC_DOWNLOADED = 1;
    private static final int STREAM_SOURCE_CACHED = 2;
    private static final int STREAM_SOURCE_PROGRESSIVE_DOWNLOAD = 3;
    private static final int SRC_STREAMING = 4;
    private static final int STREAM_SOURCE_PROGRESSIVE_DOWNLOAD_FAST = 5;
    private static final int STREAM_SOURCE_PROGRESSIVE_DOWNLOAD_DISKCACHE = 6;
    private static final int STREAM_SOURCE_HLS_FAST_PATH = 7;
    private static final int STREAM_SOURCE_HLS_SUBPLAYBACK_DISPATCH = 8;


    public final MetricsReporter mReporter;
    /**
     * Download records keyed by the string form of the request URI; they are read and changed only
     * inside runnables passed to runOnHandler.
     */
    public final HashMap<String, DownloadRecord> mDownloadRecords;
    public final Handler mHandler;

    public PlaybackMetrics(HandlerMetricsReporter reporter, Handler handler) {
        mReporter = reporter;
        // A separate Handler on the caller's looper; runOnHandler compares against this looper to
        // decide between running inline and posting.
        mHandler = new Handler(handler.getLooper());
        mDownloadRecords = new HashMap<>();
        // Starting from reset leaves every timing field at TIME_UNSET and the request id at -1.
        reset();
    }

    /**
     * The current request id
     **/
    public long currentRequestId;
    /**
     * The base point for all of the time computations in the metrics, in milliseconds.
     **/
    public long baseTimeMs;
    public long prepareCompletedMs;
    public long firstAudioFrameMs;
    public long firstDecodedBufferMs;
    public long playbackStartedMs;
    public long assetRequestMs;
    public long assetRequestCompleteMs;
    public long bytesToPrepare;
    /**
     * Bytes recorded for the current asset url; copied to bytesToPrepare when the prepare completes.
     **/
    public long pendingBytes;

    public boolean started;
    public PlayerMediaItem mediaItem;
    public String assetQuality;
    public String assetUrl;
    public int playbackTrigger;
    public int streamSource;
    public String featureName;
    public boolean waitedForLease;

    /**
     * Marks the start of playback for the given request as a natural transition.
     */
    public final void markPlaybackStart(final long requestId) {
        runOnHandler(() -> {
            // Unlike startRequest, this keeps the timings already recorded and then tries to
            // report, since the other values may already be in.
            currentRequestId = requestId;
            playbackTrigger = TRIGGER_NATURAL_TRANSITION;
            started = true;
            reportIfComplete(requestId);
        });
    }

    /**
     * Sends the playback metrics once all required timestamps have been recorded.
     * Calls to this method must be serialized on mHandler.
     */
    public final void reportIfComplete(long requestId) {

        // Only a started request whose id matches is reported; started is set by startRequest or
        // markPlaybackStart.
        if (requestId != currentRequestId || !started) {
            return; // This is an old request, ignore it
        }

        // need to make sure we caught all the metrics before submitting
        if (baseTimeMs == TIME_UNSET ||
                mediaItem == null ||
                assetQuality == null ||
                baseTimeMs == TIME_UNSET ||
                playbackStartedMs == TIME_UNSET ||
                prepareCompletedMs == TIME_UNSET ||
                firstDecodedBufferMs == TIME_UNSET) {
            return;
        }

        // Reaching here requires the media item, asset quality, base time, playback start, prepare
        // completion and first decoded buffer; the asset request times and the first audio frame
        // are optional.
        MetricsReporter reporter = mReporter;
        HashMap<String, Object> data = new HashMap<>();

        try {
            // Missing request timestamps are reported as 0
            if (assetRequestMs != TIME_UNSET) {
                // Times are sent as offsets from baseTimeMs. Example: a base of 1000 and an asset
                // request at 1050 give asset-request-ms 50.
                data.put(ASSET_REQUEST_MS_KEY, assetRequestMs - baseTimeMs);
            } else {
                data.put(ASSET_REQUEST_MS_KEY, 0);
            }
            if (assetRequestCompleteMs != TIME_UNSET) {
                data.put(ASSET_REQUEST_COMPLT_MS_KEY, assetRequestCompleteMs - baseTimeMs);
            } else {
                data.put(ASSET_REQUEST_COMPLT_MS_KEY, 0);
            }
            if (prepareCompletedMs != TIME_UNSET) {
                long value = prepareCompletedMs - baseTimeMs;
                // A prepare that finished before the base time is clamped: 900 against a base of
                // 1000 becomes 0 rather than -100.
                if (value < 0) {
                    value = 0;
                }
                data.put(PREPARE_COMPLETED_MS_KEY, value);
            }
            if (playbackStartedMs != TIME_UNSET) {
                // The start offset carries the real delay only for natural transitions;
                // user-initiated, skip and unset triggers send 0, while playback-started-ms still
                // carries the delay.
                if (playbackTrigger == TRIGGER_NATURAL_TRANSITION) {
                    data.put(PLAYBACK_START_OFFSET_MS_KEY, playbackStartedMs - baseTimeMs);
                } else {
                    data.put(PLAYBACK_START_OFFSET_MS_KEY, 0);
                }
                data.put(PLAYBACK_STARTED_MS_KEY, playbackStartedMs - baseTimeMs);
            }
            if (firstAudioFrameMs != TIME_UNSET) {
                data.put(FIRST_AUDIO_FRAME_MS_KEY, firstAudioFrameMs - baseTimeMs);
            }
            if (firstDecodedBufferMs != TIME_UNSET) {
                data.put(FIRST_DECODED_BUFFER_MS_KEY, firstDecodedBufferMs - baseTimeMs);
            }
            if (featureName != null && !featureName.isEmpty()) {
                data.put(FEATURE_NAME_KEY, featureName);
            }
            data.put("waitedForLease", waitedForLease);
            // Prepare byte counts are sent only for the progressive sources 3 and 5, and an
            // unrecorded count of -1 becomes 0. A fast source that onDownloadProgress switched to
            // disk cache reports 0.
            if ((streamSource == STREAM_SOURCE_PROGRESSIVE_DOWNLOAD) || (streamSource == STREAM_SOURCE_PROGRESSIVE_DOWNLOAD_FAST) ) {
                long value = bytesToPrepare != -1 ? bytesToPrepare : 0;
                data.put(BYTES_TO_PREPARE_COMPLETED, value);
            } else {
                data.put(BYTES_TO_PREPARE_COMPLETED, 0);
            }


            // Trigger values for audio
            try {
                String triggerStr = null;
                // Trigger values outside the three cases, including the -1 left by reset, add no
                // playback-trigger key.
                switch (playbackTrigger) {
                    case TRIGGER_USER_INITIATED: {
                        triggerStr = "user-initiated";
                        break;
                    }
                    case TRIGGER_NATURAL_TRANSITION: {
                        triggerStr = "natural-transition";
                        break;
                    }
                    case TRIGGER_SKIP: {
                        triggerStr = "skip";
                        break;
                    }
                    default:
                        break;
                }
                if (triggerStr != null) {
                    data.put(PLAYBACK_TRIGGER_KEY, triggerStr);
                }
            } catch (Exception ex) {
                ex.toString();
            }


            // Asset type
            addAssetType(data);

            // Asset quality values for audio
            try {
                if (assetQuality != null) {
                    data.put(ASSET_QUALITY_KEY, assetQuality);
                }
            } catch (Exception ex) {
                ex.toString();
            }

            // Stream source values
            addStreamSource(data);


            data.toString();
        } catch (Exception ex) {
            ex.toString();
        }

        final int MSG_PLAYBACK_COMPLETE = 22;

        // The map goes to the handler held by the reporter. If that reference yields null nothing
        // is sent, but the state is still reset below.
        Handler h = ((HandlerMetricsReporter) reporter).handlerRef.get();
        if (h != null) {
            h.obtainMessage(MSG_PLAYBACK_COMPLETE, data).sendToTarget();
        }

        reset();    // Done with what we need to report, clear all for the next track
    }

    public final void addStreamSource(HashMap<String, Object> data) {

        // Without a media item, no stream source key is added.
        if (mediaItem == null) {
            return;
        }

        try {
            // Live radio is reported as streaming whatever streamSource holds.
            if (mediaItem.isLiveRadio()) {
                data.put(STREAM_SOURCE_KEY, "streaming");
                return;
            }

            // Unset (-1) and unlisted values map to Unknown, and source 6 is labelled cache-fast.
            switch (streamSource) {
                case SRC_STREAMING: {
                    data.put(STREAM_SOURCE_KEY, "streaming");
                    break;
                }
                case STREAM_SOURCE_CACHED: {
                    data.put(STREAM_SOURCE_KEY, "cached");
                    break;
                }
               case STREAM_SOURCE_HLS_SUBPLAYBACK_DISPATCH: {
                    data.put(STREAM_SOURCE_KEY, "hls-subplayback-dispatch");
                    break;
                }
                case SRC_DOWNLOADED: {
                    data.put(STREAM_SOURCE_KEY, "downloaded");
                    break;
                }
                case STREAM_SOURCE_PROGRESSIVE_DOWNLOAD: {
                    data.put(STREAM_SOURCE_KEY, "progressive-download");
                    break;
                }
                case STREAM_SOURCE_PROGRESSIVE_DOWNLOAD_FAST: {
                    data.put(STREAM_SOURCE_KEY, "progressive-download-fast");
                    break;
                }
              case STREAM_SOURCE_HLS_FAST_PATH: {
                    data.put(STREAM_SOURCE_KEY, "hls-fast-path");
                    break;
                }

                case STREAM_SOURCE_PROGRESSIVE_DOWNLOAD_DISKCACHE: {
                    data.put(STREAM_SOURCE_KEY, "cache-fast");
                    break;
                }
                default: {
                    data.put(STREAM_SOURCE_KEY, "Unknown");
                    break;
                }
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    public final void addAssetType(HashMap<String, Object> data) {

        // Without a media item, no asset type key is added; live radio then takes precedence over
        // the item's source type.
        if (mediaItem == null) {
            return;
        }
        try {
            if (mediaItem.isLiveRadio()) {
                data.put(ASSET_TYPE_KEY, "live-radio");
                return;
            }

            switch (mediaItem.getSourceType()) {
                case 1: {
                    data.put(ASSET_TYPE_KEY, "purchased");
                    break;
                }
                case 2: {
                    data.put(ASSET_TYPE_KEY, "uploaded");
                    break;
                }
                case 3: {
                    data.put(ASSET_TYPE_KEY, "catalog");
                    break;
                }
                default: {
                    data.put(ASSET_TYPE_KEY, "Unknown");
                    break;
                }
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Clears all per-request state.
     */
    public final void reset() {
        // featureName and mDownloadRecords are not cleared here; onMediaItemSet overwrites
        // featureName for each request.
        currentRequestId = -1;
        mediaItem = null;
        baseTimeMs = TIME_UNSET;
        prepareCompletedMs = TIME_UNSET;
        firstAudioFrameMs = TIME_UNSET;
        firstDecodedBufferMs = TIME_UNSET;
        playbackStartedMs = TIME_UNSET;
        // -1 marks byte counts as not recorded.
        pendingBytes = -1;
        bytesToPrepare = -1;
        assetRequestMs = TIME_UNSET;
        assetRequestCompleteMs = TIME_UNSET;
        playbackTrigger = -1;
        streamSource = -1;
        assetQuality = null;
        assetUrl = null;
        started = false;
        waitedForLease = false;
    }

    public final void setAssetInfo(final long requestId, final String assetQuality,
                      final String url, final int streamingType) {

        runOnHandler(() -> {
            // Ignore stale events
            if (currentRequestId != requestId) {
                return;
            }

            PlaybackMetrics.this.assetQuality = assetQuality;
            assetUrl = url;


            // Progressive sources are reported as streaming unless the item type is 1 or 5
            if ((streamingType == STREAM_SOURCE_PROGRESSIVE_DOWNLOAD) ||
                    (streamingType == STREAM_SOURCE_PROGRESSIVE_DOWNLOAD_FAST)) {
                // With no media item yet, a progressive type is stored as given. Example: type 3
                // on an item of type 2 becomes SRC_STREAMING, while on an item of type 1 it stays
                // 3.
                if (mediaItem != null) {
                    int itemType = mediaItem.getType();
                    if (itemType != 1 && itemType != 5) {
                        streamSource = SRC_STREAMING;
                        return;
                    }
                }
            }

            streamSource = streamingType;
        });
    }

    public final void checkReport(final long requestId) {
        // Re-evaluates reporting on the handler, for callers that supply a value after the last
        // automatic check.
        runOnHandler(() -> reportIfComplete(requestId));
    }

    public final void onDownloadStarted(Uri requestUri) {
        Objects.toString(requestUri);
        if (requestUri == null || (requestUri.toString() == null)) {
            return;
        }

        final String key = requestUri.toString();
        // The clock is read before posting so that queueing delay on the handler does not shift
        // the recorded time; the other event methods do the same.
        final long downloadStartedMs = SystemClock.elapsedRealtime();

        runOnHandler(() -> {
            DownloadRecord record = mDownloadRecords.get(key);
            // Only a URI already registered by addDownloadRecord gets a start time.
            if (record == null) {
                return;
            }

            record.downloadStartedMs = downloadStartedMs;
        });
    }

    public final void onAssetRequestComplete(final long requestId, final LoadCallbackInfo callbackInfo) {
        final long assetRequestCompleteTime = SystemClock.elapsedRealtime();

        runOnHandler(() -> {

            if (currentRequestId != requestId) {
                return;
            }

            assetRequestCompleteMs = assetRequestCompleteTime;

            if (callbackInfo != null) {
                // Any non-null callback info clears waitedForLease; its contents are not read.
                waitedForLease = false;
            }
        });
    }


    public final void onPlaybackStarted() {
        final long playbackStartedTime = SystemClock.elapsedRealtime();
        // Not tied to a request id: the time applies to whichever request is current when the
        // runnable runs, and it does not trigger a report on its own.
        runOnHandler(() -> {
            playbackStartedMs = playbackStartedTime;
        });
    }

    public final void onDownloadProgress(Uri requestUri, final long size) {
        Objects.toString(requestUri);
        if (requestUri == null || (requestUri.toString() == null)) {
            return;
        }

        final String key = requestUri.toString();

        runOnHandler(() -> {
            // A zero size on a fast progressive source relabels it as disk-cached before the
            // size-0 record handling below.
            if (size == 0 && streamSource == STREAM_SOURCE_PROGRESSIVE_DOWNLOAD_FAST) {
                streamSource = STREAM_SOURCE_PROGRESSIVE_DOWNLOAD_DISKCACHE;
            }

            DownloadRecord record = mDownloadRecords.get(key);
            // A size of 0 removes the record, so a later onDownloadComplete for the same URI finds
            // nothing and sends no download report. A nonzero size is stored only if none was
            // recorded yet, so the first reported size wins.
            if (record != null) {
                if (size == 0) {
                    // Download complete
                    mDownloadRecords.remove(key);
                } else if (record.size <= 0) {
                    record.size = size;
                }
            }
        });

    }

    public final void onDownloadComplete(Uri requestAsset) {
        Objects.toString(requestAsset);


        if (requestAsset == null || (requestAsset.toString() == null)) {
            return;
        }

        final String url = requestAsset.toString();


        final long downloadCompleteMsTime = SystemClock.elapsedRealtime();
        runOnHandler(() -> {
            // reportDownload runs on the handler because it reads and removes map entries.
            reportDownload(url, downloadCompleteMsTime);
        });
    }

    public final void addDownloadRecord(Uri requestUri, int type, String quality, long size,
                                 long baseMs, long prepareStartedMs, long prepareCompletedMs) {
        Objects.toString(requestUri);
        if (requestUri == null || (requestUri.toString() == null)) {
            return;
        }

        final String url = requestUri.toString();

        runOnHandler(() -> {

            DownloadRecord record = new DownloadRecord();
            record.assetType = type;
            record.quality = quality;
            record.size = size;
            record.baseMs = baseMs;
            // The enqueue time equals the base time, so enqueue-ms is sent as 0 for records
            // created here.
            record.enqueueMs = baseMs;
            record.prepareStartedMs = prepareStartedMs;
            record.prepareCompletedMs = prepareCompletedMs;
            // A second record for the same URI replaces the first.
            mDownloadRecords.put(url, record);
        });
    }

    /**
     * Starts tracking a media item for the given request, resetting state if the request changed.
     */
    public final void onMediaItemSet(final long requestId, final PlayerMediaItem item,
                              final String featureName, final long baseTime) {
        // When the id matches, timings already recorded for this request, such as the base time
        // from startRequest, are kept.
        runOnHandler(() -> {

            if (currentRequestId != requestId) {
                reset();    // in case the set comes after prepare
            }

            currentRequestId = requestId;
            mediaItem = item;
            PlaybackMetrics.this.featureName = featureName;
            if (baseTimeMs == TIME_UNSET) {
                // Only set the base time if it has not been set already
                baseTimeMs = baseTime;
            }
        });
    }


    public final void onAssetRequested(final long requestId) {
        final long assetRequestedTime = SystemClock.elapsedRealtime();

        runOnHandler(() -> {
            // Ignore stale events
            if (currentRequestId != requestId) {
                return;
            }
            assetRequestMs = assetRequestedTime;
        });
    }

    public final void onFirstAudioFrame() {
        final long firstAudioFrameTime = SystemClock.elapsedRealtime();
        runOnHandler(() -> {
            // The first audio frame time is optional in the report and does not trigger one.
            firstAudioFrameMs = firstAudioFrameTime;
        });
    }


    public final void removeDownloadRecord(Uri requestAsset) {
        if (requestAsset == null || (requestAsset.toString() == null)) {
            return;
        }

        final String key = requestAsset.toString();
        runOnHandler(() -> {
            DownloadRecord record = mDownloadRecords.get(key);
            if (record != null) {
                // A record dropped here is never reported.
                mDownloadRecords.remove(key);
            }
        });
    }

    /**
     * Reports one download record and removes it from the map.
     */
    public final void reportDownload(String key, long downloadCompleteMs) {
        // Must run on mHandler's looper, since it reads and changes mDownloadRecords;
        // onDownloadComplete posts it there.
        DownloadRecord record = mDownloadRecords.get(key);
        if (record == null) {
            return;
        }

        record.downloadCompletedMs = downloadCompleteMs;

        MetricsReporter reporter = mReporter;
        HashMap<String, Object> data = new HashMap<>();


        try {
            data.put("download-trigger", "playback");

            // Asset type 0, or any value outside the three cases, adds no asset-type key.
            switch (record.assetType) {
                case 1: {
                    data.put("asset-type", "purchased");
                    break;
                }
                case 3: {
                    data.put("asset-type", "catalog");
                    break;
                }
                case 2: {
                    data.put("asset-type", "uploaded");
                    break;
                }
                case 0: {
                    // Nothing to report
                    break;
                }
            }
            if (record.quality != null) {
                data.put("asset-quality", record.quality);
            }
            // A size of -1 is treated as unknown and left out.
            if (record.size != -1) {
                data.put("asset-size", record.size);
            }

            // Each stage is an offset from the record's own base time, not from the playback
            // baseTimeMs.
            data.put("enqueue-ms", record.enqueueMs - record.baseMs);
            data.put("prepare-started-ms", record.prepareStartedMs - record.baseMs);
            data.put("prepare-completed-ms", record.prepareCompletedMs - record.baseMs);
            data.put("download-started-ms", record.downloadStartedMs - record.baseMs);
            data.put("download-complete-ms", record.downloadCompletedMs - record.baseMs);
        } catch (Exception ex) {
            ex.toString();
        }

        final int MSG_DOWNLOAD_COMPLETE = 23;

        Handler h = ((HandlerMetricsReporter) reporter).handlerRef.get();
        if (h != null) {
            h.obtainMessage(MSG_DOWNLOAD_COMPLETE, data).sendToTarget();
        }

        // The record is removed whether or not a handler was available to receive the report.
        mDownloadRecords.remove(key);
    }

    /**
     * Records the pending bytes if the uri matches the current asset url.
     */
    public final void setPendingBytes(Uri requestUri, final long bytes) {
        Objects.toString(requestUri);
        if (requestUri == null || (requestUri.toString() == null)) {
            return;
        }

        final String url = requestUri.toString();
         runOnHandler(() -> {

            // assetUrl can be null here
            if (assetUrl != null && assetUrl.equals(url)) {
                // The URL match is exact string equality with the URL from setAssetInfo, so bytes
                // for other URLs are ignored.
                pendingBytes = bytes;
            }

        });

    }

    public final void onPrepareCompleted(final long requestId) {
        final long prepareCompletedTime = SystemClock.elapsedRealtime();

        runOnHandler(() -> {
            // Ignore stale events
            if (currentRequestId != requestId) {
                return;
            }
            prepareCompletedMs = prepareCompletedTime;
            // The pending count is frozen when prepare completes, so setPendingBytes calls after
            // this do not change the reported bytes.
            bytesToPrepare = pendingBytes;
        });

    }

    /**
     * Called when the audio renderer decodes a buffer for the first time; reports if all
     * metrics are present.
     */
    public final void onFirstDecodedBuffer() {
        final long firstDecodedBufferTime = SystemClock.elapsedRealtime();
        runOnHandler(() -> {
            firstDecodedBufferMs = firstDecodedBufferTime;
            // Uses whichever request is current, since this event carries no id.
            reportIfComplete(currentRequestId);
        });
    }

    //*************************************************

    // HELPER METHODS
    //*************************************************

    /**
     * Runs the runnable either synchronously if the mHandler is of the current thread, or dispatches
     * the runnable onto the serialized mHandler.
     */
    public final void runOnHandler(final Runnable runnable) {
        // On mHandler's own looper the runnable runs inline, so its changes are visible on return;
        // from other threads it is queued and runs later, in posting order.
        if (mHandler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public final void startRequest(final int playbackTrigger, final long requestId, final long baseTimeMs) {
        runOnHandler(() -> {
            // Everything from the previous request is discarded before the new id, base time and
            // trigger are stored; started lets reportIfComplete proceed once the other values
            // arrive.
            reset();

            currentRequestId = requestId;
            PlaybackMetrics.this.baseTimeMs = baseTimeMs;
            PlaybackMetrics.this.playbackTrigger = playbackTrigger;
            started = true;
        });

    }
}
