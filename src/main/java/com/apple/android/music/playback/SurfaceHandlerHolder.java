/*
 * Creates a SurfaceTexture on texture name 0 in init and releases it in release; the handler is
 * only stored here for callers that need it.
 */
package com.apple.android.music.playback;

import android.graphics.SurfaceTexture;
import android.os.Handler;

/**
 * Owns the SurfaceTexture of a dummy surface on the surface thread's handler.
 */
public final class SurfaceHandlerHolder {
    public final Handler handler;
    private SurfaceTexture surfaceTexture;

    public SurfaceHandlerHolder(Handler handler) {
        this.handler = handler;
    }

    public void init(int secure) {
        // Call release before calling init again: init replaces the field without releasing the
        // earlier texture.
        surfaceTexture = new SurfaceTexture(0);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void release() {
        // Calling release twice, or before init, does nothing, because the field is null at that
        // point.
        if (surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = null;
    }
}
