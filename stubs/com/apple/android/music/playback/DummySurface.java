// Stand-in ExoPlayer-shaped type for the playback library: a Surface over a SurfaceTexture owned by a DummySurfaceThread.
package com.apple.android.music.playback;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public final class DummySurface extends Surface {
    public final DummySurfaceThread thread;

    public DummySurface(DummySurfaceThread thread, SurfaceTexture surfaceTexture) {
        super(surfaceTexture);
        this.thread = thread;
    }
}
