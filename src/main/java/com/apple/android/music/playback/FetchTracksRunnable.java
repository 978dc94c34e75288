/*
 * Fetches station tracks for a StationTracksLoader in a bounded retry loop and passes the results
 * to the loader's listeners. Under a class-wide lock it picks a limit from the controller's fetch
 * type. It then keeps asking the loader for the remaining count, giving each listener the parser's
 * station id, metadata map and stream item before handing any tracks to notifyTracks. After the
 * lock is released it reports the last attempt's error, if any, and sends an empty track list once
 * the limit is met.
 */
package com.apple.android.music.playback;

import android.util.Log;

import com.apple.android.music.playback.model.ErrorConditionException;
import com.apple.android.music.playback.model.RadioMediaItem;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class FetchTracksRunnable implements Runnable {
    public final StationTracksLoader loader;

    public FetchTracksRunnable(StationTracksLoader stationTracksLoader) {
        this.loader = stationTracksLoader;
    }

    @Override
    public final void run() {
        int debugLevel = StationTracksLoader.debugLevel;
        DebugLog.log();
        Class<FetchTracksRunnable> lock = FetchTracksRunnable.class;
        StationTracksLoader loader = this.loader;
        int fetched;
        int limit;
        ErrorConditionException errorConditionException;
        synchronized (lock) {
            // Fetch types 1 and 6 are bounded by the item limit and type 3 by the track limit. Any
            // other type gets -1, so the loop below never runs, and since 0 >= -1 the empty-list
            // notification at the end still fires.
            int fetchType = ((RadioStationController) StationTracksLoader.getConfiguration(loader)).getFetchType();
            fetched = 0;
            switch (fetchType) {
                case 1:
                case 6:
                    limit = ((RadioStationController) StationTracksLoader.getConfiguration(loader)).getItemLimit();
                    break;
                case 3:
                    limit = ((RadioStationController) StationTracksLoader.getConfiguration(loader)).getTrackLimit();
                    break;
                default:
                    DebugLog.log();
                    limit = -1;
                    break;
            }
            errorConditionException = null;
            // The loop stops when the station is exhausted, the limit is reached or the retry
            // count is spent, and every attempt counts toward the retry count whether it succeeds
            // or not. Example: with limit 10 and retry count 3, if the first call returns 4 tracks
            // and the second returns 6, fetched reaches 10 after two attempts.
            for (int attempt = 0; !((RadioStationController) StationTracksLoader.getConfiguration(loader)).isExhausted()
                    && fetched < limit
                    && attempt < ((RadioStationController) StationTracksLoader.getConfiguration(loader)).getRetryCount(); attempt++) {
                try {
                    // Lets the compiler accept the catch below
                    if (false) {
                        throw (ErrorConditionException) null;
                    }
                    // Only the amount still missing is requested: the limit minus what earlier
                    // attempts returned.
                    List tracks = StationTracksLoader.acquireTracks(loader,
                            ((RadioStationController) StationTracksLoader.getConfiguration(loader)).getFetchType(), limit - fetched);
                    fetched += tracks.size();
                    StationTracksLoader.getParser(loader);
                    FetchResult parser = StationTracksLoader.getParser(loader);
                    String stationId;
                    if (parser != null) {
                        stationId = parser.getStationId();
                    } else {
                        stationId = null;
                    }
                    // Listeners hear about the station id only when it is non-null and non-empty.
                    if (stationId != null && stationId.length() != 0) {
                        DebugLog.log();
                        FetchResult currentParser = StationTracksLoader.getParser(loader);
                        String message = "FetchTracksTask run() stationId: " + (currentParser != null ? currentParser.getStationId() : null);
                        for (FetchListener fetchListener : (LinkedHashSet<FetchListener>) StationTracksLoader.getListeners(loader)) {
                            FetchResult listenerParser = StationTracksLoader.getParser(loader);
                            String listenerStationId = listenerParser != null ? listenerParser.getStationId() : null;
                            ((RadioStationController) fetchListener).onStationId(listenerStationId);
                        }
                    }
                    FetchResult metadataParser = StationTracksLoader.getParser(loader);
                    if ((metadataParser != null ? metadataParser.getMetadataMap() : null) != null
                            && !StationTracksLoader.getParser(loader).getMetadataMap().isEmpty()) {
                        for (FetchListener fetchListener : (LinkedHashSet<FetchListener>) StationTracksLoader.getListeners(loader)) {
                            LinkedHashMap metadata = StationTracksLoader.getParser(loader).getMetadataMap();
                            ((RadioStationController) fetchListener).onMetadata(metadata);
                        }
                    }
                    FetchResult itemParser = StationTracksLoader.getParser(loader);
                    if ((itemParser != null ? itemParser.getStreamItem() : null) != null) {
                        DebugLog.log();
                        String message = "FetchTracksTask run() streamItem: " + StationTracksLoader.getParser(loader).getStreamItem();
                        for (FetchListener fetchListener : (LinkedHashSet<FetchListener>) StationTracksLoader.getListeners(loader)) {
                            RadioMediaItem item = StationTracksLoader.getParser(loader).getStreamItem();
                            ((RadioStationController) fetchListener).onStreamItem(item);
                        }
                    }
                    // Station id, metadata and stream item reach listeners before the tracks, and
                    // an empty batch is not forwarded.
                    if (!tracks.isEmpty()) {
                        StationTracksLoader.notifyTracks(loader, tracks);
                    }
                    // Because a success clears the error, only a failure on the final attempt is
                    // reported after the loop.
                    errorConditionException = null;
                } catch (ErrorConditionException e) {
                    // A failed attempt does not end the loop; the next iteration retries while
                    // attempts remain.
                    errorConditionException = e;
                    int errorDebugLevel = StationTracksLoader.debugLevel;
                    DebugLog.log();
                    String message = "FetchTracksTask run() ERROR fetching. Will continue hoping next refresh works. "
                            + Log.getStackTraceString(errorConditionException);
                }
            }
            Unit unit = Unit.INSTANCE;
        }
        // Error and completion notifications are sent outside the synchronized block.
        if (errorConditionException != null) {
            StationTracksLoader.notifyError(this.loader, errorConditionException);
        }
        // An empty list signals that the requested limit was reached, and this includes the -1
        // limit given to unrecognised fetch types.
        if (fetched >= limit) {
            DebugLog.log();
            StationTracksLoader.notifyTracks(this.loader, CollectionsKt.emptyList());
        }
    }
}
