// Stand-in ExoPlayer-shaped type for the playback library: told about the transfers of a data source.
package com.apple.android.music.playback;

public interface TransferListener {
    void onTransferInitialized(DataSource source, DataSpec dataSpec);

    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes);

    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
