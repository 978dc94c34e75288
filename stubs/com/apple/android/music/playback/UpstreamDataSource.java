// Stand-in ExoPlayer-shaped type for the playback library: the network (or file) source a caching source reads through.
package com.apple.android.music.playback;

public class UpstreamDataSource extends BaseDataSource {
}
