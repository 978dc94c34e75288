// Stand-in ExoPlayer-shaped type for the playback library: data source helpers.
package com.apple.android.music.playback;

import android.content.Context;

import java.io.IOException;

public final class DataSourceUtil {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private DataSourceUtil() {
    }

    public static void closeQuietly(DataSource dataSource) {
        try {
            if (dataSource != null) dataSource.close();
        } catch (IOException ignored) {
        }
    }

    public static int getNetworkType(Context context) {
        return NetworkUtil.getNetworkType(context);
    }
}
