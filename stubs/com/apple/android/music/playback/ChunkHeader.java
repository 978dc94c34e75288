// Stand-in ExoPlayer-shaped type for the playback library: a RIFF chunk header (big-endian id, little-endian size).
package com.apple.android.music.playback;

public final class ChunkHeader {
    public final int id;
    public final long size;

    private ChunkHeader(int id, long size) {
        this.id = id;
        this.size = size;
    }

    public static ChunkHeader peek(ExtractorInput input, DataReader reader) {
        input.peekFully(0, 8, false, reader.data);
        reader.setPosition(0);
        int id = reader.readInt();
        return new ChunkHeader(id, reader.readLittleEndianUnsignedInt());
    }
}
