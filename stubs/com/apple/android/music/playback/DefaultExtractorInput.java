// Stand-in ExoPlayer-shaped type for the playback library: an ExtractorInput over a data source, with a peek buffer ahead of the read position.
package com.apple.android.music.playback;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public final class DefaultExtractorInput implements ExtractorInput {
    private final DataSource dataSource;
    public final long length;
    public long position;
    private byte[] peekBuffer = new byte[4096];
    private int peekBufferLength;
    private int peekBufferPosition;

    public DefaultExtractorInput(DataSource dataSource, long position, long length) {
        this.dataSource = dataSource;
        this.position = position;
        this.length = length;
    }

    public int read(byte[] target, int offset, int length) throws IOException {
        int fromPeek = Math.min(peekBufferLength, length);
        if (fromPeek > 0) {
            System.arraycopy(peekBuffer, 0, target, offset, fromPeek);
            peekBufferLength -= fromPeek;
            peekBufferPosition = Math.max(0, peekBufferPosition - fromPeek);
            System.arraycopy(peekBuffer, fromPeek, peekBuffer, 0, peekBufferLength);
            position += fromPeek;
            return fromPeek;
        }
        int read = dataSource.read(target, offset, length);
        if (read > 0) position += read;
        return read;
    }

    @Override
    public boolean peekFully(int offset, int length, boolean allowEndOfInput, byte[] target) {
        if (!advancePeekPosition(length, allowEndOfInput)) return false;
        System.arraycopy(peekBuffer, peekBufferPosition - length, target, offset, length);
        return true;
    }

    @Override
    public boolean advancePeekPosition(int length, boolean allowEndOfInput) {
        try {
            return fillPeekBuffer(peekBufferPosition + length, allowEndOfInput);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean fillPeekBuffer(int end, boolean allowEndOfInput) throws IOException {
        if (end > peekBuffer.length) peekBuffer = Arrays.copyOf(peekBuffer, Math.max(end, peekBuffer.length * 2));
        while (peekBufferLength < end) {
            int read = dataSource.read(peekBuffer, peekBufferLength, end - peekBufferLength);
            if (read == -1) {
                if (allowEndOfInput && peekBufferLength == peekBufferPosition) return false;
                throw new EOFException();
            }
            peekBufferLength += read;
        }
        peekBufferPosition = end;
        return true;
    }
}
