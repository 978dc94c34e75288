package com.apple.android.music.playback;

import android.net.Uri;

import java.io.File;

public final class MediaUriUtils {
    private MediaUriUtils() {
    }

    /** A local file must exist; a web or content URI counts as available. */
    public static boolean isAvailableUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        return "https".equals(scheme) || "http".equals(scheme) || "content".equals(scheme);
    }

    /** A URI without a scheme, or with file, names a file on the device. */
    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme);
    }

    /** A URI without a scheme, or with file or content, names data on the device. */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme) || "content".equals(scheme);
    }
}
