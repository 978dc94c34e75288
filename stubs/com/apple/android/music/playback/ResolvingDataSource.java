// Stand-in ExoPlayer-shaped type for the playback library: reads a stream that carries a metadata block after every interval bytes, and passes on
// only the media bytes.
package com.apple.android.music.playback;

import android.net.Uri;

import java.io.IOException;

public final class ResolvingDataSource implements DataSource {
    private final DataSource upstream;
    private final int interval;
    private int bytesUntilMetadata;

    public ResolvingDataSource(DataSource upstream, int interval, ProgressiveMediaLoader loader) {
        this.upstream = upstream;
        this.interval = interval;
        this.bytesUntilMetadata = interval;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // open always throws in this stub, whereas a data source's open opens the source and
        // returns its length; read, close and the rest go straight to upstream.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (bytesUntilMetadata == 0) {
            byte[] one = new byte[1];
            if (upstream.read(one, 0, 1) == -1) return -1;
            byte[] metadata = new byte[(one[0] & 0xFF) * 16];
            for (int done = 0; done < metadata.length; ) {
                int read = upstream.read(metadata, done, metadata.length - done);
                if (read == -1) return -1;
                done += read;
            }
            bytesUntilMetadata = interval;
        }
        int read = upstream.read(buffer, offset, Math.min(length, bytesUntilMetadata));
        if (read > 0) bytesUntilMetadata -= read;
        return read;
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }
}
