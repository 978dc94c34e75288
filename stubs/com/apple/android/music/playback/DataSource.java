// Stand-in ExoPlayer-shaped type for the playback library: a source of bytes opened with a DataSpec.
package com.apple.android.music.playback;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    Uri getUri();

    void addTransferListener(TransferListener transferListener);

    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    default boolean isReady() {
        return true;
    }

    default boolean isEndOfInput() {
        return false;
    }
}
