/*
 * Runs a subclass's createStream and posts the outcome to this handler's own looper: message 1
 * carries the AssetInfo and message 2 the IOException. handleMessage then forwards the outcome to
 * errorListener as onAssetReady or onAssetFailed. Helper methods support stream creation in three
 * ways. They build an AssetInfo from a readable local file or from a complete cached HLS entry.
 * They derive a numeric catalog id from the item's store id or playback query. They choose a
 * quality list from the item type, the debug and data-saver preferences and the network state.
 */
package com.apple.android.music.playback;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.player.MediaPlayerContext;
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences;

import java.io.File;
import java.io.IOException;

public abstract class PlaybackLoadHandler extends Handler implements Runnable {

    /**
     * Only updateSessionState uses this, to schedule a request when preferCached is set.
     */
    public final PlaybackAssetRequestManager loader;

    public final PlayerMediaItem mediaItem;

    public final MediaPlayerContext playerContext;

    public final StateController eventSink;

    /**
     * Supplies the quality lists and the context whose network state selectUrls checks.
     */
    public final DataSaverQualitySelector urlProvider;

    /**
     * Receives each load outcome from handleMessage on this handler's looper.
     */
    public final PlaybackErrorListener errorListener;

    public final boolean preferCached;

    public PlaybackLoadHandler(
            Looper looper,
            PlayerMediaItem mediaItem,
            MediaPlayerContext ctx,
            DataSaverQualitySelector urlProvider,
            PlaybackAssetRequestManager errorListener,
            PlaybackAssetRequestManager loader,
            ErrorListener relay,
            StateController eventSink,
            boolean preferCached) {

        // Binds the handler to the given looper, so results posted by run are handled there rather
        // than on the thread that executed run.
        super(looper);

        this.loader = loader;
        this.mediaItem = mediaItem;
        this.playerContext = ctx;
        this.eventSink = eventSink;
        this.preferCached = preferCached;
        this.urlProvider = urlProvider;
        this.errorListener = errorListener;

        ctx.addListener(new PlaybackConfigHolder(this, ctx));
    }

    public final void updateSessionState() {

        if (this.preferCached) {
            Boolean.toString(false);
            loader.scheduleRequest(true);
        }
    }

    // thread entry point
    @Override
    public final void run() {

        // Only IOException becomes a failure message; any other exception from createStream leaves
        // run and no message is sent.
        try {
            AssetInfo asset = createStream();

            // The message targets this handler, so the callbacks in handleMessage run on its
            // looper even when run executes on a worker thread.
            obtainMessage(1, asset).sendToTarget();
        } catch (IOException ioe) {
            obtainMessage(2, ioe).sendToTarget();
        }
    }

    // 1: asset ready, 2: asset failed
    @Override
    public final void handleMessage(Message m) {
        // Any message code other than 1 or 2 is ignored.
        switch (m.what) {
            case 1:
                AssetInfo asset = (AssetInfo) m.obj;
                LoadCallbackInfo result = new LoadCallbackInfo();
                errorListener.onAssetReady(mediaItem, asset, result);
                break;
            case 2:
                errorListener.onAssetFailed(mediaItem, (IOException) m.obj);
                break;
        }
    }

    /**
     * Subclass hook called by run; return the asset, or throw IOException to have onAssetFailed
     * reported.
     */
    public abstract AssetInfo createStream() throws IOException;

    public final boolean isDataSaverActive() {

        MediaPlaybackPreferences prefs = MediaPlaybackPreferences.with(playerContext.getContext());

        // True when off Wi-Fi with the cellular data saver on, or when both debug flags are set;
        // on Wi-Fi with no debug flags it is false even if the cellular saver is enabled.
        if ((!playerContext.isOnWifi() && prefs.isCellularDataSaverEnabled())
            || (prefs.sharedPreferences.getBoolean("key_debug_is_debug_build", false)
            && prefs.sharedPreferences.getBoolean("key_debug_data_saver_enabled", false))) {
            return true;
        }

        return false;
    }

    public final AssetInfo buildLocalStream(PlayerMediaItem item, int quality, int tier) throws IOException {
        String uri = item.getAssetUrl();

        // Each rejected case below returns null rather than throwing: absent or empty URL,
        // non-local URI, no path, a missing or unreadable file, or a failed load for format 1.
        // Only getCatalogId can raise IOException here.
        if (uri == null || uri.isEmpty()) {
            return null;
        }

        Uri parsed = Uri.parse(uri);

        if (!MediaUriUtils.isLocalFileUri(parsed)) {
            return null;
        }

        String path = parsed.getPath();

        if (path == null) {
            new MissingFileError(item).toString();
            return null;
        }

        File file = new File(path);

        if (!file.exists()) {
            new MissingFileError(item).toString();
            return null;
        }

        if (!file.canRead()) {
            new UnreadableFileError(item).toString();
            return null;
        }

        int type = item.getAssetFormat();
        // Resolved before any AssetInfo is built, so a bad catalog id aborts the method with
        // IOException.
        long adamId = getCatalogId(item);

        // Format 2 is HLS; item type 1 is the high quality download.
        String qualityStr = type == 2 ? "HLS" :
                item.getType() == 1 ?
                        "HQ" : "720p";

        // Both id arguments get the catalog id. The tier argument is forced to 7 for format 2, and
        // the last argument is 2, where buildHlsStream passes 3.
        AssetInfo info = new AssetInfo(
                adamId, adamId, qualityStr,
                quality, (type == 2) ? 7 : tier, 2);

        info.url = Uri.fromFile(file).toString();

        long size = file.length();

        // A zero-length file leaves the size the AssetInfo was constructed with.
        if (size > 0) {
            info.size = size;
        }

        // Only format 1 is loaded from the file here, and any exception from that load makes the
        // whole method return null.
        if (type == 1) {
            LocalFileLoader loader = new LocalFileLoader(file);

            try {
                loader.load(info);
            } catch (Exception e) {
                new LocalLoadError(item, e.getMessage()).toString();

                return null;
            }

        }

        return info;
    }

