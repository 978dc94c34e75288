/*
 * JavaCPP function pointer through which native code reports a decoder error to a DecoderObserver,
 * passing an int32_t and an SVError by const reference. As in the other decoder callbacks, the
 * observer is set before allocate() builds the native pointer, and call() synchronizes on this
 * object so reports reach the observer one at a time.
 */
package com.apple.android.music.renderer.javanative;

import com.apple.android.music.playback.DecoderObserver;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVAudioDecoderObserverJNI.h", "SVBuffer.h", "SVAudioSample.h"},
          link="androidappmusic")
public class SVErrorCallback extends FunctionPointer
{
    private DecoderObserver observer;
    
    public void call(@Cast("int32_t") int arg0, @ByRef @Const com.apple.android.music.renderer.javanative.SVError arg1)
    {
        synchronized (this)
        {
            observer.onError(arg0, arg1);
        }
    }
    public SVErrorCallback(DecoderObserver observer)
    {
        this.observer = observer;
        allocate();
    }

    private native void allocate();
}
