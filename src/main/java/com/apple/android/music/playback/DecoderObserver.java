package com.apple.android.music.playback;

import android.os.Handler;

import com.apple.android.music.renderer.javanative.SVError;

/**
 * Observer of the native audio decoder. Its callbacks arrive on the decoder's thread and are
 * posted to the audio renderer's handler: message 1 frees the input slot in arg1, message 3
 * reports a decoder error (code, component code, description).
 */
public final class DecoderObserver {
    public volatile Handler handler;

    /** The decoder took the sample of input slot {@code slot}. */
    public void onBufferToBeFilled(int slot, int flags) {
        Handler target = handler;
        if (target != null) target.obtainMessage(1, slot, flags).sendToTarget();
    }

    /** The decoder took the last sample, from input slot {@code slot}. */
    public void onEndOfStream(int slot) {
        onBufferToBeFilled(slot, 4);
    }

    public void onError(int slot, SVError error) {
        Handler target = handler;
        if (target != null) {
            target.obtainMessage(3, error.errorCode(), error.componentErrorCode(), error.errorDescription()).sendToTarget();
        }
    }
}
