// Stand-in ExoPlayer-shaped type for the playback library: wraps a data source and counts the bytes read through it.
package com.apple.android.music.playback;

import android.net.Uri;

import java.io.IOException;

public final class StatsDataSource implements DataSource {
    public final DataSource upstream;
    public long bytesRead;

    public StatsDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = upstream.read(buffer, offset, length);
        if (read > 0) bytesRead += read;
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
