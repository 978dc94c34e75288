/*
 * A plain mutable record with public fields and no methods, read and written directly by other
 * classes. EventReporter fills one when play starts and rewrites that same object for each end
 * event of the item, so fields set at start carry over into the end events.
 */
package com.apple.android.music.playback;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What is known of a queue item for play activity: container, item and play modes.
 */
public final class MediaItemMetadata {
    public String title;
    public String subtitle;
    public long duration;
    public String sourceId;
    public long storeId;
    public long subscriptionStoreId;
    public long containerStoreId;
    public long containerPersistentId;
    public String containerCloudId;
    public String albumCloudId;
    public String globalContainerId;
    public String cloudLibraryUniversalId;
    public long effectiveStoreId;
    public long cloudId;
    public String containerId;
    public int containerType;
    public int mediaType;
    public int videoFlag;
    /**
     * Final and created with the object, so it is never null, and entries are added to it in
     * place.
     */
    public final Map<String, Integer> playModes = new HashMap<>();
    public Bundle playbackInfo;
    public String sourceUrl;
    public int sourceMode;
    public Map<?, ?> subscriptionInfo;
    public Object stationMetadata;
    public long playlistCloudId;
    public String playlistGlobalId;
    public String playlistVersionHash;
    public String stationId;
    public String stationHash;
    public int itemType;
    public long itemPurchaseId;
    public String itemLyricsId;
    /**
     * EventReporter clamps both positions to 0 or more, and a start event sets the end position
     * equal to the start.
     */
    public long itemStartPosition;
    public long itemEndPosition;
    /**
     * EventReporter sets 1 for a start event and 0 for an end event.
     */
    public int eventType;
    /**
     * Set by EventReporter to 0 for an item end with no reason, otherwise to the type passed to
     * reportEvent.
     */
    public int eventEndReasonType;
    public int eventReasonHintType;
    public boolean offline;
    public boolean subscriptionEnabled;
    public String featureName;
    public String storeFrontId;
    public long persistentId;
    public UUID universalId;
    /**
     * Wall-clock milliseconds at report time. timeZoneOffset is the default zone's offset at that
     * instant in seconds, so UTC+2 gives 7200.
     */
    public long timestamp;
    public int timeZoneOffset;
    public boolean privateEnabled;
    public String recommendationId;
    /**
     * EventReporter stores the array it is given for each end event, with no copy made.
     */
    public byte[] timedMetadata;
    public Map trackInfo;
    public String clientAppPackageName;
    public String clientAppVersion;
    public long displayType;
    public String lyricsLanguage;
    public int audioVariantIndex;
    public Map playMode;
    public Map audioQualityProvided;
    public Map audioQualityTargeted;
    public long reportingAdamId;
    public String debug;
    public int userPreferenceLyricsSyllable;
    public int attenuationAvailable;
    public int vocalAttenuationDurationMs;
    public boolean isCollaborative;
    /** Played time accumulated over the item's segments, and whether it restarts on commit. */
    public int segment;
    public int resetFlag;
}
