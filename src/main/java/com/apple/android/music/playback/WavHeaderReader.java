package com.apple.android.music.playback;

/**
 * Utility methods for reading the canonical WAVE file header.
 *
 */
public abstract class WavHeaderReader {

	/**
	 * Peeks and reads the wav header from the stream.
	 *
	 * @param input Input stream to peek the chunk data header from.
	 * @return the header, or null if the input is not a RIFF file of type WAVE.
	 */
	public static WavHeader readWavHeader(ExtractorInput input) {
		// The 16-byte buffer holds a chunk header or the fixed 16-byte body of the format chunk,
		// so it is reused for every peek below.
		DataReader dataReader = new DataReader(16);

		// Check for a "RIFF" chunk.
		if (ChunkHeader.peek(input, dataReader).id != 1380533830) {
			return null;
		}

		// Reads the RIFF form type into the start of the shared buffer; the position reset makes
		// readInt start at byte 0.
		input.peekFully(0, 4, false, dataReader.data);
		dataReader.setPosition(0);

		// Ensure the RIFF type is "WAVE".
		if (dataReader.readInt() != 1463899717) {
			return null;
		}

		// Find the "fmt " chunk.
		ChunkHeader chunkHeader = ChunkHeader.peek(input, dataReader);
		while (chunkHeader.id != 1718449184) {
			// Sizes outside the int range cannot be passed to advancePeekPosition, so they end the
			// search with an exception rather than a wrong cast.
			if (chunkHeader.size < 0 || chunkHeader.size > Integer.MAX_VALUE) {
				throw new IllegalStateException("Chunk is too large to skip: " + chunkHeader.id);
			}
			input.advancePeekPosition((int) chunkHeader.size, false);
			chunkHeader = ChunkHeader.peek(input, dataReader);
		}
		// The fixed part of the format chunk is 16 bytes; a smaller chunk cannot hold the fields
		// read below.
		if (chunkHeader.size < 16) {
			throw new IllegalStateException();
		}
		if (chunkHeader.size > Integer.MAX_VALUE) {
			throw new IllegalStateException("Chunk is too large: " + chunkHeader.size);
		}
		input.peekFully(0, 16, false, dataReader.data);
		dataReader.setPosition(0);
		int formatType = dataReader.readLittleEndianUnsignedShort();
		int channelCount = dataReader.readLittleEndianUnsignedShort();
		int frameRate = dataReader.readLittleEndianInt();
		// readLittleEndianInt is signed, so a value with the top bit set shows as negative.
		if (frameRate < 0) {
			throw new IllegalStateException("Top bit not zero: " + frameRate);
		}
		int bytesPerSecond = dataReader.readLittleEndianInt();
		if (bytesPerSecond < 0) {
			throw new IllegalStateException("Top bit not zero: " + bytesPerSecond);
		}
		int blockAlignment = dataReader.readLittleEndianUnsignedShort();
		int bitsPerSample = dataReader.readLittleEndianUnsignedShort();
		// Read any extra parameters.
		int totalSize = (int) chunkHeader.size - 16;
		byte[] extraData;
		if (totalSize > 0) {
			extraData = new byte[totalSize];
			input.peekFully(0, totalSize, false, extraData);
		} else {
			extraData = DataSourceUtil.EMPTY_BYTE_ARRAY;
		}
		return new WavHeader(formatType, channelCount, frameRate, blockAlignment,
				bitsPerSample, extraData);
	}

}
