// Stand-in ExoPlayer-shaped type for the playback library: the format of one stream of a progressive source.
package com.apple.android.music.playback;

public final class TrackFormat {
}
