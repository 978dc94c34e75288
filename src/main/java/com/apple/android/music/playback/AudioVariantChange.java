package com.apple.android.music.playback;

/**
 * A change of the delivered audio variant: its index and the formats before and after.
 */
public final class AudioVariantChange {
    public int index;
    public Format currentFormat;
    public Format previousFormat;
}
