// Stand-in ExoPlayer-shaped type for the playback library: mime type helpers.
package com.apple.android.music.playback;

public final class MimeTypes {
    private MimeTypes() {
    }

    /** The top-level type of a mime type ("audio" for "audio/alac"), or null. */
    public static String getTrackType(String mimeType) {
        if (mimeType == null) return null;
        int slash = mimeType.indexOf('/');
        return slash == -1 ? null : mimeType.substring(0, slash);
    }
}
