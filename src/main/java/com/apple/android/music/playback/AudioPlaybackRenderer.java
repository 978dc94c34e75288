/*
 * Decodes audio samples through a native decoder and hands the decoded PCM to an AudioSink, as a
 * renderer whose lifecycle callbacks (enable, stream change, start, render, stop, position reset,
 * reset) drive both. render copies samples from the sample stream into five rotating input slots
 * and enqueues them to the decoder; messages on the decoder's handler free those slots or report
 * errors, which are stored in pendingError and thrown by the next lifecycle or render call.
 * Decoded audio lands in eight direct ByteBuffers registered with the decoder by index, and render
 * writes whichever one the decoder marks ready into the sink. A format change queues a decoder
 * config change and sets reconfigurationPending; once the sink has drained, render stops,
 * reconfigures and restarts the decoder and sink. The renderer is also its own media clock,
 * reporting the sink's position.
 */
package com.apple.android.music.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.apple.android.music.renderer.javanative.SVAudioDecoderConfig$SVAudioDecoderConfigSRef;
import com.apple.android.music.renderer.javanative.SVAudioDecoderJNI;
import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.util.AudioDeviceCapabilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Handler.Callback receives the decoder's slot-release and error messages; the sink event
 * interface receives sink errors and underruns.
 */
public final class AudioPlaybackRenderer extends BaseRenderer implements MediaClockProvider, Handler.Callback, AudioPlaybackRendererAudioSinkEventTarget {
    /**
     * Set when the first sample is enqueued in render; cleared by onStreamChanged, onPositionReset
     * and onReset.
     */
    public boolean decodeStarted;
    /**
     * Set when the sink first accepts a decoded buffer, so onRenderedFirstFrame fires once per
     * stream or reset.
     */
    public boolean renderStarted;
    /**
     * Must be set before a stream change that configures the sink, because onStreamChanged calls
     * getClass on it.
     */
    public PlaybackQueueBinder queueBinder;
    /**
     * Null until a format is known; while null, render only attempts a format read and returns.
     */
    public Format inputFormat;
    /**
     * Kept only for the message built at the end of render after a reconfiguration.
     */
    public Format previousInputFormat;
    /**
     * Created lazily in onEnabled on the calling thread's looper with this class as callback, and
     * discarded by onReset, so decoder messages are handled on that thread.
     */
    public Handler handler;
    /**
     * Passed to DecoderWrapper when onEnabled has to rebuild it.
     */
    public final int rendererIndex;
    public final DecoderConfig decoderConfig;
    public final EventDispatcher eventDispatcher;
    /**
     * Last reported playback position; getPositionUs keeps it from moving backwards except right
     * after a position reset.
     */
    public long currentPositionUs;
    public final FormatHolder formatHolder;
    /**
     * Holds the concatenated codec initialization data; its position is the data length, and it is
     * handed to the decoder in each config. ByteBuffer.put throws BufferOverflowException if that
     * data exceeds 64 bytes.
     */
    public final ByteBuffer configBuffer;
    /**
     * Slot i is the handle the decoder echoes back in arg1 of message 1; busy is set on enqueue
     * and cleared by that message.
     */
    public final ArrayList<InputBufferSlot> inputBufferSlots;
    /**
     * Index of the next slot to fill, cycling 0 to 4.
     */
    public int nextInputSlot;
    /**
     * Used only for the format read that render does while inputFormat is null.
     */
    public final DecoderInputBuffer inputBuffer;
    /**
     * Incremented before each enqueue and passed to the decoder as the sample number, so the first
     * sample after a reset is 1.
     */
    public final SampleCounter sampleCounter;
    /**
     * Set when a sample with flag 4 is read; isEnded needs it together with outputEnded and an
     * empty sink.
     */
    public boolean inputEnded;
    public boolean outputEnded;
    /**
     * Copied from each SVBuffer; with inputEnded or reconfigurationPending it decides whether
     * render drains the sink.
     */
    public boolean outputStreamChanged;
    /**
     * Set when a new, non-equivalent format has been queued to the decoder; stops the input loop
     * until render rebuilds the decoder and sink.
     */
    public boolean reconfigurationPending;
    /**
     * Set by an output-stream change during reconfiguration or by an underrun; the rebuild in
     * render waits for it and for the sink to be empty.
     */
    public boolean drainPending;
    public DecoderWrapper decoderWrapper;
    public EncryptionInfo encryptionInfo;
    /**
     * Compared with the sink's mode on enable, stream change and end-of-stream handling; a
     * difference is written to the sink and flushes it.
     */
    public int outputMode;
    public final AudioSink audioSink;
    /**
     * Error recorded by the handler, decoder init or sink configuration, and thrown later by
     * maybeThrowPendingError.
     */
    public PlaybackException pendingError;
    /**
     * Once true, neither maybeThrowPendingError nor throwOnDecoderError throws again until onReset
     * clears it.
     */
    public boolean errorThrown;
    /**
     * Indexed by the id of each SVBuffer the decoder returns, matching the index used when the
     * buffers were registered.
     */
    public final ArrayList<ByteBuffer> outputBuffers;
    /**
     * -1 when no decoded buffer is held between render calls.
     */
    public int renderingBufferIndex;
    public long renderingBufferTimeUs;
    /**
     * Makes the next valid sink position replace currentPositionUs instead of being maxed with it.
     */
    public boolean positionResetPending;
    /**
     * Cached decoder output format; outputFormatChanged compares the decoder's current values with
     * these to decide whether to reallocate output buffers.
     */
    public int sampleRate;
    public int channelCount;
    public int outputFormatType;
    public int framesPerPacket;
    public int bitsPerChannel;
    public String mimeType;
    public String language;
    public int pcmBytesPerSecond;
    /**
     * Volume multiplier from applyReplayGain, always within 0 to 1.
     */
    public float replayGainScale;
    public boolean replayGainEnabled;
    /**
     * Long.MIN_VALUE + 1 serves as the "not yet recorded" marker checked by render.
     */
    public long firstDecodeTimeMs;
    public long firstRenderTimeMs;
    /**
     * Counted by onUnderrun and summarized and reset on the next stream change.
     */
    public int underrunCount;

    /**
     * The decoder wrapper, five input slots and the sink are all built here, so the renderer can
     * be enabled without further setup.
     */
    public AudioPlaybackRenderer(int index, DecoderConfig decoderConfig, AudioSinkConfig audioSinkConfig, int outputMode, Handler handler, RendererListener rendererListener) {
        super(1);
        this.rendererIndex = index;
        this.decoderConfig = decoderConfig;
        eventDispatcher = new EventDispatcher(handler, rendererListener);
        this.currentPositionUs = 0L;
        formatHolder = new FormatHolder();
        configBuffer = ByteBuffer.allocateDirect(64);
        inputBufferSlots = new ArrayList<>(5);
        // Adding at index i keeps slot positions equal to the handles the decoder reports back.
        for (int i = 0; i < 5; i++) {
            inputBufferSlots.add(i, new InputBufferSlot());
        }
        nextInputSlot = 0;
        inputBuffer = new DecoderInputBuffer(0);
        sampleCounter = new SampleCounter();
        inputEnded = false;
        outputEnded = false;
        outputStreamChanged = false;
        reconfigurationPending = false;
        drainPending = false;
        this.decoderWrapper = new DecoderWrapper(index);
        this.decoderWrapper.configure(decoderConfig);
        encryptionInfo = null;
        this.outputMode = outputMode;
        // The device capability check decides whether the sink may reuse its audio track.
        boolean allowAudioSinkReuse = AudioDeviceCapabilities.Companion.isNotBlockedModel();
        logState();
        AudioProcessor[] audioProcessors = createAudioProcessors();
        this.audioSink = new AudioSink(audioSinkConfig, audioProcessors, allowAudioSinkReuse);
        // Sink errors and underruns are delivered back to onAudioSinkEvent and onUnderrun of this
        // renderer.
        this.audioSink.setListener(this);
        pendingError = null;
        errorThrown = false;
        outputBuffers = new ArrayList<>(8);
        renderingBufferIndex = -1;
        renderingBufferTimeUs = 0L;
        positionResetPending = false;
        sampleRate = 0;
        channelCount = 0;
        outputFormatType = 0;
        framesPerPacket = 0;
        bitsPerChannel = 0;
        mimeType = "";
        language = "";
        pcmBytesPerSecond = 0;
        replayGainScale = 1.0F;
        replayGainEnabled = false;
        // Both first-time stamps start at the marker so the first render call records the
        // wall-clock time.
        firstDecodeTimeMs = -9223372036854775807L;
        firstRenderTimeMs = -9223372036854775807L;
        underrunCount = 0;
        logState();
    }

