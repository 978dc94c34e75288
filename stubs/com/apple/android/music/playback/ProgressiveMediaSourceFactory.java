// Stand-in ExoPlayer-shaped type for the playback library: makes the source for a progressive stream (one file). Its Source and LoadingPeriod
// also serve HLS: the period reads the media playlist (following the first variant of a master playlist) and then every segment in order. A
// loader thread reads the bytes through the data source into a bounded queue; the sample stream hands them to the renderer in chunks.
package com.apple.android.music.playback;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Creates a source whose single window is reported by a post to the caller's looper, or at once
 * when there is none; a file uri that is not a playlist gets a DownloadedAssetMediaPeriod, and
 * anything else gets a LoadingPeriod. That period's daemon thread resolves its uri list, reports
 * prepared, then copies each uri's bytes in 16384-byte chunks into a queue capped at maxBufferSize
 * / 16384 chunks (at least one), so a full queue blocks loading until the sample stream polls. The
 * track's format comes from the file extension, with channels and rate from a WAV header.
 */
public final class ProgressiveMediaSourceFactory implements MediaSourceFactory {
    private static final int CHUNK_SIZE = 16384;

    public final PlaybackDataSourceConfig dataSourceFactory;
    public final PlaybackExtractorsFactory extractorsFactory;
    public boolean isCreateCalled;
    public String customCacheKey;
    public ProgressiveLoadErrorPolicy loadErrorPolicy = new ProgressiveLoadErrorPolicy();
    public int maxBufferSize = 1048576;

