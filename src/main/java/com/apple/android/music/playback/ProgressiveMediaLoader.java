/*
 * Loads a progressive media stream from a data source into an extractor and resumes from a saved
 * position after seeks or retries. Each outer pass of load reopens the source at positionHolder's
 * position and reads until the extractor stops returning continue or cancel sets the volatile
 * flag, then closes the source. Reads wait on a PauseLock. After each flushThreshold bytes the
 * loader closes that lock and posts the host's update runnable, so something else must reopen it
 * before reading continues.
 */
package com.apple.android.music.playback;

import android.net.Uri;

import java.io.IOException;
import java.util.Objects;

public final class ProgressiveMediaLoader implements Loadable, Cancelable {

    private static final int RESULT_CONTINUE = 0;
    private static final int RESULT_SEEK = 1;

    public final PlaybackHost host;
    public final StatsDataSource dataSource;
    public final PauseLock loadCondition;
    public final PositionHolder positionHolder;
    public final Uri uri;
    public final ExtractorFactory extractorsFactory;
    public final ExtractorOutput extractorOutput;

    public long positionOffset;

    public TrackOutput trackOutput;
    public volatile boolean cancelled;


    public boolean firstLoad;
    public long length;
    public boolean released;
    public DataSpec dataSpec;


    public ProgressiveMediaLoader(PlaybackHost host, Uri uri, DataSource dataSource, ExtractorFactory extractorsFactory,
                           ExtractorOutput extractorOutput, PauseLock loadCondition) {
        this.host = host;
        this.uri = uri;
        this.dataSource = new StatsDataSource(dataSource);
        this.extractorsFactory = extractorsFactory;
        this.extractorOutput = extractorOutput;
        this.loadCondition = loadCondition;
        positionHolder = new PositionHolder();
        firstLoad = true;
        length = -1L;
        dataSpec = buildDataSpec(0);
    }

    @Override
    public final void cancel() {
        cancelled = true;
    }

    public final DataSpec buildDataSpec(long position) {
        return new DataSpec(uri, 1, null, position, position, -1L,
                host.key, 6, PlaybackHost.DATA_KEY);
    }

    @Override
    public final void load() throws IOException, InterruptedException {
        int result = RESULT_CONTINUE;
        while (result == RESULT_CONTINUE && !cancelled) {
            DefaultExtractorInput input = null;
            try {
                long position = positionHolder.position;
                dataSpec = buildDataSpec(position);
                long length = dataSource.open(dataSpec);
                // open reports the bytes from position onward, or -1 if unknown, and this is
                // stored as an absolute end. Example: position 1000 with 4000 bytes remaining
                // gives a length of 5000.
                this.length = length;
                if (length != -1L) {
                    this.length = length + position;
                }
                Objects.requireNonNull(dataSource.upstream.getUri());
                host.contentMetadata = ContentMetadata.parse(dataSource.upstream.getResponseHeaders());
                DataSource flacDataSource = dataSource;
                // When the response headers yield metadata with an id, reads go through a
                // ResolvingDataSource, and an extra track output is created with the host's fixed
                // format.
                if (host.contentMetadata != null && host.contentMetadata.id != -1) {
                    flacDataSource = new ResolvingDataSource(dataSource,
                            host.contentMetadata.id, ProgressiveMediaLoader.this);
                    trackOutput = host.createTrackOutput(new ExtractorRequest(0, true));
                    trackOutput.format(PlaybackHost.FORMAT);
                }
                input = new DefaultExtractorInput(flacDataSource, position, this.length);
                Extractor extractor = extractorsFactory.createExtractor(input, extractorOutput);
                if (host.contentMetadata != null && extractor instanceof SeekableExtractor) {
                    SeekableExtractor seekableExtractor = (SeekableExtractor) extractor;
                    seekableExtractor.seekable = true;
                }
                // The initial seek with positionOffset is applied only on the first open; later
                // reopens rely on the position the source was opened at.
                if (firstLoad) {
                    extractor.seek(position, positionOffset);
                    firstLoad = false;
                }
                while (result == RESULT_CONTINUE && !cancelled) {
                    // Wait until loading is allowed
                    PauseLock condition = loadCondition;
                    synchronized (condition) {
                        while (!condition.isOpen) {
                            condition.wait();
                        }
                    }
                    result = extractor.read(input, positionHolder);
                    // Notify the host once enough data has been read.
                    long position2 = input.position;
                    // Example: reading from 0 with a threshold of 500, reaching 501 moves the mark
                    // to 501, closes the lock and posts an update, so the next read waits until
                    // the lock is reopened.
                    if (position2 > position + host.flushThreshold) {
                        position = position2;
                        loadCondition.close();
                        host.handler.post(host.updateRunnable);
                    }
                }
            } finally {
                // After a seek, the result is reset so that the outer loop reopens at the position
                // left in positionHolder. Otherwise the position reached is saved so that a later
                // load resumes there. Any result other than 0 or 1 ends the loop.
                if (result == RESULT_SEEK) {
                    result = RESULT_CONTINUE;
                } else if (input != null) {
                    positionHolder.position = input.position;
                }
                DataSourceUtil.closeQuietly(dataSource);
            }
        }
    }
}
