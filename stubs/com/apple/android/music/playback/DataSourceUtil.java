// Stand-in ExoPlayer-shaped type for the playback library: data source helpers.
package com.apple.android.music.playback;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.Objects;

public final class DataSourceUtil {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final int sdkVersion = Build.VERSION.SDK_INT;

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

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
