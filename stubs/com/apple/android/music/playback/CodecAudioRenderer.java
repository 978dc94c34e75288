// Stand-in ExoPlayer-shaped type for the playback library: the base of an audio renderer (track type 1) that decodes with a codec; it keeps
// the format of its input. The stand-in's codec is the library's decoder (DecoderWrapper), which takes PCM (raw or WAV): samples read from
// the stream are enqueued to it, and the PCM it hands out is written to an AudioSink, whose frames played give the position.
package com.apple.android.music.playback;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;

import com.apple.android.music.renderer.javanative.SVAudioDecoderConfig$SVAudioDecoderConfigSRef;
import com.apple.android.music.renderer.javanative.SVAudioDecoderJNI;
import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;

public abstract class CodecAudioRenderer extends BaseRenderer implements MediaClockProvider {
    public Format inputFormat;
    public final EventDispatcher eventDispatcher;
    private final AudioSink audioSink;
    private final FormatHolder formatHolder = new FormatHolder();
    private final DecoderInputBuffer inputBuffer = new DecoderInputBuffer(0);
    private final ByteBuffer[] outputBuffers = new ByteBuffer[4];
    private DecoderWrapper decoderWrapper;
    private SVBuffer outputBuffer;
    private long sampleIndex;
    private boolean outputEnded;
    private long currentPositionUs;

    protected CodecAudioRenderer(Context context, Handler eventHandler, RendererListener eventListener, CodecSelector codecSelector,
                                 AudioProcessor... audioProcessors) {
        super(1);
        eventDispatcher = new EventDispatcher(eventHandler, eventListener);
        audioSink = new AudioSink(null, audioProcessors, true);
    }

    /** Tells the renderer a period of the stream is no longer valid. */
    public void invalidatePeriodId(SampleStream stream, long periodId) {
    }

    /** The decoder takes PCM, raw or as WAV. */
    @Override
    public int supportsFormat(Format format) {
        return "audio/wav".equals(format.sampleMimeType) || "audio/raw".equals(format.sampleMimeType) ? 4 : 0;
    }

    /** Sets the decoder up for the format read into the holder (a WAV stream gives rate and channels in its header). */
    protected void onInputFormatChanged(FormatHolder formatHolder) throws PlaybackException {
        Format format = formatHolder.format;
        SVAudioDecoderJNI decoder = decoderWrapper.decoder;
        SVAudioDecoderJNI.AudioFormatDescription description = new SVAudioDecoderJNI.AudioFormatDescription().format(format.formatId)
                .sampleRate(format.sampleRate).framesPerPacket(4096L).numberOfChannels(format.channelCount);
        SVAudioDecoderConfig$SVAudioDecoderConfigSRef config = SVAudioDecoderConfig$SVAudioDecoderConfigSRef.create(ByteBuffer.allocate(0), 0, 0);
        if (decoder.state() != 0) {
            decoder.enqueueAudioConfigChange(format.sampleMimeType, description, inputBuffer.timeUs, config);
        } else {
            SVError error = decoder.init(format.sampleMimeType, description, config);
            if (error.errorCode() != 0) {
                throw PlaybackException.create(new AudioRendererException(error.errorCode(), error.errorDescription()), index, format,
                        supportsFormat(format));
            }
            for (int i = 0; i < outputBuffers.length; i++) {
                if (outputBuffers[i] == null) outputBuffers[i] = ByteBuffer.allocateDirect(8192);
                decoder.registerOutputBuffer(new SVBuffer(i, outputBuffers[i]));
            }
            if (renderState == 2) decoder.start();
        }
        config.deallocate();
        inputFormat = format;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        try {
            if (inputFormat == null) {
                inputBuffer.clear();
                if (readSource(formatHolder, inputBuffer, true) != -5) return;
                onInputFormatChanged(formatHolder);
            }
            while (drainOutput() || feedInput()) {
            }
        } catch (PlaybackException | AudioSinkWriteException e) {
            throw CodecAudioRenderer.<RuntimeException>sneakyThrow(e);
        }
    }