    /**
     * Always returns an empty array, so the sink is built with no audio processors.
     */
    public static AudioProcessor[] createAudioProcessors() {
        return new AudioProcessor[0];
    }

    // Reads the current format and decoder state; the values are not used further.
    public final void logState() {
        if (this.inputFormat != null) {
            int sampleRate = this.inputFormat.sampleRate;
            int pcmEncoding = this.inputFormat.pcmEncoding;
            int channelCount = this.inputFormat.channelCount;
            this.configBuffer.position();
        }
        // getDecoderName returns "null" rather than throwing when the wrapper or decoder is
        // missing or name() throws, so logState can run at any point, including construction.
        getDecoderName();
    }

    @Override
    public final boolean handleMessage(final Message message) {
        switch (message.what) {
            default:
                return false;
            case 1: {
                int handle = message.arg1;
                // arg1 is the slot handle the decoder was given at enqueue time; ArrayList.get
                // throws if it lies outside 0 to 4.
                InputBufferSlot inputBufferSlot = this.inputBufferSlots.get(handle);
                if (this.inputEnded && inputBufferSlot.buffer.hasFlag(4)) {
                    logState();
                }
                // Clearing busy is what lets the render input loop refill this slot; until then
                // the loop stops when it reaches it.
                inputBufferSlot.busy.set(false);
                inputBufferSlot.buffer.clear();
                return true;
            }
            // obj carries the error description, arg1 the error code and arg2 the component error
            // code.
            case 3: {
                String errorDescription = (String) message.obj;
                final int errorCode = message.arg1;
                final int componentErrorCode = message.arg2;

                Exception rendererException;
                // Codes -40 and -41 get a descriptive message with input format, cached output
                // format and encryption details; -20 to -28 become DecoderErrorException carrying
                // the component code; all others become AudioRendererException.
                if (errorCode != -41 && errorCode != -40) {
                    switch (errorCode) {
                        default:
                            rendererException = new AudioRendererException(errorCode, errorDescription);
                            break;
                        case -28:
                        case -27:
                        case -26:
                        case -25:
                        case -24:
                        case -23:
                        case -22:
                        case -21:
                        case -20:
                            rendererException = new DecoderErrorException(errorCode, componentErrorCode, errorDescription);
                            break;
                    }
                } else {
                    String inputDescription = "inputFormat: ";
                    if (this.inputFormat != null) {
                        inputDescription = "inputFormat: " + this.inputFormat.toString();
                    }
                    String outputDescription = " outputFormat: sampleRate[ " + this.sampleRate + " ] numOfChannels[ " + this.channelCount + " ] framesPerPacket[ " + this.framesPerPacket + " ] outputFormat[ " + this.outputFormatType;

                    String encryptionDescription;
                    if (this.encryptionInfo != null) {
                        final int protectionType = this.encryptionInfo.mProtectionType;
                        int dpLen = 0;
                        int dpHash = 0;
                        int sinf1Len = 0;
                        int sinf1Hash = 0;
                        int sinf2Len = 0;
                        int sinf2Hash = 0;

                        // Only the length and hashCode of each key array are logged; Java arrays
                        // use Object.hashCode, so the hash identifies the array instance rather
                        // than its bytes.
                        switch (protectionType) {
                            case 3:
                                if (this.encryptionInfo.mPrimaryData != null) {
                                    sinf1Len = this.encryptionInfo.mPrimaryData.length;
                                    sinf1Hash = this.encryptionInfo.mPrimaryData.hashCode();
                                }
                                if (this.encryptionInfo.mSecondaryData != null) {
                                    sinf2Len = this.encryptionInfo.mSecondaryData.length;
                                    sinf2Hash = this.encryptionInfo.mSecondaryData.hashCode();
                                }
                                encryptionDescription = StringConcat.builder(" encryption: PROTECTION_TYPE_SUBSCRIPTION sinf1 len: ", sinf1Len, " hash: ", sinf1Hash, " sinf2 len: ").append(sinf2Len).append(" hash: ").append(sinf2Hash).toString();
                                break;
                            case 2:
                                if (this.encryptionInfo.mPrimaryData != null) {
                                    dpLen = this.encryptionInfo.mPrimaryData.length;
                                    dpHash = this.encryptionInfo.mPrimaryData.hashCode();
                                }
                                encryptionDescription = " encryption: PROTECTION_TYPE_PURCHASE_DP_INFO dpInfo len: " + dpLen + " hash: " + dpHash;
                                break;
                            case 6:
                                if (this.encryptionInfo.mPrimaryData != null) {
                                    dpLen = this.encryptionInfo.mPrimaryData.length;
                                    dpHash = this.encryptionInfo.mPrimaryData.hashCode();
                                }
                                encryptionDescription = " encryption: PROTECTION_TYPE_PURCHASE_SINF dpInfo len: " + dpLen + " hash: " + dpHash;
                                break;
                            case 5:
                                if (this.encryptionInfo.mPrimaryData != null) {
                                    dpLen = this.encryptionInfo.mPrimaryData.length;
                                    dpHash = this.encryptionInfo.mPrimaryData.hashCode();
                                }
                                encryptionDescription = " encryption: PROTECTION_TYPE_PASTIS_TS keyLen: " + dpLen + " keyHash: " + dpHash;
                                break;
                            case 7:
                                if (this.encryptionInfo.mPrimaryData != null) {
                                    dpLen = this.encryptionInfo.mPrimaryData.length;
                                    dpHash = this.encryptionInfo.mPrimaryData.hashCode();
                                }
                                encryptionDescription = " encryption: PROTECTION_TYPE_PASTIS_FMP4 keyLen: " + dpLen + " keyHash: " + dpHash;
                                break;
                            default:
                                encryptionDescription = " encryption: ";
                                break;
                        }
                    } else {
                        encryptionDescription = " encryption: NONE";
                    }
                    rendererException = new UnexpectedDecoderException(PairConcat.concat(errorDescription, TripleConcat.concat(inputDescription, outputDescription, encryptionDescription)));
                }
                // The error is stored rather than thrown because this runs on the handler; the
                // next lifecycle or render call throws it through maybeThrowPendingError.
                this.pendingError = PlaybackException.create(rendererException, this.index, null, 4);
                return true;
            }
        }
    }

