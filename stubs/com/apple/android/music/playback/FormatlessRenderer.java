// Stand-in ExoPlayer-shaped type for the playback library: the base of the renderers the stand-ins give no decoder
// (video, text, images). It takes no format, so the player leaves it disabled.
package com.apple.android.music.playback;

public abstract class FormatlessRenderer extends BaseRenderer {
    protected FormatlessRenderer(int trackType) {
        super(trackType);
    }

    @Override
    public MediaClockProvider getMediaClock() {
        return null;
    }

    @Override
    public int supportsFormat(Format format) {
        return 0;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return true;
    }
}
