/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * Reads a message in the protobuf wire format, field by field: getNextFieldNumber() reads a tag, then the
 * caller reads its value or skips it with getPreviousTagDataTypeAndReadContent().
 */
package net.jarlehansen.protobuf.javame.input;

import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class InputReader {
	private final PushbackInputStream mInput;
	private final UnknownTagHandler mUnknownTagHandler;
	private int mFieldNumber;
	private int mWireType;

	public InputReader(byte[] buffer, UnknownTagHandler unknownTagHandler) {
		this(new ByteArrayInputStream(buffer), unknownTagHandler);
	}

	public InputReader(InputStream input, UnknownTagHandler unknownTagHandler) {
		mInput = new PushbackInputStream(input);
		mUnknownTagHandler = unknownTagHandler;
	}

	/** The field number of the next tag, 0 at the end of the message. */
	public int getNextFieldNumber() throws IOException {
		if (!hasMore()) return 0;
		final long tag = readVarint();
		mFieldNumber = (int) (tag >>> 3);
		mWireType = (int) (tag & 7);
		return mFieldNumber;
	}

	public int readInt(int fieldNumber) throws IOException {
		return (int) readVarint();
	}

	public String readString(int fieldNumber) throws IOException {
		return new String(readBytes((int) readVarint()), StandardCharsets.UTF_8);
	}

	/** Skips the value of the tag just read, according to its wire type, and tells the UnknownTagHandler. */
	public void getPreviousTagDataTypeAndReadContent() throws IOException {
		switch (mWireType) {
			case 0: readVarint(); break;
			case 1: readBytes(8); break;
			case 2: readBytes((int) readVarint()); break;
			case 5: readBytes(4); break;
			default: throw new IOException("Unsupported wire type " + mWireType + " of field " + mFieldNumber);
		}
		mUnknownTagHandler.unknownTag(mFieldNumber, mWireType);
	}

	private boolean hasMore() throws IOException {
		final int next = mInput.read();
		if (next != -1) mInput.unread(next);
		return next != -1;
	}

	private long readVarint() throws IOException {
		long out = 0;
		for (int shift = 0; shift < 64; shift += 7) {
			final int b = read();
			out |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return out;
		}
		throw new IOException("Malformed varint");
	}

	private byte[] readBytes(int length) throws IOException {
		final byte[] out = new byte[length];
		for (int done = 0; done < length; ) {
			final int read = mInput.read(out, done, length - done);
			if (read == -1) throw new EOFException();
			done += read;
		}
		return out;
	}

	private int read() throws IOException {
		final int out = mInput.read();
		if (out == -1) throw new EOFException();
		return out;
	}
}
