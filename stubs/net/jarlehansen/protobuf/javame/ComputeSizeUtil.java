/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * Sizes of fields in the protobuf wire format: tag varint, then a varint value or a length-prefixed string.
 */
package net.jarlehansen.protobuf.javame;

import java.nio.charset.StandardCharsets;

public class ComputeSizeUtil {
	public static int computeIntSize(int fieldNumber, int value) {
		return computeVarintSize(fieldNumber << 3) + computeVarintSize(value);
	}

	/** A null string is not written, so it takes no room. */
	public static int computeStringSize(int fieldNumber, String value) {
		if (value == null) return 0;
		final int length = value.getBytes(StandardCharsets.UTF_8).length;
		return computeVarintSize(fieldNumber << 3) + computeVarintSize(length) + length;
	}

	/** Negative ints take 10 bytes, being sign-extended to 64 bits as protobuf int32 requires. */
	public static int computeVarintSize(long value) {
		int out = 1;
		while ((value & ~0x7FL) != 0) {
			value >>>= 7;
			out++;
		}
		return out;
	}
}
