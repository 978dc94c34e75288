// Stand-in ExoPlayer-shaped type for the playback library: a timed-text style (bold, italic, underline, colour); merge copies the set values of
// another style into this one.
package com.apple.android.music.playback;

public final class StyleSet {
    public boolean bold;
    public boolean italic;
    public boolean underline;
    public Integer fontColor;

    public StyleSet merge(StyleSet other) {
        if (other != null) {
            bold |= other.bold;
            italic |= other.italic;
            underline |= other.underline;
            if (other.fontColor != null) fontColor = other.fontColor;
        }
        return this;
    }
}
