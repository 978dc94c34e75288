package com.apple.android.music.playback;

/**
 * Fills an artwork URL template ("…/{w}x{h}{c}.{f}") with a size, a crop code and jpg.
 */
public final class ArtworkUrls {
    private ArtworkUrls() {
    }

    public static String buildArtworkUrl(int width, int height, String template, String crop) {
        return template.replace("{w}", String.valueOf(width))
                .replace("{h}", String.valueOf(height))
                .replace("{c}", crop)
                .replace("{f}", "jpg");
    }
}
