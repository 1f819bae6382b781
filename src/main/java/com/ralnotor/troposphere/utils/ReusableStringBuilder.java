/*
 * Pooled, growable char buffer with a subset of StringBuilder's API. getBuilder takes an instance
 * from a shared queue or makes one with 250 chars, and the append methods route through the
 * append0 helpers, which grow value when needed and advance count. release resets the length to
 * zero and puts the instance back, so the caller must stop using it. Only the pool queue is
 * concurrent; an instance itself has no locking.
 */
package com.ralnotor.troposphere.utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReusableStringBuilder {

    static final int INITIAL_CAPACITY = 250;

    /**
     * The value is used for character storage.
     */
    private char value[];
    /**
     * Construction sequence number taken from idxCounter and exposed by getIdx.
     */
    private int idx;

    /**
     * The count is the number of characters used.
     */
    private int count;

    private static int idxCounter;

    private static Constructor<String> stringConstructor;

    static {
        try {
            // Looks up a non-public String constructor taking offset, count and char array; if the
            // lookup fails, newString uses the public constructor instead.
            stringConstructor = String.class.getDeclaredConstructor(Integer.TYPE, Integer.TYPE, char[].class);
            // Disable IllegalAccessException.
            stringConstructor.setAccessible(true);
        } catch (Exception e) {
            Log.e("strings", "", e);
            stringConstructor = null;
        }
    }

    private static ConcurrentLinkedQueue<ReusableStringBuilder> pool = new ConcurrentLinkedQueue<>();

    private ReusableStringBuilder() {
        value = new char[INITIAL_CAPACITY];
        idx = idxCounter++;
    }

    /**
     * Increase buffer to accommodate bigger size.
     */
    private void enlargeBuffer(int minimumCapacity) {
        // Grows by half plus two, or to minimumCapacity when that is larger: 250 becomes 377, and
        // a request for 1000 gets 1000. Only the first count chars are copied.
        int nextSize = (value.length >> 1) + value.length + 2;
        char[] newData = new char[minimumCapacity > nextSize ? minimumCapacity : nextSize];

        System.arraycopy(value, 0, newData, 0, count);
        value = newData;
    }

    /**
     * Appends the string representation of a {@code null} object to this
     * buffer.
     */
    final void appendNull() {
        int newSize = count + 4;
        if (newSize > value.length) {
            enlargeBuffer(newSize);
        }

        value[count++] = 'n';
        value[count++] = 'u';
        value[count++] = 'l';
        value[count++] = 'l';
    }

    final void append0(char[] chars) {
        int newSize = count + chars.length;
        if (newSize > value.length) {
            enlargeBuffer(newSize);
        }

        System.arraycopy(chars, 0, value, count, chars.length);
        count = newSize;
    }

    final void append0(char[] chars, int start, int length) {
        // Only the upper end is checked here; a negative start or length makes System.arraycopy
        // throw before count changes.
        if (chars.length < start + length) {
            throw new IllegalArgumentException();
        }

        int newSize = count + length;
        if (newSize > value.length) {
            enlargeBuffer(newSize);
        }

        System.arraycopy(chars, start, value, count, length);
        count = newSize;
    }

    final void append0(char ch) {
        // A single char needs more room only when the buffer is exactly full.
        if (count == value.length) {
            enlargeBuffer(count + 1);
        }

        value[count++] = ch;
    }

    final void append0(String string) {
        if (string == null) {
            appendNull();
        } else {
            int adding = string.length();
            int newSize = count + adding;
            if (newSize > value.length) {
                enlargeBuffer(newSize);
            }

            string.getChars(0, adding, value, count);
            count = newSize;
        }
    }

    public int capacity() {
        return value.length;
    }

    public char charAt(int index) {
        // Check that index is not negative since all negative values will be
        // greater than or equal to length.
        if (index >= count || index < 0) {
            throw indexAndLength(index);
        }
        return value[index];
    }

    /**
     * Throws itself; the declared return type lets callers write throw, which ends their branch.
     */
    private StringIndexOutOfBoundsException indexAndLength(int index) {
        throw new StringIndexOutOfBoundsException(index);
    }

    private StringIndexOutOfBoundsException startEndAndLength(int start, int end) {
        throw new StringIndexOutOfBoundsException(end - start);
    }

    public void ensureCapacity(int min) {
        if (min > value.length) {
            // Doubles plus two here, unlike the half-size step of enlargeBuffer: 250 becomes 502
            // unless min is larger.
            int next = value.length * 2 + 2;
            enlargeBuffer(next > min ? next : min);
        }
    }

    public void getChars(int start, int end, char[] buffer, int index) {
        if (start > count || end > count || start > end) {
            throw startEndAndLength(start, end);
        }
        System.arraycopy(value, start, buffer, index, end - start);
    }

    public void setLength(int length) {
        if (length < 0) {
            throw new StringIndexOutOfBoundsException("length < 0: " + length);
        }
        // Growing zero-fills the gap so stale chars from earlier use don't reappear; the array is
        // not enlarged here, so length must stay within capacity().
        if (count < length) {
            Arrays.fill(value, count, length, (char) 0);
        }
        count = length;
    }

    public String substring(int start) {
        if (start < 0 || start > count) {
            throw indexAndLength(start);
        }
        if (start == count) {
            return "";
        }
        return new String(value, start, count - start);
    }

    public String substring(int start, int end) {
        if (start < 0 || start > end || end > count) {
            throw startEndAndLength(start, end);
        }
        if (start == end) {
            return "";
        }
        return new String(value, start, end - start);
    }

    @Override
    public String toString() {
        if (count == 0) {
            return "";
        }
        return new String(value, 0, count);
    }

    public int indexOf(String subString) {
        return indexOf(subString, 0);
    }

    /**
     * Scans for the next occurrence of the first char, compares the rest, and resumes one past it
     * on a mismatch: in "abcabd", "abd" fails at 0 (c against d) and then matches at 3.
     */
    public int indexOf(String subString, int start) {
        if (start < 0) {
            start = 0;
        }

        int subCount = subString.length();
        if (subCount > 0) {
            if (subCount + start > count) {
                return -1;
            }
            char firstChar = subString.charAt(0);
            while (true) {
                // Look for first character.
                int i = start;
                boolean found = false;
                for (; i < count; i++) {
                    if (value[i] == firstChar) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return -1;
                }
                // Found first character, now look at the rest of
                // subString
                if (subCount + i > count) {
                    return -1; // handles subCount > count || start >= count
                }
                int o1 = i, o2 = 0;
                // o2 is pre-incremented, so the already matched first char is skipped; o2 reaching
                // subCount means every char matched.
                while (++o2 < subCount && value[++o1] == subString.charAt(o2)) {
                    // Intentionally empty
                }
                if (o2 == subCount) {
                    return i;
                }
                start = i + 1;
            }
        }
        // Empty substring: returns start when it lies inside the text or is zero, otherwise count,
        // so start 10 on six chars gives 6.
        return start < count || start == 0 ? start : count;
    }

    public ReusableStringBuilder append(boolean b) {
        append0(b ? "true" : "false");
        return this;
    }

    public ReusableStringBuilder append(char ch) {
        append0(ch);
        return this;
    }

    /**
     * Numbers are converted with the JDK's toString and appended as text.
     */
    public ReusableStringBuilder append(int i) {
        append(Integer.toString(i));
        return this;
    }

    public ReusableStringBuilder append(long l) {
        append(Long.toString(l));
        return this;
    }

    public ReusableStringBuilder append(float f) {
        append(Float.toString(f));
        return this;
    }

    public ReusableStringBuilder append(double d) {
        append(Double.toString(d));
        return this;
    }

    public ReusableStringBuilder append(Object obj) {
        if (obj == null) {
            appendNull();
        } else {
            append0(obj.toString());
        }
        return this;
    }

    public ReusableStringBuilder append(String string) {
        append0(string);
        return this;
    }

    public ReusableStringBuilder append(char[] chars) {
        append0(chars);
        return this;
    }

    public ReusableStringBuilder append(char str[], int offset, int len) {
        append0(str, offset, len);
        return this;
    }

    static String newString(char[] data, int start, int size) {
        // Any failure of the reflective call falls through to the public String constructor.
        if (stringConstructor != null) {
            try {
                return stringConstructor.newInstance(start, size, data);
            } catch (Exception e) {
                // Ignore.
            }
        }
        return new String(data, start, size);
    }

    public static ReusableStringBuilder getBuilder() {
        ReusableStringBuilder result = pool.poll();

        if (result == null) {
            result = new ReusableStringBuilder();
        }

        return result;
    }

    public void release() {
        // Only count is reset; the old chars stay in value until they are overwritten.
        setLength(0);
        pool.offer(this);
    }

    public int getIdx() {
        return idx;
    }

    /**
     * Returns the live backing array, meaningful only up to length().
     */
    final char[] getValue() {
        return value;
    }

    public int length() {
        return count;
    }

}