    @Override
    public final MediaClockProvider getMediaClock() {
        // Returning itself makes the player read position and playback parameters from this
        // renderer.
        return this;
    }

    @Override
    public final void onDisabled() {
        // Only the sink is reset; the decoder wrapper, handler and input slots are kept until
        // onReset.
        logState();
        this.audioSink.reset();
    }

    /**
     * Fills configBuffer with all initialization data, then formats each byte as two hex digits
     * and discards the text.
     */
    public final void dumpBuffer(Format format) {
        // Clearing first makes the final position equal the total initialization data length, e.g.
        // two arrays of 2 and 5 bytes leave position 7.
        this.configBuffer.clear();
        // The list elements are cast to byte[]; any other element type fails here with
        // ClassCastException.
        for (byte[] data : (List<byte[]>) format.initializationData) {
            this.configBuffer.put(data);
        }
        int position = this.configBuffer.position();
        for (int i = 0; i < position; i++) {
            logState();
            String.format("%02x", Byte.valueOf(this.configBuffer.get(i)));
        }
    }

    @Override
    public final void onPrepare() {
        logState();
        if (this.reconfigurationPending) {
            logState();
        }
    }

    @Override
    public final int supportsFormat(Format format) {
        String trackType = format.sampleMimeType;
        int bestTrackFormatSupport = 0;
        boolean typeSupported = false;
        logState();
        // Because this runs first, any caller computing supportsFormat, including the error paths
        // in configureDecoder and configureAudioSink that pass it to PlaybackException.create,
        // throws an older unthrown pending error before the new one is stored.
        maybeThrowPendingError();
        if ("audio".equals(MimeTypes.getTrackType(trackType))) {
            final boolean isAac = "audio/mp4a-latm".equals(format.sampleMimeType);
            final boolean isAlac = "audio/alac".equals(format.sampleMimeType);
            if (isAac || isAlac) {
                typeSupported = true;
            }
        }
        if (typeSupported) {
            bestTrackFormatSupport = 4;
        }
        logState();
        Integer.toBinaryString(bestTrackFormatSupport);
        return bestTrackFormatSupport;
    }

    @Override
    public final void onEnabled(final boolean joining) {
        logState();
        maybeThrowPendingError();
        if (this.handler == null) this.handler = new Handler(Looper.myLooper(), this);
        // Rebuilds and configures the wrapper if it is missing, using the index and config kept
        // from construction.
        if (this.decoderWrapper == null) {
            logState();
            this.decoderWrapper = new DecoderWrapper(this.rendererIndex);
            this.decoderWrapper.configure(this.decoderConfig);
        }
        // The decoder's callbacks reach handleMessage through this handler.
        this.decoderWrapper.observer.handler = this.handler;
        AudioSink sink = this.audioSink;
        int outputMode = this.outputMode;
        // The sink is flushed only when its output mode actually differs, so re-enabling with the
        // same mode keeps buffered audio.
        if (sink.sinkOutputMode != outputMode) {
            sink.sinkOutputMode = outputMode;
            sink.flush();
        }
    }

    @Override
    public final void onStarted() {
        logState();
        maybeThrowPendingError();
        this.inputEnded = false;
        this.outputEnded = false;
        this.outputStreamChanged = false;
        final DecoderWrapper decoderWrapper = this.decoderWrapper;
        SVError start = null;
        SVAudioDecoderJNI svAudioDecoderJNI = decoderWrapper.decoder;
        if (svAudioDecoderJNI != null) {
            start = svAudioDecoderJNI.start();
        }
        // The sink starts playing even when decoder start reported an error; that error is thrown
        // only afterwards.
        this.audioSink.play();
        // A null SVError, returned when no native decoder exists, is ignored.
        throwOnDecoderError(start);
    }

    @Override
    public final void onStopped() {
        logState();
        maybeThrowPendingError();
        final DecoderWrapper decoderWrapper = this.decoderWrapper;
        SVError pause = null;
        SVAudioDecoderJNI svAudioDecoderJNI = decoderWrapper.decoder;
        if (svAudioDecoderJNI != null) {
            pause = svAudioDecoderJNI.pause();
        }
        this.audioSink.pause();
        throwOnDecoderError(pause);
    }

    @Override
    public final void onStreamChanged(Format[] formats, final long offsetUs) {
        logState();
        logState();
        Objects.toString(formats[0]);

        // Reports a decoder init under the name SVAudioCodec with the current elapsed time and -1
        // as the last argument.
        this.eventDispatcher.onDecoderInit("SVAudioCodec", SystemClock.elapsedRealtime(), -1L);
        this.decodeStarted = false;
        this.renderStarted = false;
        this.maybeThrowPendingError();
        // Underruns from the previous stream are summarized into a discarded message and the
        // counter starts over.
        if (this.underrunCount > 0) {
            String s = "Underrun count: " +
                    this.underrunCount +
                    " format: " +
                    (this.inputFormat == null ? "null" :
                            this.inputFormat.toString());
            new DebugException(s).toString();
            this.underrunCount = 0;
        }

        this.inputEnded = false;
        this.outputEnded = false;
        this.outputStreamChanged = false;
        this.encryptionInfo = null;
        // Must precede configureDecoder, which reads configBuffer as the codec configuration for
        // this format.
        this.dumpBuffer(formats[0]);
        if (this.decoderWrapper != null) {
            // At this point inputFormat is still the previous format, so configureDecoder compares
            // old against new.
            this.configureDecoder(formats[0]);
        }
        // The sink is configured here only while formatHolder has no format, which holds for the
        // first stream after construction or onReset; later format changes reach the sink through
        // the rebuild in render.
        if (this.audioSink != null && this.formatHolder.format == null) {
            logState();
            Objects.toString(formats[0]);
            final Format format = formats[0];
            String sampleMimeType = format.sampleMimeType;
            // Throws NullPointerException if queueBinder has not been assigned.
            this.queueBinder.getClass();
            this.configureAudioSink(format);
            AudioSink sink = this.audioSink;
            int outputModeFor = this.outputMode;
            if (sink.sinkOutputMode != outputModeFor) {
                sink.sinkOutputMode = outputModeFor;
                sink.flush();
            }
        } else {
            logState();
            Objects.toString(formats[0]);
        }
        // Storing the format in formatHolder stops later stream changes from reconfiguring the
        // sink here, and setInputFormat saves the previous format and reports the change.
        this.setInputFormat(this.formatHolder.format = formats[0]);
    }

    @Override
    public final void onPositionReset(long positionUs, boolean joining) {
        logState();
        maybeThrowPendingError();
        this.decodeStarted = false;
        this.renderStarted = false;
        this.firstDecodeTimeMs = -9223372036854775807L;
        this.firstRenderTimeMs = -9223372036854775807L;
        this.currentPositionUs = positionUs;
        // Lets the next sink position replace currentPositionUs even if it is earlier, e.g. a seek
        // to 2,000,000 µs followed by a sink report of 1,995,000 µs yields 1,995,000.
        this.positionResetPending = true;
        this.renderingBufferIndex = -1;
        this.renderingBufferTimeUs = 0L;
        // The sink is flushed before the decoder discards its data, so neither keeps audio from
        // before the reset.
        this.audioSink.flush();
        DecoderWrapper decoderWrapper = this.decoderWrapper;
        SVError discard = null;
        SVAudioDecoderJNI svAudioDecoderJNI = decoderWrapper.decoder;
        if (svAudioDecoderJNI != null) {
            discard = svAudioDecoderJNI.discardData();
        }
        // Clearing encryptionInfo makes the next sample's encryption data be sent to the decoder
        // again, since render only does so when it differs from the stored value.
        this.encryptionInfo = null;
        throwOnDecoderError(discard);
    }

