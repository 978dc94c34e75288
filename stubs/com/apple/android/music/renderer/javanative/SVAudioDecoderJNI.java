// Stand-in for the native audio decoder (JNI binding). It decodes the clear test audio the
// stand-in server serves: 16-bit little-endian PCM, either raw or as a WAV file (its header gives
// rate and channels, so "audio/wav" is initialised without them). Each enqueued sample frees its input slot through the buffer-to-be-filled
// callback (the last one through the end-of-stream callback); PCM is handed out in the registered
// output buffers. States: 0 not initialised, 1 stopped, 2 started, 3 paused.
package com.apple.android.music.renderer.javanative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

public class SVAudioDecoderJNI {
    static {
        System.loadLibrary("androidappmusic");
    }

    public static class AudioFormatDescription {
        long format;
        int sampleRate;
        long framesPerPacket;
        int numberOfChannels;

        public AudioFormatDescription format(long format) {
            this.format = format;
            return this;
        }

        public AudioFormatDescription sampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public AudioFormatDescription framesPerPacket(long framesPerPacket) {
            this.framesPerPacket = framesPerPacket;
            return this;
        }

        public AudioFormatDescription numberOfChannels(int numberOfChannels) {
            this.numberOfChannels = numberOfChannels;
            return this;
        }
    }

    private static final class Chunk {
        final byte[] pcm;
        final long timeUs;
        int offset;
        final boolean formatChange;

        Chunk(byte[] pcm, long timeUs, boolean formatChange) {
            this.pcm = pcm;
            this.timeUs = timeUs;
            this.formatChange = formatChange;
        }
    }

    private final SVBufferToBeFilledCallback bufferToBeFilled;
    private final SVEndOfStreamCallback endOfStream;
    private final SVErrorCallback errorCallback;
    private final SVBuffer[] registered = new SVBuffer[8];
    private final ArrayDeque<SVBuffer> freeBuffers = new ArrayDeque<>();
    private final ArrayDeque<Chunk> pending = new ArrayDeque<>();
    private String mimeType;
    private int state;
    private int sampleRate;
    private int channels;
    private int framesPerPacket;
    private boolean endQueued;
    private boolean endDelivered;
    private boolean formatChangePending;

    public SVAudioDecoderJNI(SVBufferToBeFilledCallback bufferToBeFilled, SVEndOfStreamCallback endOfStream,
                             SVErrorCallback errorCallback) {
        this.bufferToBeFilled = bufferToBeFilled;
        this.endOfStream = endOfStream;
        this.errorCallback = errorCallback;
    }

    public synchronized SVError init(String mimeType, AudioFormatDescription description,
                                     SVAudioDecoderConfig$SVAudioDecoderConfigSRef config) {
        // The config cookie is never read here, so only 16-bit PCM or WAV sample data decodes; any
        // other WAV encoding makes enqueueSample report error -40.
        if (!"audio/wav".equals(mimeType) && (description.sampleRate <= 0 || description.numberOfChannels <= 0)) {
            return new SVError(-1, 0, "Unsupported format for " + mimeType);
        }
        applyFormat(mimeType, description);
        state = 1;
        return new SVError(0, 0, "");
    }

    public synchronized void enqueueAudioConfigChange(String mimeType, AudioFormatDescription description, long timeUs,
                                                      SVAudioDecoderConfig$SVAudioDecoderConfigSRef config) {
        // timeUs and config are ignored: the new rate and channels show at once in samplingRate
        // and numberOfChannels, and only the next enqueued sample is flagged as a format change.
        applyFormat(mimeType, description);
        formatChangePending = true;
    }

    public synchronized int enqueueSample(int slot, long timeUs, long sampleIndex, ByteBuffer data, int size,
                                          boolean endOfInput) {
        byte[] bytes = new byte[size];
        ByteBuffer sample = data.duplicate();
        sample.position(0);
        sample.get(bytes, 0, size);
        byte[] pcm = wavData(bytes);
        if (pcm == null) {
            errorCallback.call(slot, new SVError(-40, 0, "Sample " + sampleIndex + " is not PCM audio"));
            return -1;
        }
        pending.add(new Chunk(pcm, timeUs, formatChangePending));
        formatChangePending = false;
        if (endOfInput) {
            endQueued = true;
            endOfStream.call(slot);
        } else {
            bufferToBeFilled.call(slot, 0);
        }
        return 0;
    }

