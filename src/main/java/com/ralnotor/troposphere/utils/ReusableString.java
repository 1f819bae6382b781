/*
 * Pooled holder that decodes a UTF-8 byte range into a String through a reusable char buffer.
 * getString takes an instance from a shared queue or creates one, setData fills it and toString
 * reads it. release clears the text and returns the instance to the queue, after which the caller
 * must not use it.
 */
package com.ralnotor.troposphere.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ReusableString {

    private static final int DEFAULT_SIZE = 250;
    private static final char REPLACEMENT_CHAR = '\ufffd';

    private static ConcurrentLinkedQueue<ReusableString> pool = new ConcurrentLinkedQueue<>();

    private String string;
    private char[] buffer;

    private ReusableString() {
        buffer = new char[DEFAULT_SIZE];
    }

    public void release() {
        string = null;
        pool.offer(this);
    }

    // Decodes UTF-8 bytes, writing a replacement character for malformed sequences.

    public void setData(byte[] data, int start, int size) {
        // Each input byte yields at most one char, and four-byte sequences give two chars, so size
        // chars always suffice; the buffer only grows.
        if (buffer.length < size) {
            buffer = new char[size];
        }

        char[] c = buffer;
        int i = 0;

        int pos = start;
        int length = start + size;
        while (pos < length) {
            // The byte is sign-extended, but every test below masks only the low bits.
            int b0 = data[pos++];
            if ((b0 & 0b10000000) == 0) {
                c[i++] = (char) (b0 & 0xFF);
            } else if ((b0 & 0b11100000) == 0b11000000 || (b0 & 0b11110000) == 0b11100000
                    || (b0 & 0b11111000) == 0b11110000 || (b0 & 0b11111100) == 0b11111000 || (b0 & 0b11111110) == 0b11111100) {
                // nBytes counts continuation bytes: one after 110xxxxx, two after 1110xxxx, three
                // after 11110xxx, and four or five for the longer lead forms.
                int nBytes = 1;

                if ((b0 & 0b11110000) == 0b11100000) {
                    nBytes = 2;
                } else if ((b0 & 0b11111000) == 0b11110000) {
                    nBytes = 3;
                } else if ((b0 & 0b11111100) == 0b11111000) {
                    nBytes = 4;
                } else if ((b0 & 0b11111110) == 0b11111100) {
                    nBytes = 5;
                }

                // A truncated sequence emits one replacement char and consumes only the lead byte;
                // its remaining bytes are then read as lead bytes.
                if (pos + nBytes > length) {
                    c[i++] = REPLACEMENT_CHAR;
                    continue;
                }

                // Keeps the lead byte's payload bits: the mask is 0b00011111 for one continuation
                // byte and 0b00001111 for two.
                int codePoint = b0 & (0b00011111 >> nBytes - 1);

                // a malformed continuation byte is not consumed, so it is decoded again as a lead byte
                boolean valid = true;
                for (int j = 0; j < nBytes; j++) {
                    int b = data[pos];
                    if ((b & 0b11000000) == 0b10000000) {
                        codePoint = (codePoint << 6) | (b & 0b00111111);
                        pos++;
                    } else {
                        c[i++] = REPLACEMENT_CHAR;
                        valid = false;
                        break;
                    }
                }

                if (!valid) {
                    continue;
                }

                // Surrogate values from three-byte sequences are written as they are; those from
                // other lengths are replaced.
                if (nBytes != 2 && 0xD800 <= codePoint && codePoint <= 0xDFFF) {
                    c[i++] = REPLACEMENT_CHAR;
                } else if (codePoint > 0x10FFFF) {
                    c[i++] = REPLACEMENT_CHAR;
                } else if (codePoint < 0x10000) {
                    c[i++] = (char) codePoint;
                } else {
                    // Splits into a UTF-16 pair: U+1F600 gives high 0xD800 | (0 << 6) | 0x3D =
                    // 0xD83D and low 0xDC00 | 0x200 = 0xDE00.
                    c[i++] = (char) (0xD800 | ((((codePoint >> 16) & 0b11111) - 1) << 6) | ((codePoint & 0xFFFF) >> 10));
                    c[i++] = (char) (0xDC00 | (codePoint & 0b1111111111));
                }
            } else {
                c[i++] = REPLACEMENT_CHAR;
            }
        }

        string = new String(c, 0, i);
    }

    public static ReusableString getString() {
        ReusableString result = pool.poll();
        if (result == null) {
            result = new ReusableString();
        }

        return result;
    }

    public void clear() {
        string = null;
    }

    public boolean isEmpty() {
        return string == null;
    }

    @Override
    public String toString() {
        return string;
    }

}