    @Override
    public final void onReset() {
        logState();
        this.decodeStarted = false;
        this.renderStarted = false;
        this.firstDecodeTimeMs = -9223372036854775807L;
        this.firstRenderTimeMs = -9223372036854775807L;
        this.sampleCounter.count = 0;
        this.encryptionInfo = null;
        this.pendingError = null;
        this.errorThrown = false;
        DecoderWrapper decoderWrapper = this.decoderWrapper;
        if (decoderWrapper.decoder != null) {
            decoderWrapper.decoder.reset();
        }
        decoderWrapper.registeredBuffers.clear();
        this.audioSink.reset();

        for (int i = 0; i < this.inputBufferSlots.size(); ++i) {
            final InputBufferSlot inputBufferSlot = this.inputBufferSlots.get(i);
            inputBufferSlot.busy.set(false);
            inputBufferSlot.buffer.encryptionInfo.clear();
            inputBufferSlot.buffer.clear();
        }
        for (int i = 0; i < this.outputBuffers.size(); ++i) {
            this.outputBuffers.get(i).clear();
        }
        this.reconfigurationPending = false;
        this.inputEnded = false;
        this.outputEnded = false;
        this.outputStreamChanged = false;
        this.nextInputSlot = 0;
        final Handler handler = this.handler;
        if (handler != null) {
            // Passing null removes every pending message, including slot releases, which is why
            // all slots are freed by hand above.
            handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        this.currentPositionUs = 0L;
        this.positionResetPending = false;
        this.renderingBufferIndex = -1;
        this.renderingBufferTimeUs = 0L;
        this.inputFormat = null;
        // Zeroing the cached output format makes outputFormatChanged report a change on the next
        // decoder init, so fresh output buffers get allocated.
        this.sampleRate = 0;
        this.channelCount = 0;
        this.outputFormatType = 0;
        this.framesPerPacket = 0;
        this.pcmBytesPerSecond = 0;
        // With no format held, the next onStreamChanged configures the sink again.
        this.formatHolder.format = null;
    }

    @Override
    public final void setOption(final int what, final Object value) {
        logState();
        switch (what) {
            default:
                break;
            case 10001: {
                logState();
                Objects.toString(value);
                // value must be a Boolean; null fails on unboxing and other types fail the cast.
                this.replayGainEnabled = (Boolean) value;
                final Format inputFormat = this.inputFormat;
                float n2;
                if (inputFormat != null) {
                    n2 = inputFormat.replayGain;
                } else {
                    n2 = Float.NaN;
                }
                this.applyReplayGain(Float.valueOf(n2));
                break;
            }
            case 2: {
                logState();
                Objects.toString(value);

                // Example: volume 0.8 with replay gain enabled and scale 0.5 sends 0.4 to the
                // sink; with it disabled, 0.8 is sent unchanged.
                float volume = (Float) value;
                if (this.replayGainEnabled) {
                    volume *= this.replayGainScale;
                }
                this.audioSink.setVolume(volume);
                break;
            }
        }
        // Runs after the option is applied, so a pending error is still thrown even though the
        // change took effect.
        this.maybeThrowPendingError();
    }

    @Override
    public final long getPositionUs() {
        final long currentPositionUs = this.audioSink.getCurrentPositionUs(this.isEnded());
        final long n = this.currentPositionUs;
        // Long.MIN_VALUE from the sink means no position is available; the previous value is
        // returned and a pending reset stays pending.
        if (currentPositionUs != Long.MIN_VALUE) {
            long currentPositionUs2;
            if (!this.positionResetPending) {
                // Example: stored 5,000,000 µs and sink reporting 4,990,000 µs returns 5,000,000
                // µs.
                currentPositionUs2 = Math.max(n, currentPositionUs);
            } else {
                currentPositionUs2 = currentPositionUs;
            }
            this.currentPositionUs = currentPositionUs2;
            this.positionResetPending = false;
        }
        return this.currentPositionUs;
    }

    @Override
    public final void onAudioSinkEvent(int what, int message) {
        eventDispatcher.onAudioSinkError(what, message);
    }

    @Override
    public final Timeline getPlaybackParameters() {
        return this.audioSink.getPlaybackParameters();
    }

    @Override
    public final void setPlaybackParameters(Timeline parameters) {
        AudioSink audioSink = this.audioSink;
        AudioTrackHolder audioTrackHolder = audioSink.audioTrackHolder;
        if (audioTrackHolder != null && !audioTrackHolder.released) {
            audioSink.playbackParameters = Timeline.DEFAULT;
            return;
        }
        // Equal parameters are ignored; during a pending sink configuration change they are stored
        // as pending so the sink can apply them later.
        if (!parameters.equals(audioSink.getPlaybackParameters())) {
            if (!audioSink.isPendingConfigChange()) {
                audioSink.playbackParameters = parameters;
            } else {
                audioSink.pendingPlaybackParameters = parameters;
            }
        }
    }

    @Override
    public final void render(final long positionUs, final long elapsedRealtimeUs) {
        // Records the first render call's time only while no decode has started and the marker is
        // still set.
        if (this.firstDecodeTimeMs == -9223372036854775807L && !this.decodeStarted) {
            this.firstDecodeTimeMs = SystemClock.elapsedRealtime();
        }
        if (this.firstRenderTimeMs == -9223372036854775807L && !this.renderStarted) {
            this.firstRenderTimeMs = SystemClock.elapsedRealtime();
        }
        boolean b;
        int inputFormat_next_status;
        // With no format yet, only a format read is attempted: -5 continues this call, -4 with
        // flag 4 ends input, -4 without it throws IllegalStateException, and any other result
        // returns.
        if (this.inputFormat == null) {
            this.inputBuffer.clear();
            inputFormat_next_status = this.readSource(this.formatHolder, this.inputBuffer, true);
            if (inputFormat_next_status != -5) {
                if (inputFormat_next_status == -4) {
                    if (!this.inputBuffer.hasFlag(4)) {
                        throw new IllegalStateException();
                    }
                    this.inputEnded = true;
                    return;
                }
                return;
            }
            // On -5 the format sits in formatHolder while inputFormat itself is left unchanged
            // here.
            Objects.toString(this.formatHolder.format);
        }

        // The rebuild needs a queued format change, a drain request and an empty sink; until all
        // three hold, output and input both pause.
        if (this.reconfigurationPending && this.drainPending && !this.audioSink.hasPendingData()) {
            logState();
            // The decoder state is read before stop so that it is restarted afterwards only if
            // state() had returned 2.
            int state = 0;
            SVAudioDecoderJNI svAudioDecoderJNI = this.decoderWrapper.decoder;
            if (svAudioDecoderJNI != null) {
                state = svAudioDecoderJNI.state();
            }
            svAudioDecoderJNI = this.decoderWrapper.decoder;
            if (svAudioDecoderJNI != null) {
                svAudioDecoderJNI.stop();
            }
            final DecoderWrapper decoderWrapper = this.decoderWrapper;
            svAudioDecoderJNI = decoderWrapper.decoder;
            if (svAudioDecoderJNI != null) {
                svAudioDecoderJNI.clearOutputBuffers();
                decoderWrapper.registeredBuffers.clear();
            }
            this.audioSink.reset();
            this.configureDecoder(this.inputFormat);
            // New output buffers are allocated and registered only when the decoder's rate,
            // channels or format differ from the cache or it requires output buffers.
            if (this.outputFormatChanged()) {
                final ByteBuffer[] buffers = this.allocateOutputBuffers(this.inputFormat);
                this.registerOutputBuffers(buffers);
                this.outputBuffers.clear();
                this.outputBuffers.addAll(Arrays.asList(buffers));
            }
            this.configureAudioSink(this.inputFormat);
            // The sink is restarted together with the decoder, so a paused renderer stays paused
            // after the rebuild.
            if (state == 2) {
                SVError start = null;
                svAudioDecoderJNI = this.decoderWrapper.decoder;
                if (svAudioDecoderJNI != null) {
                    start = svAudioDecoderJNI.start();
                }
                this.throwOnDecoderError(start);
                this.audioSink.play();
            }
            this.reconfigurationPending = false;
            this.drainPending = false;
            logState();
            this.getPositionUs();
            // Remembers whether decoding and rendering had both begun, which decides at the end of
            // render whether the reconfiguration message is built.
            b = this.decodeStarted && this.renderStarted;
        } else {
            b = false;
        }
        // While a drain is awaited no output is pulled from the decoder, letting the sink empty.
        if (this.reconfigurationPending && this.drainPending) {
            logState();
        } else {
            ByteBuffer buffer;
            boolean b2;
            // A held buffer with bytes left is reused; since the index returns to -1 after each
            // handled buffer, it stays set only when a DecoderException or AudioSinkWriteException
            // interrupted that handling.
            if (this.renderingBufferIndex != -1 && this.outputBuffers.get(this.renderingBufferIndex).hasRemaining()) {
                buffer = this.outputBuffers.get(this.renderingBufferIndex);
                b2 = false;
            } else {
                SVBuffer svBuffer = null;
                SVAudioDecoderJNI svAudioDecoderJNI2 = this.decoderWrapper.decoder;
                if (svAudioDecoderJNI2 != null) {
                    // A null result means no decoded buffer is ready and nothing is written this
                    // call.
                    svBuffer = svAudioDecoderJNI2.bufferToBeRendered();
                }
                if (svBuffer != null) {
                    // The id indexes outputBuffers because registerOutputBuffers gave each
                    // SVBuffer its array index as id.
                    this.renderingBufferIndex = svBuffer.id();
                    this.renderingBufferTimeUs = svBuffer.ts();
                    this.outputStreamChanged = svBuffer.outputStreamChanged();
                    b2 = svBuffer.isEOS();
                    buffer = this.outputBuffers.get(this.renderingBufferIndex);
                    if (buffer != null) {
                        // Limiting to the occupancy makes the sink see only the bytes the decoder
                        // actually wrote.
                        buffer.limit(svBuffer.occupancy());
                    }
                } else {
                    buffer = null;
                    b2 = false;
                }
            }
            if (buffer != null) {
                try {
                    boolean b3;
                    if (buffer.limit() > 0) {
                        // Only a fully accepted buffer is returned to the decoder with
                        // bufferConsumed and cleared, freeing that index for new output.
                        if (!this.audioSink.handleBuffer(buffer, this.renderingBufferTimeUs)) {
                            buffer.position();
                            b3 = false;
                        } else {
                            logState();
                            buffer.position();
                            final DecoderWrapper decoderWrapper4 = this.decoderWrapper;
                            final int renderingBufferIndex = this.renderingBufferIndex;
                            final SVAudioDecoderJNI decoder = decoderWrapper4.decoder;
                            if (decoder != null) {
                                decoder.bufferConsumed(renderingBufferIndex);
                            }
                            buffer.clear();
                            // The first buffer the sink accepts after a stream change or reset
                            // triggers onRenderedFirstFrame.
                            if (!this.renderStarted) {
                                this.eventDispatcher.onRenderedFirstFrame();
                                this.renderStarted = true;
                            }
                            b3 = true;
                        }
                    } else if (!b2) {
                        b3 = false;
                    } else {
                        logState();
                        buffer.position();
                        final DecoderWrapper decoderWrapper5 = this.decoderWrapper;
                        final int renderingBufferIndex2 = this.renderingBufferIndex;
                        final SVAudioDecoderJNI decoder2 = decoderWrapper5.decoder;
                        if (decoder2 != null) {
                            decoder2.bufferConsumed(renderingBufferIndex2);
                        }
                        buffer.clear();
                        b3 = true;
                    }
                    // b4 asks for a drain at end of input with an output stream change; b5 does so
                    // for a pending reconfiguration with a stream change.
                    final boolean b4 = this.inputEnded && this.outputStreamChanged;
                    boolean b5 = this.reconfigurationPending && this.outputStreamChanged;
                    // At end of stream the sink is reconfigured from the held format, and
                    // outputEnded becomes true only if input had already ended.
                    if (b2) {
                        try {
                            // configureAudioSink throws PlaybackException without declaring it
                            if (false) {
                                throw (PlaybackException) null;
                            }
                            this.configureAudioSink(this.formatHolder.format);
                            AudioSink sink = this.audioSink;
                            int outputMode = this.outputMode;
                            if (sink.sinkOutputMode != outputMode) {
                                sink.sinkOutputMode = outputMode;
                                sink.flush();
                            }
                            if (this.inputEnded) {
                                this.outputEnded = true;
                            }
                        } catch (PlaybackException e5) {
                            e5.printStackTrace();
                            throw sneakyThrow(e5);
                        }
                    }
                    // When both input and output have ended a drain is forced, even without a
                    // stream change.
                    if (this.inputEnded && this.outputEnded) {
                        logState();
                        b5 = true;
                    }
                    // The sink plays to the end of its data only when this buffer was handed off;
                    // drainPending matters only with reconfigurationPending, which the rebuild
                    // check also requires.
                    if (b3 && (b4 || b5)) {
                        logState();
                        this.audioSink.playToEndOfStream();
                        if (b5) {
                            logState();
                            this.drainPending = true;
                        }
                    }
                    // The buffer is let go whether or not the sink accepted it.
                    this.renderingBufferIndex = -1;
                } catch (DecoderException e6) {
                    e6.printStackTrace();
                } catch (AudioSinkWriteException e7) {
                    e7.printStackTrace();
                }
            }
        }
        // Each pass first throws any pending error, then stops once input has ended, a
        // reconfiguration is pending, or the next slot is still busy.
        while (true) {
            this.maybeThrowPendingError();
            if (this.inputEnded) {
                logState();
            } else if (this.reconfigurationPending) {
                logState();
            } else {
                final InputBufferSlot inputBufferSlot = this.inputBufferSlots.get(this.nextInputSlot);
                // A busy slot means all five slots are queued and waiting for release messages, so
                // feeding stops until the handler frees one.
                if (!inputBufferSlot.busy.get()) {
                    inputFormat_next_status = this.readSource(this.formatHolder, inputBufferSlot.buffer, false);
                    // A format read with a non-equivalent format loads its config into
                    // configBuffer, makes it the input format, queues a decoder config change and
                    // pauses feeding until the rebuild; an equivalent format just continues.
                    if (inputFormat_next_status == -5) {
                        logState();
                        Objects.toString(this.formatHolder.format);
                        if (!FormatComparator.areEquivalent(this.inputFormat, this.formatHolder.format)) {
                            logState();
                            Objects.toString(this.inputFormat);
                            Objects.toString(this.formatHolder.format);
                            this.dumpBuffer(this.formatHolder.format);
                            this.setInputFormat(this.formatHolder.format);
                            final DecoderWrapper decoderWrapper8 = this.decoderWrapper;
                            final Format inputFormat2 = this.inputFormat;
                            final ByteBuffer configData = this.configBuffer;
                            if (decoderWrapper8.decoder != null) {
                                final SVAudioDecoderJNI.AudioFormatDescription audioFormatDescription = new SVAudioDecoderJNI.AudioFormatDescription();
                                audioFormatDescription.format(inputFormat2.formatId);
                                audioFormatDescription.sampleRate(inputFormat2.sampleRate);
                                // The description always announces 4096 frames per packet,
                                // whatever the format says.
                                audioFormatDescription.framesPerPacket(4096L);
                                audioFormatDescription.numberOfChannels(inputFormat2.channelCount);
                                // The config reference wraps configBuffer and is deallocated right
                                // after the change is queued.
                                final SVAudioDecoderConfig$SVAudioDecoderConfigSRef create = SVAudioDecoderConfig$SVAudioDecoderConfigSRef.create(1, configData);
                                decoderWrapper8.decoder.enqueueAudioConfigChange(inputFormat2.sampleMimeType, audioFormatDescription, 0L, create);
                                create.deallocate();
                            }
                            this.reconfigurationPending = true;
                        }
                        continue;
                    } else if (inputFormat_next_status == -4) {
                        if (!this.decodeStarted) {
                            logState();
                            logState();
                            long firstTimeUs = inputBufferSlot.buffer.timeUs;
                            this.eventDispatcher.onFirstDecode();
                            this.decodeStarted = true;
                        }
                        // A sample with flag 4 still gets enqueued, with inputEnded true, and
                        // feeding stops on the next pass.
                        if (inputBufferSlot.buffer.hasFlag(4)) {
                            logState();
                            inputBufferSlot.buffer.data.position();
                            this.inputEnded = true;
                        } else if (inputBufferSlot.buffer.hasFlag(Integer.MIN_VALUE)) {
                            logState();
                            final DecoderInputBuffer skipped = inputBufferSlot.buffer;
                            long skippedTimeUs = skipped.timeUs;
                            final int count = this.sampleCounter.count;
                            skipped.data.position();
                            inputBufferSlot.busy.set(false);
                            inputBufferSlot.buffer.clear();
                            continue;
                        }
                        final EncryptionInfo encryptionInfo = this.encryptionInfo;
                        // Encryption data is copied from the sample and sent to the decoder only
                        // when it differs from the last value; invalid data is stored but not
                        // sent, so identical samples are not checked again.
                        if (encryptionInfo == null || !encryptionInfo.equals(inputBufferSlot.buffer.encryptionInfo)) {
                            this.encryptionInfo = new EncryptionInfo(inputBufferSlot.buffer.encryptionInfo);
                            if (this.encryptionInfo.isValid()) {
                                logState();
                                final EncryptionInfo encryptionInfo2 = this.encryptionInfo;
                                final int protectionType = encryptionInfo2.mProtectionType;
                                // Type 3 passes primary and secondary data; 2 and 6 pass primary
                                // data with an empty array; 5 and 7 pass mKeyId and primary data;
                                // any other type passes nulls.
                                if (protectionType == 3) {
                                    this.decoderWrapper.setEncryption(protectionType, false, encryptionInfo2.mPrimaryData, encryptionInfo2.mSecondaryData);
                                } else if (protectionType != 2 && protectionType != 6) {
                                    if (protectionType == 5 || protectionType == 7) {
                                        if (encryptionInfo2.mPrimaryData == null) {
                                            logState();
                                        } else {
                                            logState();
                                            int keyLength = this.encryptionInfo.mPrimaryData.length;
                                        }
                                        this.decoderWrapper.setEncryption(this.encryptionInfo.mProtectionType, this.encryptionInfo.mKeyId, this.encryptionInfo.mPrimaryData, null);
                                    } else {
                                        this.decoderWrapper.setEncryption(protectionType, false, null, null);
                                    }
                                } else {
                                    this.decoderWrapper.setEncryption(protectionType, false, encryptionInfo2.mPrimaryData, new byte[0]);
                                }
                            }
                        }
                        // Pre-increment makes the count passed to the decoder start at 1.
                        final int sampleCount = ++this.sampleCounter.count;
                        long sampleTimeUs = inputBufferSlot.buffer.timeUs;
                        // The slot is marked busy before enqueueing, and only handler message 1
                        // for this index clears it.
                        inputBufferSlot.busy.set(true);
                        inputBufferSlot.buffer.data.position();
                        final boolean inputEnded = this.inputEnded;
                        final DecoderWrapper decoderWrapper7 = this.decoderWrapper;
                        final int nextInputSlot = this.nextInputSlot;
                        final DecoderInputBuffer sample = inputBufferSlot.buffer;
                        final long timeUs = sample.timeUs;
                        final ByteBuffer byteBuffer2 = sample.data;
                        if (decoderWrapper7.decoder != null) {
                            // The position marks the sample length; it is passed as the size with
                            // the buffer rewound to 0, then restored, e.g. a 371-byte sample is
                            // read from 0 to 370 and position returns to 371.
                            final int position = byteBuffer2.position();
                            byteBuffer2.position(0);
                            final int enqueueSample = decoderWrapper7.decoder.enqueueSample(nextInputSlot, timeUs, sampleCount, byteBuffer2, position, inputEnded);
                            byteBuffer2.position(position);
                            // Whatever the enqueue result, the slot stays busy and nextInputSlot
                            // advances; a non-zero result is only logged.
                            if (enqueueSample == 0) {
                                long queuedTimeUs = inputBufferSlot.buffer.timeUs;
                                inputBufferSlot.buffer.data.position();
                                // Example: slot 4 advances to (4 + 1) % 5 = 0.
                                this.nextInputSlot = (this.nextInputSlot + 1) % 5;
                                continue;
                            }
                        }
                        logState();
                        inputBufferSlot.buffer.data.position();
                        this.nextInputSlot = (this.nextInputSlot + 1) % 5;
                        continue;
                    } else if (inputFormat_next_status == -3) {
                        logState();
                    } else if (inputFormat_next_status == -1) {
                        logState();
                        continue;
                    } else {
                        logState();
                        continue;
                    }
                }
            }
            // The reconfiguration message is built and discarded only when the rebuild ran after
            // decoding and rendering had both started.
            if (b) {
                new Exception("Reconfigure from format: " + this.previousInputFormat + " to format: " + this.inputFormat).toString();
            }
            break;
        }
    }

    @Override
    public final void onUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        logState();
        // An underrun during a pending reconfiguration requests the drain, so the rebuild can run
        // once the sink is empty without waiting for an output stream change.
        if (reconfigurationPending) {
            logState();
            drainPending = true;
        }
        underrunCount++;
    }

