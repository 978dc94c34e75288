package com.apple.android.music.playback;

/**
 * What a FetchSource is built from: the queue's names and source, its start item and how it
 * fetches, and for a station the station itself.
 */
public class QueueItemProviderBuilder {
    public String sourceId;
    public String playbackStoreId;
    public String title;
    public String subtitle;
    public int containerType;
    public String containerId;
    public StreamItem2 startItem;
    public boolean hasStartItem;
    public boolean startItemOnly;
    public int sourceType;
    public FetchLoader loader;
    public int fetchMode;
    public boolean contentRestricted;
    public String sourceUrl;
    public boolean retainable;
    public String playActivityFeatureName;
    public String radioStationId;
    public String stationName;
    public String stationProvider;
    public String stationArtworkUrl;
    public boolean stationDescription;
    public boolean stationLive;

    public QueueItemProviderBuilder isLiveRadio(boolean live) {
        stationLive = live;
        return this;
    }

    /** The queue's title, which is also the station's name. */
    public QueueItemProviderBuilder title(String title) {
        this.title = title;
        stationName = title;
        return this;
    }

    public QueueItemProviderBuilder playActivityFeatureName(String featureName) {
        playActivityFeatureName = featureName;
        return this;
    }
}
