/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * An InputStream that ends after the given number of bytes of the one it wraps.
 */
package net.jarlehansen.protobuf.javame.input;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DelimitedInputStream extends FilterInputStream {
	private int mRemaining;

	public DelimitedInputStream(InputStream input, int size) {
		super(input);
		mRemaining = size;
	}

	@Override
	public int read() throws IOException {
		if (mRemaining <= 0) return -1;
		final int out = super.read();
		if (out != -1) mRemaining--;
		return out;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (mRemaining <= 0) return -1;
		final int out = super.read(buffer, offset, Math.min(length, mRemaining));
		if (out > 0) mRemaining -= out;
		return out;
	}
}