    /**
     * Returns true when the decoder requires output buffers or its rate, channel count or output
     * format differs from the cache; a missing decoder reads as all zeros. The cache is left
     * unchanged here.
     */
    public final boolean outputFormatChanged() {
        SVAudioDecoderJNI decoder = decoderWrapper.decoder;
        int n = 0;
        if (decoder != null) {
            n = decoder.samplingRate();
        }
        int n3 = 0;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            n3 = decoder.numberOfChannels();
        }
        int n4 = 0;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            n4 = decoder.outputFormat();
        }
        boolean requiresOutputBuffers = false;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            requiresOutputBuffers = decoder.requiresOutputBuffers();
        }

        // Example: cached 44100 Hz stereo and a decoder reporting 48000 Hz stereo returns true.
        if (!requiresOutputBuffers && n == sampleRate && n3 == channelCount && n4 == outputFormatType) {
            return requiresOutputBuffers;
        } else {
            logState();
            return true;
        }
    }

    /**
     * Refreshes the cached output format, mime type, language and rate figures from the decoder
     * and format, then allocates eight equally sized direct buffers.
     */
    public final ByteBuffer[] allocateOutputBuffers(Format format) {
        SVAudioDecoderJNI decoder = decoderWrapper.decoder;
        int n = 0;
        if (decoder != null) {
            n = decoder.framesPerPacket();
        }
        framesPerPacket = n;

        n = 0;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            n = decoder.samplingRate();
        }
        sampleRate = n;

        n = 0;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            n = decoder.numberOfChannels();
        }
        channelCount = n;
        logState();

        n = 0;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            n = decoder.outputFormat();
        }
        outputFormatType = n;

        logState();

        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            decoder.bitsPerChannel();
        }
        final int pcmEncoding = format.pcmEncoding;
        bitsPerChannel = 0;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            bitsPerChannel = decoder.bitsPerChannel();
        }
        mimeType = format.sampleMimeType;
        if (mimeType == null) {
            mimeType = "";
        }
        language = format.language;
        if (language == null) {
            language = "";
        }

        int a = 0;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            a = decoder.samplingRate();
        }
        // Example: 44100 × 16 × 2 channels gives 1,411,200.
        final int n3 = a * 16;
        a = 0;
        decoder = decoderWrapper.decoder;
        if (decoder != null) {
            a = decoder.numberOfChannels();
        }
        pcmBytesPerSecond = a * n3;

        // duration of one decoder packet in milliseconds
        int packetDurationMs = (framesPerPacket * 1000 / sampleRate);
        "audio/mp4a-latm".equals(format.sampleMimeType);
        // Integer division: 4096 frames at 44100 Hz gives 92 ms, and a sample rate of 0 throws
        // ArithmeticException.
        boolean isLossless = "audio/alac".equals(format.sampleMimeType);
        int bufferSize;

        if (isLossless) {
            // enough whole packets for about 50 ms of audio
            int packetFrames = (int) Math.ceil(50.0 / packetDurationMs) * framesPerPacket;
            // Example: 2 channels, 16 bits and 4096 frames give 2 × 16 / 8 × 4096 = 16,384 bytes.
            bufferSize = channelCount * bitsPerChannel / 8 * packetFrames;
        } else {
            // Otherwise sized at 4 bytes per channel per frame for two packets, e.g. 2 × 4 × 1024
            // × 2 = 16,384 bytes.
            bufferSize = channelCount * 4 * framesPerPacket * 2;
        }

        logState();
        // The array index of each buffer becomes its SVBuffer id, and render uses those ids to
        // look buffers up.
        final ByteBuffer[] array = new ByteBuffer[8];
        for (int i = 0; i < 8; ++i) {
            array[i] = ByteBuffer.allocateDirect(bufferSize);
        }
        return array;
    }

    /**
     * Registers each buffer under its array index and replaces the wrapper's list. Registration
     * stops at the first buffer the decoder rejects, keeping those before it. With no decoder
     * nothing changes, and an empty array only logs.
     */
    public final void registerOutputBuffers(ByteBuffer... byteBuffers) {
        if (byteBuffers.length > 0) {
            DecoderWrapper decoderWrapper = this.decoderWrapper;
            final int length = byteBuffers.length;
            SVAudioDecoderJNI decoder = decoderWrapper.decoder;
            if (decoder != null && length > 0) {
                final ArrayList<SVBuffer> registeredBuffers = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    final SVBuffer svBuffer = new SVBuffer(i, byteBuffers[i]);
                    // The rejected SVBuffer is freed at once because it will not be kept in
                    // registeredBuffers.
                    if (!decoder.registerOutputBuffer(svBuffer)) {
                        svBuffer.deallocate();
                        break;
                    }
                    registeredBuffers.add(svBuffer);
                }
                // The old list is cleared before being replaced by the newly registered buffers.
                if (decoderWrapper.registeredBuffers != null) {
                    decoderWrapper.registeredBuffers.clear();
                }
                decoderWrapper.registeredBuffers = registeredBuffers;
                return;
            }
            return;
        }
        logState();
    }

    /**
     * With a decoder whose state is not 0 a config change is queued; otherwise the decoder is
     * initialized and, if its output format changed, new output buffers are allocated and
     * registered.
     */
    public final void configureDecoder(Format format) {
        if (format != null) {
            int bitrate = format.bitrate;
        }
        DecoderWrapper decoderWrapper = this.decoderWrapper;
        final SVAudioDecoderJNI decoder = decoderWrapper.decoder;
        if (decoder != null && decoder.state() != 0) {
            // From onStreamChanged this compares the previous format with the new one; from the
            // rebuild in render both are the same format, so it never sets the flag there.
            if (!FormatComparator.areEquivalent(this.inputFormat, format)) {
                logState();
                Objects.toString(this.inputFormat);
                Objects.toString(format);
                this.reconfigurationPending = true;
            } else {
                logState();
                Objects.toString(this.inputFormat);
                Objects.toString(format);
            }
            decoderWrapper = this.decoderWrapper;
            ByteBuffer configData = this.configBuffer;

            if (decoderWrapper.decoder != null) {
                final SVAudioDecoderJNI.AudioFormatDescription audioFormatDescription = new SVAudioDecoderJNI.AudioFormatDescription();
                audioFormatDescription.format(format.formatId);
                audioFormatDescription.sampleRate(format.sampleRate);
                audioFormatDescription.framesPerPacket(4096L);
                audioFormatDescription.numberOfChannels(format.channelCount);
                final SVAudioDecoderConfig$SVAudioDecoderConfigSRef create = SVAudioDecoderConfig$SVAudioDecoderConfigSRef.create(1, configData);
                decoderWrapper.decoder.enqueueAudioConfigChange(format.sampleMimeType, audioFormatDescription, 0L, create);
                create.deallocate();
            }
        } else {
            DecoderWrapper decoderWrapper2 = this.decoderWrapper;
            ByteBuffer configData = this.configBuffer;
            SVError initError = null;
            final SVAudioDecoderJNI decoder3 = decoderWrapper2.decoder;
            if (decoder3 != null) {
                final SVAudioDecoderJNI.AudioFormatDescription audioFormatDescription2 = new SVAudioDecoderJNI.AudioFormatDescription();
                audioFormatDescription2.format(format.formatId);
                audioFormatDescription2.sampleRate(format.sampleRate);
                audioFormatDescription2.framesPerPacket(4096L);
                audioFormatDescription2.numberOfChannels(format.channelCount);
                // Init builds its config reference with a different factory than the config-change
                // path and frees it once init returns.
                final SVAudioDecoderConfig$SVAudioDecoderConfigSRef create2 = SVAudioDecoderConfig$SVAudioDecoderConfigSRef.create(configData, 0, 0);
                initError = decoder3.init(format.sampleMimeType, audioFormatDescription2, create2);
                create2.deallocate();
            }
            // A null result, which also happens when no native decoder exists, becomes an error
            // saying the decoder is not available and is thrown at once.
            if (initError == null) {
                this.pendingError = PlaybackException.create(new UnexpectedDecoderException("decoder not available"), this.index, format, supportsFormat(format));
                this.maybeThrowPendingError();
            } else if (initError.errorCode() != 0) {
                final String errorDescription = initError.errorDescription();
                final int errorCode = initError.errorCode();
                initError.componentErrorCode();
                final AudioRendererException cause = new AudioRendererException(errorCode, errorDescription);
                this.pendingError = PlaybackException.create(cause, this.index, format, supportsFormat(format));
                this.maybeThrowPendingError();
            }
            // After a first init the cache is usually zero, so buffers are allocated unless the
            // decoder also reports zeros and requires no output buffers.
            if (this.outputFormatChanged()) {
                final ByteBuffer[] allocateOutputBuffers = this.allocateOutputBuffers(format);
                registerOutputBuffers(allocateOutputBuffers);
                this.outputBuffers.clear();
                this.outputBuffers.addAll(Arrays.asList(allocateOutputBuffers));
            }
        }
    }

    /**
     * Reads channelCount and sampleRate from the cache filled by allocateOutputBuffers, so the
     * decoder must be configured first.
     */
    public final void configureAudioSink(final Format format) {
        try {
            // Negative delay or padding counts are treated as zero.
            final int encoderDelayFrames = Math.max(format.encoderDelay, 0);
            final int encoderPaddingFrames = Math.max(format.encoderPadding, 0);
            int trimStartFrames;
            // AAC with no declared delay gets 2112 frames trimmed from the start; other formats
            // use their declared delay.
            if (encoderDelayFrames == 0 && "audio/mp4a-latm".equals(format.sampleMimeType)) {
                trimStartFrames = 2112;
            } else {
                trimStartFrames = encoderDelayFrames;
            }
            int n4 = 0;
            final SVAudioDecoderJNI decoder = this.decoderWrapper.decoder;
            if (decoder != null) {
                n4 = decoder.bitsPerChannel();
            }
            // The decoder's bits per channel pick the first argument to configure: 24 and 32 map
            // to their own constants, and any other value, including 0 with no decoder, maps to 2.
            if (n4 != 24) {
                if (n4 != 32) {
                    n4 = 2;
                } else {
                    n4 = 805306368;
                }
            } else {
                n4 = 536870912;
            }
            this.audioSink.configure(n4, this.channelCount, this.sampleRate, null, trimStartFrames, encoderPaddingFrames);
        } catch (PlaybackException e3) {
            e3.printStackTrace();
            this.pendingError = PlaybackException.create(new UnexpectedDecoderException(e3.getMessage()), this.index, format, supportsFormat(format));
            this.maybeThrowPendingError();
        }
        // With replay gain on, the scale is recomputed from this format and the sink volume set to
        // 1.0 times that scale.
        if (replayGainEnabled) {
            applyReplayGain(Float.valueOf(format.replayGain));
            setOption(2, Float.valueOf(1.0F));
        }
    }

    /**
     * Throws only for a non-null error whose code is neither 0 nor -2, and only if no error has
     * been thrown or is pending; the thrown error is also stored in pendingError.
     */
    public final void throwOnDecoderError(final SVError svError) {
        try {
            if (svError != null && svError.errorCode() != 0 && svError.errorCode() != -2 && !this.errorThrown && this.pendingError == null) {
                this.errorThrown = true;
                final String errorDescription = svError.errorDescription();
                final int errorCode = svError.errorCode();
                svError.componentErrorCode();
                this.pendingError = PlaybackException.create(new AudioRendererException(errorCode, errorDescription), this.index, null, 4);
                this.pendingError.toString();
                throw this.pendingError;
            }
        } catch (Throwable thrown) {
            // The catch rethrows the PlaybackException raised just above unchanged, so callers
            // need not declare it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Computes 10^((-16 - gain) / 20) clamped to 0 to 1, with NaN giving 1. Examples: -16 gives
     * 1.0, -6 gives 10^-0.5 ≈ 0.316, +2 gives 10^-0.9 ≈ 0.126, and -20 gives 10^0.2 ≈ 1.585,
     * clamped to 1. A null argument fails on unboxing.
     */
    public final void applyReplayGain(Float replayGain) {
        boolean invalidFloat = Float.isNaN(replayGain);
        float scaledGain;
        if (invalidFloat) {
            scaledGain = 1.0f;
        } else {
            scaledGain = (float) Math.pow(10.0, (-16.0f - replayGain) / 20.0f);
            if (scaledGain > 1.0) {
                scaledGain = 1.0f;
            }
            if (scaledGain < 0.0) {
                scaledGain = 0.0f;
            }
        }
        this.replayGainScale = scaledGain;
        logState();
    }

    @Override
    public final void setOutputMode(final int outputMode) {
        logState();
        this.outputMode = outputMode;
    }

    /**
     * format must not be null, since its id is read right after assignment.
     */
    public final void setInputFormat(final Format format) {
        this.previousInputFormat = this.inputFormat;
        this.inputFormat = format;
        logState();
        final String id = this.inputFormat.id;
        final SampleStream f = this.stream;
        long timeUs;
        // The change is reported at the offset stored by updateStreamOffset when the stream is a
        // TimedHolder, and at 0 otherwise.
        if (f instanceof TimedHolder) {
            timeUs = ((TimedHolder) f).holder.timeUs;
        } else {
            timeUs = 0L;
        }
        this.eventDispatcher.onInputFormatChanged(Long.valueOf(timeUs), this.inputFormat);
    }

    /**
     * Returns "null" when the wrapper or decoder is missing or name() throws.
     */
    public final String getDecoderName() {
        final DecoderWrapper decoderWrapper = this.decoderWrapper;
        if (decoderWrapper == null) {
            return "null";
        }
        String name = "null";
        try {
            final SVAudioDecoderJNI decoder = decoderWrapper.decoder;
            if (decoder != null) {
                name = decoder.name();
            }
            return name;
        } catch (Exception ex) {
            return name;
        }
    }

    /**
     * Throws the pending error at most once; errorThrown stays true until onReset, so errors
     * stored later are not thrown by this method or by throwOnDecoderError.
     */
    public final void maybeThrowPendingError() {
        try {
            if (!this.errorThrown) {
                Throwable error = this.pendingError;
                if (error != null) {
                    this.errorThrown = true;
                    error.toString();
                    throw this.pendingError;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void updateStreamOffset(SampleStream stream, long offsetUs) {
        logState();
        if (stream instanceof TimedHolder) {
            ((TimedHolder) stream).holder.timeUs = offsetUs;
        }
    }

    @Override
    public final boolean isEnded() {
        return this.inputEnded && this.outputEnded && !this.audioSink.hasPendingData();
    }

    @Override
    public final boolean isReady() {
        if (decoderWrapper == null) {
            return false;
        }
        boolean hasPendingData2 = false;
        SVAudioDecoderJNI decoder_native = decoderWrapper.decoder;
        if (decoder_native != null) {
            hasPendingData2 = decoder_native.hasPendingData();
        }
        boolean hasPendingData = audioSink.hasPendingData();
        boolean b = inputFormat != null;
        boolean streamNotNullAndIsReady;
        // After the stream has been read to the end, the streamReady field stands in for asking
        // the stream.
        if (hasReadStreamToEnd()) {
            streamNotNullAndIsReady = this.streamReady;
        } else {
            SampleStream stream = this.stream;
            streamNotNullAndIsReady = stream != null && stream.isReady();
        }
        // Buffered data alone makes the renderer ready even without an input format.
        return hasPendingData2 || hasPendingData || b && streamNotNullAndIsReady;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(x)".
        throw (T) thrown;
    }
}