    public final long getCatalogId(PlayerMediaItem item) throws IOException {

        try {
            // A numeric store id wins directly: "123" gives 123 without looking at the playback
            // query.
            return Long.parseLong(item.getPlaybackStoreId());
        } catch (NumberFormatException e0) {

            Bundle params = PlaybackQueryParams.parseQueryParams(item.getPlaybackQuery());
            // A library playback query yields 0, which callers get as the id instead of an
            // exception.
            if (PlaybackQueryParams.isLibraryPlaybackQuery(params)) {
                return 0;
            }

            String idStr = params.getString("catalogid");
            // Long.parseLong throws NumberFormatException when the catalogid entry is missing or
            // not numeric, and that escapes this method unwrapped.
            long adamId = Long.parseLong(idStr);

            // A zero or negative id becomes an IOException wrapping the original parse failure;
            // catalogid=0 throws, while catalogid=456 returns 456.
            if (adamId <= 0) {
                throw new IOException(e0);
            }

            return adamId;
        }
    }

    // Picks the quality list for the item's type from the data saver and network state.
    public final String[] selectUrls() {
        // Types 1 and 5 take the selector's audio list. Types 2-4 and 6 check, in order: debug
        // override, no network adaptation, Wi-Fi, unmetered network, cellular saver, then the
        // cellular list. Any other type gives null.
        DataSaverQualitySelector selector = this.urlProvider;
        switch (mediaItem.getType()) {
            case 1:
            case 5:
                return selector.selectQualities();
            case 2:
            case 3:
            case 4:
            case 6: {
                // Preferences come from the selector's context, not from this handler's
                // playerContext.
                MediaPlaybackPreferences prefs =
                        MediaPlaybackPreferences.with(selector.playerContext.getContext());
                if (prefs.sharedPreferences.getBoolean("key_debug_is_debug_build", false)
                        && prefs.sharedPreferences.getBoolean("key_debug_data_saver_enabled", false)) {
                    return selector.filterPlayable(DataSaverQualitySelector.sdQualities);
                }
                // This is the only branch that returns a list without passing it through
                // filterPlayable: as for audio, a player that does not adapt to the network takes
                // the whole list.
                if (!selector.playerContext.shouldAdaptToNetwork()) {
                    return DataSaverQualitySelector.hdQualities;
                }
                if (selector.playerContext.isOnWifi()) {
                    return selector.filterPlayable(DataSaverQualitySelector.hdQualities);
                }
                if (selector.playerContext.isOnUnmeteredNetwork()) {
                    return selector.filterPlayable(DataSaverQualitySelector.hdQualities);
                }
                if (prefs.isCellularDataSaverEnabled()) {
                    return selector.filterPlayable(DataSaverQualitySelector.sdQualities);
                }
                return selector.filterPlayable(DataSaverQualitySelector.fallbackQualities);
            }
            default:
                return null;
        }
    }

    /**
     * Tolerates a missing coordinator or cache; a missing entry becomes an empty MediaHlsAssetData, so
     * isComplete decides. Returns null when the entry is incomplete, or when high quality is off
     * and no asset name is cached.
     */
    public final AssetInfo buildHlsStream(int tier, long adamId) throws IOException {

        MediaHlsAssetData entry = null;
        PlaybackCacheHolder playbackCoordinator = PlaybackCacheHolder.instance;
        HlsAssetCache hlsAssetCache = null;
        if (playbackCoordinator != null) {
            hlsAssetCache = playbackCoordinator.hlsAssetCache;
        }

        if (hlsAssetCache != null) {
            entry = hlsAssetCache.getAssetData(adamId);
        }


        if (entry == null) {
            entry = new MediaHlsAssetData();
        }

        if (entry.isComplete()) {
            // When high quality streaming is allowed, no cached asset name is required.
            if (playerContext.isHighQualityStreamingAllowed()) {
                AssetInfo info = new AssetInfo(
                        adamId, entry.getAdamIdAsLong(), "HLS", tier,
                        7,
                        3);

                info.url = entry.manifest;
                info.keyServerProtocolType = entry.keyServerProtocolType;
                info.keyServerUrl = entry.keyServerUrl;
                info.keyCertUrl = entry.keyCertUrl;

                return info;
            } else {
                String masterId = null;
                // The coordinator and cache are looked up again, and either may be null here; a
                // null cache leaves masterId null.
                PlaybackCacheHolder playbackCoordinator2 = PlaybackCacheHolder.instance;
                HlsAssetCache hlsAssetCache2 = null;
                if (playbackCoordinator2 != null) {
                    hlsAssetCache2 = playbackCoordinator2.hlsAssetCache;
                }

                if (hlsAssetCache2 != null) {
                    masterId = hlsAssetCache2.getAssetName(adamId);
                }


                // This branch differs from the one above only by setting assetName; without a
                // cached name it falls through to null.
                if (masterId != null) {
                    AssetInfo info = new AssetInfo(
                            adamId, entry.getAdamIdAsLong(), "HLS", tier, 7, 3);
                    info.url = entry.manifest;
                    info.assetName = masterId;
                    info.keyServerProtocolType = entry.keyServerProtocolType;
                    info.keyServerUrl = entry.keyServerUrl;
                    info.keyCertUrl = entry.keyCertUrl;

                    return info;
                }

            }
        }

        return null;
    }

    public final void onExplicitCheck(long adamId) {

        mediaItem.isExplicitContent();
    }

}
