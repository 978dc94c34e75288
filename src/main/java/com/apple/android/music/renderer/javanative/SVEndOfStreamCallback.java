/*
 * JavaCPP function pointer through which native decoder code reports end of stream to a
 * DecoderObserver with one int32_t argument. The observer is set before allocate() creates the
 * native pointer, and call() locks this object so calls through it never overlap.
 */
package com.apple.android.music.renderer.javanative;

import com.apple.android.music.playback.DecoderObserver;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVAudioDecoderObserverJNI.h", "SVBuffer.h", "SVAudioSample.h"},
          link="androidappmusic")
public class SVEndOfStreamCallback extends FunctionPointer
{
    private DecoderObserver observer;
    
    public void call(@Cast("int32_t") int arg0)
    {
        synchronized (this)
        {
            observer.onEndOfStream(arg0);
        }
    }

    public SVEndOfStreamCallback(DecoderObserver observer)
    {
        this.observer = observer;
        allocate();
    }

    private native void allocate();
}