    /** Returns the PCM of a WAV file (taking its rate and channels), the bytes as they are if they are not one. */
    private byte[] wavData(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) return bytes;
        for (int at = 12; at + 8 <= bytes.length; ) {
            int id = in.getInt(at);
            int length = in.getInt(at + 4);
            if (id == 0x20746d66) {
                if (in.getShort(at + 8) != 1 || in.getShort(at + 22) != 16) return null;
                channels = in.getShort(at + 10);
                sampleRate = in.getInt(at + 12);
            } else if (id == 0x61746164) {
                int end = Math.min(bytes.length, at + 8 + length);
                byte[] pcm = new byte[end - at - 8];
                System.arraycopy(bytes, at + 8, pcm, 0, pcm.length);
                return pcm;
            }
            at += 8 + length + (length & 1);
        }
        return null;
    }

    public synchronized boolean registerOutputBuffer(SVBuffer buffer) {
        if (buffer.id() < 0 || buffer.id() >= registered.length) return false;
        registered[buffer.id()] = buffer;
        freeBuffers.add(buffer);
        return true;
    }

    public synchronized SVBuffer bufferToBeRendered() {
        if (state != 2 || freeBuffers.isEmpty() || endDelivered) return null;
        if (pending.isEmpty() && !endQueued) return null;
        SVBuffer buffer = freeBuffers.poll();
        int frameSize = 2 * Math.max(channels, 1);
        int capacity = buffer.data.capacity() / frameSize * frameSize;
        buffer.occupancy = 0;
        buffer.outputStreamChanged = false;
        buffer.ts = pending.isEmpty() ? 0 : pending.peek().timeUs;
        while (!pending.isEmpty() && buffer.occupancy < capacity) {
            Chunk chunk = pending.peek();
            if (chunk.formatChange) {
                if (buffer.occupancy > 0) break;
                buffer.outputStreamChanged = true;
            }
            int count = Math.min(capacity - buffer.occupancy, chunk.pcm.length - chunk.offset);
            for (int i = 0; i < count; i++) buffer.data.put(buffer.occupancy + i, chunk.pcm[chunk.offset + i]);
            buffer.occupancy += count;
            chunk.offset += count;
            if (chunk.offset == chunk.pcm.length) pending.poll();
        }
        buffer.eos = endQueued && pending.isEmpty();
        endDelivered = buffer.eos;
        return buffer;
    }

    public synchronized void bufferConsumed(int id) {
        SVBuffer buffer = registered[id];
        if (buffer != null && !freeBuffers.contains(buffer)) freeBuffers.add(buffer);
    }

    public synchronized SVError start() {
        if (state == 0) return new SVError(-1, 0, "Decoder not initialised");
        state = 2;
        return new SVError(0, 0, "");
    }

    public synchronized SVError pause() {
        if (state == 2) state = 3;
        return new SVError(0, 0, "");
    }

    public synchronized void stop() {
        if (state != 0) state = 1;
    }

    public synchronized SVError discardData() {
        pending.clear();
        endQueued = false;
        endDelivered = false;
        return new SVError(0, 0, "");
    }

    public synchronized void clearOutputBuffers() {
        freeBuffers.clear();
        Arrays.fill(registered, null);
    }

    public synchronized void reset() {
        discardData();
        clearOutputBuffers();
        state = 0;
    }

    public synchronized int state() {
        return state;
    }

    public synchronized boolean hasPendingData() {
        return !pending.isEmpty();
    }

    public synchronized int samplingRate() {
        return sampleRate;
    }

    public synchronized int numberOfChannels() {
        return channels;
    }

    /** 1: interleaved signed integer PCM. */
    public int outputFormat() {
        return 1;
    }

    public synchronized int framesPerPacket() {
        return framesPerPacket;
    }

    public int bitsPerChannel() {
        return 16;
    }

    public synchronized boolean requiresOutputBuffers() {
        return registered[0] == null;
    }

    public String name() {
        return "SVAudioCodec(" + mimeType + ")";
    }

    private void applyFormat(String mimeType, AudioFormatDescription description) {
        this.mimeType = mimeType;
        sampleRate = description.sampleRate;
        channels = description.numberOfChannels;
        framesPerPacket = (int) description.framesPerPacket;
    }
}
