/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * Reads the varint length that precedes a delimited message.
 */
package net.jarlehansen.protobuf.javame.input;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DelimitedSizeUtil {
	public static int readDelimitedSize(InputStream input) throws IOException {
		int out = 0;
		for (int shift = 0; ; shift += 7) {
			final int b = input.read();
			if (b == -1) throw new EOFException();
			out |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return out;
		}
	}
}
