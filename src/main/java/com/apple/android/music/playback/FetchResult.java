package com.apple.android.music.playback;

import com.apple.android.music.playback.model.RadioMediaItem;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Parses what a station loader fetches: its next tracks, or for a live station its stream URL
 * and radio item. The fetch task reads the station id, metadata and stream item from it.
 */
public interface FetchResult {
    LinkedHashMap<Object, Object> getAttributes();

    String getStreamUrl();

    RadioMediaItem getMediaItem();

    List<Object> parseTracksResponse(Object raw) throws IOException;

    String getStationId();

    default LinkedHashMap<Object, Object> getMetadataMap() {
        return getAttributes();
    }

    default RadioMediaItem getStreamItem() {
        return getMediaItem();
    }
}
