/*
 * Holds a fixed capacity and a byte array sized twice the capacity minus one, with size starting
 * at zero.
 */
package com.apple.android.music.playback;

public final class ByteRingBuffer {

	public final int capacity;

	public final byte[] buffer;

	public int size = 0;

	public ByteRingBuffer(int wSize, int wCapacity) {
		this.capacity = wCapacity;
		this.buffer = new byte[(wCapacity * 2) - 1];
		this.size = 0;
	}
}
