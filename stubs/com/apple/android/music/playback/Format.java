// Stand-in ExoPlayer-shaped type for the playback library: the format of a track (mime type, codecs, bitrate, channels, rate).
package com.apple.android.music.playback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Format implements Parcelable {
    public static final Creator<Format> CREATOR = new Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel in) {
            return new Format(in);
        }

        @Override
        public Format[] newArray(int size) {
            return new Format[size];
        }
    };

    public final String id;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public int pcmEncoding = -1;
    public int encoderDelay;
    public int encoderPadding;
    public float replayGain;
    public long formatId;
    public List<byte[]> initializationData = new ArrayList<>();
    public Metadata metadata;

    public Format(String id, String sampleMimeType, String codecs, int bitrate, int channelCount, int sampleRate,
                  String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    private Format(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readString());
        pcmEncoding = in.readInt();
        encoderDelay = in.readInt();
        encoderPadding = in.readInt();
        replayGain = in.readFloat();
        formatId = in.readLong();
        for (int i = in.readInt(); i > 0; i--) initializationData.add(in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(sampleMimeType);
        dest.writeString(codecs);
        dest.writeInt(bitrate);
        dest.writeInt(channelCount);
        dest.writeInt(sampleRate);
        dest.writeString(language);
        dest.writeInt(pcmEncoding);
        dest.writeInt(encoderDelay);
        dest.writeInt(encoderPadding);
        dest.writeFloat(replayGain);
        dest.writeLong(formatId);
        dest.writeInt(initializationData.size());
        for (byte[] data : initializationData) dest.writeByteArray(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static String toLogString(Format format) {
        return format == null ? "null" : "id=" + format.id + ", mimeType=" + format.sampleMimeType + ", codecs="
                + format.codecs + ", bitrate=" + format.bitrate + ", channels=" + format.channelCount + ", sampleRate="
                + format.sampleRate + ", language=" + format.language;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Format)) return false;
        Format other = (Format) o;
        return bitrate == other.bitrate && channelCount == other.channelCount && sampleRate == other.sampleRate
                && pcmEncoding == other.pcmEncoding && Objects.equals(id, other.id)
                && Objects.equals(sampleMimeType, other.sampleMimeType) && Objects.equals(codecs, other.codecs)
                && Objects.equals(language, other.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sampleMimeType, codecs, bitrate, channelCount, sampleRate, language, pcmEncoding);
    }

    @Override
    public String toString() {
        return "Format(" + toLogString(this) + ")";
    }
}
