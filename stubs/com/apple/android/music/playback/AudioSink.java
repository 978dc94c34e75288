// Stand-in ExoPlayer-shaped type for the playback library: the audio sink. It writes 16-bit PCM
// to an android.media.AudioTrack built at configure time and gives the media position from the
// frames played (the track's playback head, at most the time played since start, which alone
// counts when the head does not move).
package com.apple.android.music.playback;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

/**
 * Unlike ExoPlayer's DefaultAudioSink, which runs its audio processors on the PCM and also takes
 * float and other PCM encodings, this stub ignores the processor array and the output channel map
 * and plays only 16-bit mono or stereo. Playback parameters are stored and handed back but never
 * change the playback speed.
 */
public final class AudioSink {
    private final AudioSinkConfig config;
    private final boolean allowReuse;
    private AudioPlaybackRendererAudioSinkEventTarget listener;
    public AudioTrackHolder audioTrackHolder;
    public Timeline playbackParameters = Timeline.DEFAULT;
    public Timeline pendingPlaybackParameters;
    public int sinkOutputMode;
    private int sampleRate;
    private int channelCount;
    private int frameSize;
    private int encoding;
    private long startMediaTimeUs = Long.MIN_VALUE;
    private long framesWritten;
    private long playStartMs = -1;
    private long framesPlayedBeforeStart;
    private boolean playing;
    private float volume = 1f;

    public AudioSink(AudioSinkConfig config, AudioProcessor[] audioProcessors, boolean allowReuse) {
        this.config = config;
        this.allowReuse = allowReuse;
    }

    public void setListener(AudioPlaybackRendererAudioSinkEventTarget listener) {
        this.listener = listener;
    }

    /** Only 16-bit PCM (encoding 2) is played; trimming is not applied. */
    public void configure(int encoding, int channelCount, int sampleRate, int[] outputChannels, int trimStartFrames,
                          int trimEndFrames) throws PlaybackException {
        if (encoding != AudioFormat.ENCODING_PCM_16BIT) throw new PlaybackException("Unsupported PCM encoding " + encoding);
        if (channelCount < 1 || channelCount > 2 || sampleRate <= 0) {
            throw new PlaybackException("Unsupported audio format: " + channelCount + " channels at " + sampleRate + " Hz");
        }
        boolean same = audioTrackHolder != null && !audioTrackHolder.released && this.encoding == encoding
                && this.channelCount == channelCount && this.sampleRate == sampleRate;
        if (same && allowReuse) return;
        reset();
        this.encoding = encoding;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.frameSize = 2 * channelCount;
        AudioFormat format = new AudioFormat.Builder().setEncoding(encoding).setSampleRate(sampleRate)
                .setChannelMask(channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO).build();
        AudioAttributes attributes = config != null && config.audioAttributes != null ? config.audioAttributes
                : new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, format.getChannelMask(), encoding), frameSize * sampleRate / 4);
        AudioTrack track = new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(format)
                .setBufferSizeInBytes(bufferSize).setTransferMode(AudioTrack.MODE_STREAM).build();
        track.setVolume(volume);
        audioTrackHolder = new AudioTrackHolder(track);
        if (pendingPlaybackParameters != null) {
            playbackParameters = pendingPlaybackParameters;
            pendingPlaybackParameters = null;
        }
        if (playing) play();
    }

    /** Writes what the track takes now; true once the whole buffer is written. */
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs) throws AudioSinkWriteException {
        if (audioTrackHolder == null || audioTrackHolder.released) return false;
        if (startMediaTimeUs == Long.MIN_VALUE) startMediaTimeUs = presentationTimeUs;
        int remaining = buffer.remaining();
        int written = audioTrackHolder.audioTrack.write(buffer, remaining, AudioTrack.WRITE_NON_BLOCKING);
        if (written < 0) {
            if (listener != null) listener.onAudioSinkEvent(1, written);
            throw new AudioSinkWriteException(written);
        }
        framesWritten += written / frameSize;
        return written == remaining;
    }

    public void playToEndOfStream() {
        if (audioTrackHolder != null && !audioTrackHolder.released) audioTrackHolder.audioTrack.stop();
    }

    public boolean hasPendingData() {
        return audioTrackHolder != null && !audioTrackHolder.released && framesPlayed() < framesWritten;
    }

    public long getCurrentPositionUs(boolean sourceEnded) {
        if (startMediaTimeUs == Long.MIN_VALUE || sampleRate == 0) return Long.MIN_VALUE;
        return startMediaTimeUs + framesPlayed() * 1000000L / sampleRate;
    }

    private long framesPlayed() {
        if (audioTrackHolder == null || audioTrackHolder.released) return 0;
        long head = audioTrackHolder.audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        long byClock = framesPlayedBeforeStart;
        if (playStartMs >= 0) byClock += (SystemClock.elapsedRealtime() - playStartMs) * sampleRate / 1000;
        return Math.min(framesWritten, head > 0 ? Math.min(head, byClock) : byClock);
    }

    public void play() {
        playing = true;
        if (audioTrackHolder != null && !audioTrackHolder.released) {
            if (playStartMs < 0) playStartMs = SystemClock.elapsedRealtime();
            audioTrackHolder.audioTrack.play();
        }
    }

    public void pause() {
        if (playStartMs >= 0) {
            framesPlayedBeforeStart = framesPlayed();
            playStartMs = -1;
        }
        playing = false;
        if (audioTrackHolder != null && !audioTrackHolder.released) audioTrackHolder.audioTrack.pause();
    }

    /** Drops what was written; the next buffer sets the media time again. */
    public void flush() {
        if (audioTrackHolder != null && !audioTrackHolder.released) {
            AudioTrack track = audioTrackHolder.audioTrack;
            track.pause();
            track.flush();
            if (playing) track.play();
        }
        startMediaTimeUs = Long.MIN_VALUE;
        framesWritten = 0;
        framesPlayedBeforeStart = 0;
        playStartMs = playing ? SystemClock.elapsedRealtime() : -1;
    }

    public void reset() {
        flush();
        if (audioTrackHolder != null && !audioTrackHolder.released) audioTrackHolder.release();
        audioTrackHolder = null;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (audioTrackHolder != null && !audioTrackHolder.released) audioTrackHolder.audioTrack.setVolume(volume);
    }

    public Timeline getPlaybackParameters() {
        return playbackParameters;
    }

    public boolean isPendingConfigChange() {
        return pendingPlaybackParameters != null;
    }
}
