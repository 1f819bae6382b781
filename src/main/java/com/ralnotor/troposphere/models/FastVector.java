/*
 * Treats a byte array as a list of byte-string entries. It starts at a fixed offset and is indexed
 * by a table of big-endian 4-byte boundaries. readRanges builds a Range for each entry from that
 * table. The accessors then read entries through those ranges, decoding, copying or buffering the
 * bytes.
 */
package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.CacheResponse;

/**
 * Treat a large array as a vector of character strings, with direct access to the backing store.
 */
public class FastVector extends AbstractFastVector<byte[]> {
	
	public FastVector(CacheResponse response, int offset) {
		super(response.getData(), offset);
	}

	public FastVector(byte[] data, int offset) {
		super(data, offset);
	}

	@Override
	public String getString(int index) {
		Range range = ranges[index];
		return new String(data, range.offset, range.length);
	}

	@Override
	public byte[] getEntry(int index) {
		Range range = ranges[index];
		byte[] result = new byte[range.length];
		System.arraycopy(data, range.offset, result, 0, range.length);
		return result;
	}

	@Override
	protected int readInt(int position) {
		// The position counts 4-byte words from offset, so position 3 starts at byte offset+12;
		// the bytes are read big-endian, so 00 00 01 02 gives 258.
		position <<= 2;
		position += offset;
		final int top = position + 4;
		int value = 0;
		for (int i = position; i < top; i++) {
			value = (value << 8) | ((int)data[i] & 0xFF);
		}
		return value;
	}
	@Override
	protected byte getByte(int position) {
		return data[position];
	}

	@Override
	protected void preloadRecord(int index) {
		Range range = ranges[index];
		// The buffer only grows and is never shrunk, so it may be longer than this record; readers
		// must use range.length, not preloaded.length.
		if (preloaded == null || preloaded.length < range.length) {
			preloaded = new byte[range.length];
			
		}
		System.arraycopy(data, range.offset, preloaded, 0, range.length);
	}

	@Override
	protected void readRanges() {
		// boundaries, with one extra value at end for endpoint
		int [] bounds = new int[count+1];

		ranges = new Range[count];

		// The boundary table starts at word 3 and has count+1 values; entry i spans bounds[i] to
		// bounds[i+1], so bounds 10 and 25 give offset 10 and length 15.
		int read = 3;
		for (int i=0; i<bounds.length; i++) {
			bounds[i] = readInt(read++) + offset; // relative offsets
		}

		for (int i=0; i < count; i++) {
			int position = bounds[i];
			int length = bounds[i+1] - position;
			ranges[i] = new Range(position, length);
		}
	}

}
