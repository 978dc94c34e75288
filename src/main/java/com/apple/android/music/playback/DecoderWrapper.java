/*
 * All three native callbacks wrap the one observer, so whatever handler is set on observer.handler
 * gets the decoder's buffer, end-of-stream and error messages. decoder stays null until configure
 * runs. setEncryption only stores values for later readers of the fields.
 */
package com.apple.android.music.playback;

import com.apple.android.music.renderer.javanative.SVAudioDecoderJNI;
import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVBufferToBeFilledCallback;
import com.apple.android.music.renderer.javanative.SVEndOfStreamCallback;
import com.apple.android.music.renderer.javanative.SVErrorCallback;

import java.util.ArrayList;

/**
 * Holds the native audio decoder of one renderer, its observer and the output buffers registered
 * with it, and the encryption set for the samples that follow.
 */
public final class DecoderWrapper {
    public final int index;
    public final DecoderObserver observer = new DecoderObserver();
    public SVAudioDecoderJNI decoder;
    public ArrayList<SVBuffer> registeredBuffers = new ArrayList<>();
    public int protectionType;
    public boolean keyId;
    public byte[] primaryData;
    public byte[] secondaryData;

    public DecoderWrapper(int index) {
        this.index = index;
    }

    /**
     * config is not read; each call builds a new native decoder in place of the last one.
     */
    public void configure(DecoderConfig config) {
        decoder = new SVAudioDecoderJNI(new SVBufferToBeFilledCallback(observer), new SVEndOfStreamCallback(observer),
                new SVErrorCallback(observer));
    }

    /**
     * All four values are replaced together and the arrays are kept by reference, not copied.
     */
    public void setEncryption(int protectionType, boolean keyId, byte[] primaryData, byte[] secondaryData) {
        this.protectionType = protectionType;
        this.keyId = keyId;
        this.primaryData = primaryData;
        this.secondaryData = secondaryData;
    }
}