    /** Enqueues the next sample once the decoder has taken everything before it; false when none was enqueued. */
    private boolean feedInput() throws PlaybackException {
        SVAudioDecoderJNI decoder = decoderWrapper.decoder;
        if (hasReadStreamToEnd() || decoder.hasPendingData()) return false;
        inputBuffer.clear();
        int result = readSource(formatHolder, inputBuffer, false);
        if (result == -5) onInputFormatChanged(formatHolder);
        if (result != -4) return result == -5;
        int size = inputBuffer.data.position();
        int error = decoder.enqueueSample(0, inputBuffer.timeUs, sampleIndex++, inputBuffer.data, size, inputBuffer.hasFlag(4));
        if (error != 0) {
            throw PlaybackException.create(new AudioRendererException(error, "Sample not decoded"), index, inputFormat, 4);
        }
        return true;
    }

    /** Writes the decoder's next PCM buffer to the sink; false when the decoder has none or the sink took only part of it. */
    private boolean drainOutput() throws PlaybackException, AudioSinkWriteException {
        SVAudioDecoderJNI decoder = decoderWrapper.decoder;
        if (outputBuffer == null) {
            if (outputEnded || (outputBuffer = decoder.bufferToBeRendered()) == null) return false;
            if (audioSink.audioTrackHolder == null || outputBuffer.outputStreamChanged()) {
                audioSink.configure(AudioFormat.ENCODING_PCM_16BIT, decoder.numberOfChannels(), decoder.samplingRate(), null, 0, 0);
            }
            ByteBuffer data = outputBuffers[outputBuffer.id()];
            data.position(0);
            data.limit(outputBuffer.occupancy());
        }
        ByteBuffer data = outputBuffers[outputBuffer.id()];
        if (data.hasRemaining() && !audioSink.handleBuffer(data, outputBuffer.ts())) return false;
        if (outputBuffer.isEOS()) {
            outputEnded = true;
            audioSink.playToEndOfStream();
        }
        releaseOutputBuffer();
        return true;
    }

    private void releaseOutputBuffer() {
        if (outputBuffer == null) return;
        outputBuffers[outputBuffer.id()].clear();
        decoderWrapper.decoder.bufferConsumed(outputBuffer.id());
        outputBuffer = null;
    }

    @Override
    public boolean isReady() {
        return inputFormat != null && (hasReadStreamToEnd() || stream.isReady() || decoderWrapper.decoder.hasPendingData()
                || audioSink.hasPendingData());
    }

    @Override
    public boolean isEnded() {
        return outputEnded && !audioSink.hasPendingData();
    }

    @Override
    public MediaClockProvider getMediaClock() {
        return this;
    }

    /** The sink's position once it has played from this stream, else the position last reset to. */
    @Override
    public long getPositionUs() {
        long sinkPositionUs = audioSink.getCurrentPositionUs(isEnded());
        if (sinkPositionUs != Long.MIN_VALUE) currentPositionUs = sinkPositionUs;
        return currentPositionUs;
    }

    @Override
    public Timeline getPlaybackParameters() {
        return audioSink.getPlaybackParameters();
    }

    @Override
    public void setPlaybackParameters(Timeline parameters) {
        audioSink.playbackParameters = parameters;
    }

    /** Option 2 sets the volume. */
    @Override
    public void setOption(int what, Object value) {
        if (what == 2) audioSink.setVolume((Float) value);
    }

    @Override
    protected void onEnabled(boolean joining) {
        if (decoderWrapper == null) {
            decoderWrapper = new DecoderWrapper(index);
            decoderWrapper.configure(null);
        }
    }

    @Override
    protected void onStarted() {
        if (decoderWrapper.decoder.state() != 0) decoderWrapper.decoder.start();
        audioSink.play();
    }

    @Override
    protected void onStopped() {
        decoderWrapper.decoder.pause();
        audioSink.pause();
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        releaseOutputBuffer();
        decoderWrapper.decoder.discardData();
        audioSink.flush();
        readToEnd = false;
        outputEnded = false;
        currentPositionUs = positionUs;
    }

    @Override
    protected void onDisabled() {
        outputBuffer = null;
        decoderWrapper.decoder.reset();
        audioSink.reset();
        inputFormat = null;
        formatHolder.format = null;
        outputEnded = false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
