/*
 * JavaCPP function pointer through which native decoder code asks a DecoderObserver to fill a
 * buffer. The constructor stores the observer before allocate() creates the native pointer, so a
 * native call finds it set, and call() locks this object so calls through it never overlap.
 */
package com.apple.android.music.renderer.javanative;

import com.apple.android.music.playback.DecoderObserver;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVAudioDecoderObserverJNI.h", "SVBuffer.h", "SVAudioSample.h"},
          link="androidappmusic")
public class SVBufferToBeFilledCallback extends FunctionPointer
{
    private DecoderObserver observer;
    
    public void call(@Cast("int32_t") int arg0, @Cast("int8_t") int arg1)
    {
        synchronized (this)
        {
            observer.onBufferToBeFilled(arg0, arg1);
        }
    }

    public SVBufferToBeFilledCallback(DecoderObserver observer)
    {
        this.observer = observer;
        allocate();
    }

    private native void allocate();
}
