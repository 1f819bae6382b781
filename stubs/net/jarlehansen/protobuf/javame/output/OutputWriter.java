/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * Writes fields in the protobuf wire format: int32 as varint (wire type 0), string as UTF-8 with a length (type 2).
 */
package net.jarlehansen.protobuf.javame.output;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class OutputWriter {
	private final OutputStream mOutput;

	public OutputWriter(OutputStream output) {
		mOutput = output;
	}

	public void writeInt(int fieldNumber, int value) throws IOException {
		writeVarint(fieldNumber << 3);
		writeVarint(value);
	}

	/** A null string is left out. */
	public void writeString(int fieldNumber, String value) throws IOException {
		if (value == null) return;
		final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeVarint(fieldNumber << 3 | 2);
		writeVarint(bytes.length);
		mOutput.write(bytes);
	}

	private void writeVarint(long value) throws IOException {
		while ((value & ~0x7FL) != 0) {
			mOutput.write((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		mOutput.write((int) value);
	}
}
