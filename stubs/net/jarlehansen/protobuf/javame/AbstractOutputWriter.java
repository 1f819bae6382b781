/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * The base of generated messages: their size and fields, and their serialized form.
 */
package net.jarlehansen.protobuf.javame;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class AbstractOutputWriter {
	public abstract int computeSize();

	public abstract void writeFields(OutputWriter output) throws IOException;

	/** The message in the protobuf wire format. */
	public byte[] toByteArray() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream(computeSize());
		writeFields(new OutputWriter(out));
		return out.toByteArray();
	}
}