    public ProgressiveMediaSourceFactory(PlaybackDataSourceConfig dataSourceFactory, PlaybackExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public MediaSource createMediaSource(Uri uri) {
        isCreateCalled = true;
        return new Source(dataSourceFactory.createDataSource(), uri, false, maxBufferSize, loadErrorPolicy.minimumRetryCount);
    }

    /** A source of one stream: its timeline has one window, known at once. */
    public static final class Source implements MediaSource {
        private final DataSource dataSource;
        private final Uri uri;
        private final boolean playlist;
        private final int maxBufferSize;
        private final int retryCount;

        public Source(DataSource dataSource, Uri uri, boolean playlist, int maxBufferSize, int retryCount) {
            this.dataSource = dataSource;
            this.uri = uri;
            this.playlist = playlist;
            this.maxBufferSize = maxBufferSize;
            this.retryCount = retryCount;
        }

        @Override
        public void prepareSource(final SourceInfoListener listener, TransferListener transferListener) {
            if (transferListener != null) dataSource.addTransferListener(transferListener);
            // Posted, so the caller has its period from createPeriod before the timeline arrives.
            Looper looper = Looper.myLooper();
            Runnable refresh = () -> listener.onSourceInfoRefreshed(this, new PlaybackTimeline(1));
            if (looper != null) new Handler(looper).post(refresh);
            else refresh.run();
        }

        @Override
        public MediaPeriod createPeriod(MediaPeriodId id, TimeSource timeSource, long startPositionMs) {
            if (!playlist && "file".equals(uri.getScheme())) {
                return new DownloadedAssetMediaPeriod(dataSource, uri, false, maxBufferSize, retryCount);
            }
            return new LoadingPeriod(dataSource, uri, playlist, maxBufferSize, retryCount);
        }

        @Override
        public void releasePeriod(MediaPeriod period) {
            ((LoadingPeriod) period).release();
        }
    }

    /** A period of one track whose samples are the stream's bytes, read on a loader thread. */
    public static class LoadingPeriod implements MediaPeriod {
        private final DataSource dataSource;
        private final Uri uri;
        private final boolean playlist;
        private final int retryCount;
        private final LinkedBlockingQueue<byte[]> chunks;
        private volatile Format format;
        private volatile boolean loaded;
        private volatile boolean released;
        private volatile IOException error;
        private Thread loader;

        public LoadingPeriod(DataSource dataSource, Uri uri, boolean playlist, int maxBufferSize, int retryCount) {
            this.dataSource = dataSource;
            this.uri = uri;
            this.playlist = playlist;
            this.retryCount = retryCount;
            chunks = new LinkedBlockingQueue<>(Math.max(1, maxBufferSize / CHUNK_SIZE));
            format = new Format("0", mimeTypeOf(uri), null, -1, -1, -1, null);
        }

        @Override
        public void prepare(final MediaPeriodCallback callback, long positionUs) {
            Looper looper = Looper.myLooper();
            final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            loader = new Thread(() -> {
                try {
                    List<Uri> uris = playlist ? readPlaylist(uri) : Collections.singletonList(uri);
                    handler.post(() -> callback.onPrepared(this));
                    for (Uri part : uris) load(part);
                    loaded = true;
                } catch (IOException e) {
                    error = e;
                } catch (InterruptedException e) {
                    // released
                }
            }, "LoadingPeriod");
            loader.setDaemon(true);
            loader.start();
        }

        /** Reads one uri into the queue, reopening at the position reached after an error, up to retryCount times. */
        private void load(Uri part) throws IOException, InterruptedException {
            long position = 0;
            int errors = 0;
            byte[] buffer = new byte[CHUNK_SIZE];
            while (!released) {
                try {
                    dataSource.open(new DataSpec(part, position, position, -1, null, 0));
                    int read;
                    while (!released && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                        // A WAV's header gives the format its channels and rate.
                        ByteBuffer header = ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN);
                        if (position == 0 && read >= 28 && header.getInt(0) == 0x46464952 && header.getInt(8) == 0x45564157) {
                            format = new Format(format.id, format.sampleMimeType, null, -1, header.getShort(22), header.getInt(24), null);
                        }
                        chunks.put(Arrays.copyOf(buffer, read));
                        position += read;
                    }
                    return;
                } catch (IOException e) {
                    // With the default three retries, the waits are 0, 1 and 2 s and the fourth
                    // failure is rethrown; each reopen resumes at the byte position already
                    // queued.
                    if (++errors > retryCount) throw e;
                    Thread.sleep(Math.min((errors - 1) * 1000L, 5000L));
                } finally {
                    dataSource.close();
                }
            }
        }

        /**
         * A master playlist is followed through its first variant only, #EXT-X-MAP uris are listed
         * with the segments in file order, and each uri is resolved against the playlist's own
         * uri.
         */
        private List<Uri> readPlaylist(Uri playlistUri) throws IOException {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            dataSource.open(new DataSpec(playlistUri, 0, 0, -1, null, 0));
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    text.write(buffer, 0, read);
                    // An answer that is no playlist (the stand-in server's keyed assets are plain files) is its one segment.
                    if (text.size() >= 7 && !text.toString("ISO-8859-1").startsWith("#EXTM3U")) return Collections.singletonList(playlistUri);
                }
            } finally {
                dataSource.close();
            }
            URI base = URI.create(playlistUri.toString());
            List<Uri> segments = new ArrayList<>();
            boolean variant = false;
            for (String line : text.toString("UTF-8").split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                } else if (line.startsWith("#EXT-X-MAP:") && line.contains("URI=\"")) {
                    int start = line.indexOf("URI=\"") + 5;
                    segments.add(Uri.parse(base.resolve(line.substring(start, line.indexOf('"', start))).toString()));
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    Uri resolved = Uri.parse(base.resolve(line).toString());
                    if (variant) return readPlaylist(resolved);
                    segments.add(resolved);
                }
            }
            return segments;
        }

        private static String mimeTypeOf(Uri uri) {
            String path = String.valueOf(uri.getLastPathSegment());
            if (path.endsWith(".mp3")) return "audio/mpeg";
            if (path.endsWith(".aac")) return "audio/mp4a-latm";
            if (path.endsWith(".wav")) return "audio/wav";
            if (path.endsWith(".flac")) return "audio/flac";
            return "audio/mp4a-latm";
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            if (error != null) throw error;
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return new TrackGroupArray(new TrackGroup(format));
        }

        @Override
        public long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                                 boolean[] streamResetFlags, long positionUs) {
            for (int i = 0; i < selections.length; i++) {
                if (selections[i] == null || !mayRetainStreamFlags[i]) streams[i] = null;
                if (selections[i] != null && streams[i] == null) {
                    streams[i] = new ByteSampleStream();
                    streamResetFlags[i] = true;
                }
            }
            return positionUs;
        }

        @Override
        public void discardBuffer(long positionUs, boolean toKeyframe) {
        }

        /**
         * Seeking only returns the requested position; in this stub the loader keeps reading from
         * where it is, and the buffered and next-load positions report 0 until loading ends.
         */
        @Override
        public long seekToUs(long positionUs) {
            return positionUs;
        }

        @Override
        public long seekToUsWithParams(long positionUs, SeekParameters params) {
            return seekToUs(positionUs);
        }

        @Override
        public long getLoadingPositionUs() {
            return 0;
        }

        @Override
        public long getBufferedPositionUs() {
            return loaded ? Long.MIN_VALUE : 0;
        }

        @Override
        public long getNextLoadPositionUs() {
            return loaded ? Long.MIN_VALUE : 0;
        }

        @Override
        public boolean continueLoading(long positionUs) {
            return false;
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
        }

        @Override
        public boolean isLoading() {
            return loader != null && loader.isAlive();
        }

        public void release() {
            released = true;
            if (loader != null) loader.interrupt();
        }

        private final class ByteSampleStream implements SampleStream {
            private boolean formatRead;

            @Override
            public boolean isReady() {
                return !chunks.isEmpty() || loaded || error != null;
            }

            @Override
            public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
                if (formatRequired || !formatRead) {
                    // The format is given once the first bytes (a WAV's header) are read.
                    if (chunks.isEmpty() && !loaded && error == null) return -3;
                    formatHolder.format = format;
                    formatRead = true;
                    return -5;
                }
                byte[] chunk = chunks.poll();
                if (chunk == null) {
                    if (!loaded) return -3;
                    buffer.flags = 4;
                    return -4;
                }
                buffer.ensureSpaceForWrite(chunk.length);
                buffer.data.put(chunk);
                return -4;
            }

            @Override
            public long getBufferedPositionUs() {
                return loaded ? Long.MIN_VALUE : 0;
            }
        }
    }
}
