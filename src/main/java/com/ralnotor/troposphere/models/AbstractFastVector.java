package com.ralnotor.troposphere.models;

import android.util.Pair;
import android.util.SparseIntArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A sorted, read-only vector of labels in a block that begins with FAST, read from a byte array or
 * an InputStream. Each record is a label encoded in multi-byte UTF-8 style and ended by a 0 byte.
 * Entries follow the label: one tag byte, then an index of intSize bytes.
 */
public abstract class AbstractFastVector<E> {

  protected E data;
  protected final int length;
  protected final int count;
  protected final int offset;//position in the data array


  protected Range[] ranges;//offsets and lengths, containing only index records ignoring any entries.
  protected byte[] preloaded; //A working buffer to lookup a stem.
  private char[] buffer; //A working buffer to lookup a stem.
  private int sentinelPos; //Position of the sentinel 0 char in the data.
  private int buffer_str_len; //Length of the string in buffer
  private int intSize;// May be 1, 2, or 4, depending on number of labels.
  private int tabSize;

  /**
   * @param data   may be other byte array or java.io.InputStream.
   * @param offset The offset inside the file.
   */
  public AbstractFastVector(E data, int offset) {
    this.data = data;
    this.offset = offset;

    if (data instanceof InputStream) {
        ((InputStream) data).mark(0);
    }

    // init runs inside the super constructor, before the final fields are set. Overrides see
    // length and count as 0 and their own fields not yet initialized.
    init();

    if (!isHeaderValid()) {
      throw new IllegalArgumentException("Incorrect fastVector");
    }

    // Length and count are read with readInt at 1 and 2; subclasses decide how that index maps to
    // bytes.
    length = readLength(1);
    count = readCount(2);

    readRanges();
  }

  protected int  readLength(int index){
    return readInt(index);
  }

  protected int readCount(int index) {
    return readInt(index);
  }


  protected void init() {
  }

  /**
   * Verifies that the file at the offset has proper header.
   *
   * @return true if it has a valid header.
   */
  protected boolean isHeaderValid() {
    // The four bytes at offset must be the ASCII letters F, A, S, T.
    char[] expected_header = {'F', 'A', 'S', 'T'};
    for (int i = 0; i < 4; i++) {
      if (getByte(offset + i) != expected_header[i]) {
        return false;
      }
    }
    return true;
  }

  private void expandBuffer() {
    char[] old = buffer;
    buffer = new char[old.length + 100];
    System.arraycopy(old, 0, buffer, 0, old.length);
  }


  /**
   * Decodes the label of record N into buffer. It records the position of the 0 terminator in
   * sentinelPos, because getMatches starts reading entries right after it.
   */
  private void fillLabelBuffer(int N) {
    Range char_group = ranges[N];
    final int offset = char_group.offset;
    final int length = char_group.length;
    preloadRecord(N);
    int i, j; // index for reading and writing
    for (i = 0, j = 0; i < length; i++, j++) {
      int b = (int) preloaded[i];
      if (b == 0) {
        sentinelPos = offset + i;
        break;
      }
      // A negative byte starts a multi-byte sequence, and its leading 1 bits give the length. For
      // example, 0xC3 0xA9: n=1 and the value bits are 0x03, so (3<<6)|0x29 = 0xE9.
      if (b < 0) {
        int lead = b & 0xFF;
        int mask = 0x80, valueMask = 0x7F, n = -1;
        while ((lead & mask) != 0) { //decide the total bytes
          n++;
          mask >>= 1;
          valueMask >>= 1;
        }
        b &= valueMask;
        for (int k = 0; k < n; k++) {
          i++;
          b = (b << 6) | (preloaded[i] & 0x3F);
        }
      }

      buffer[j] = (char) b;
      // The buffer grows before it fills, so the next write always has a free slot.
      if (((buffer.length - 1) == j))
        expandBuffer();
    }

    // j counts decoded chars, not bytes.
    buffer_str_len = j;
  }

  private static String[] split_into_words(String query) {
    // Splits on runs of non-word chars, except a run starting with 's at a word boundary. So
    // "john's car" gives "john's" and "car".
    return query.split("(?!'s\\b)\\W+");
  }

  /**
   * Lower bound: returns the first index whose label is not less than key, or count if every label
   * is smaller. Labels must be sorted in compareTo order.
   */
  private int bsearch_first(String key) {

    int i = 0;
    //The array is initially empty
    if (buffer == null) {
      buffer = new char[50];
    }
    int j = count;
    int mid;
    int c = -1;
    while (i < j) {
      mid = (i + j) / 2;
      c = compareTo(key, mid);
      if (c < 0) {
        i = mid + 1;
      } else {
        j = mid;
      }
    }
    return i;
  }


  /**
   * Find a key equal to the parameter and return it's position
   * If there isn't one such key return -1
   *
   * @param key
   * @return the position of the key in the vector or -1
   */
  public synchronized int binarySearch(String key) {
    int i = 0;
    //The array is initially empty
    if (buffer == null) {
      buffer = new char[50];
    }
    int j = count;
    int mid;
    int c = -1;
    while (i < j) {
      mid = (i + j) / 2;
      c = compareTo(key, mid);
      if (c < 0) {
        i = mid + 1;
      } else {
        j = mid;
      }
    }
    // The lower bound lands on the key only when the key is present.
    return (i >= 0 && i < count && compareTo(key, i) == 0) ? i : -1;
  }


  /**
   * Negative means label N sorts before key. Chars are compared by UTF-16 value, then by length,
   * so a prefix sorts before its extensions. This and startsWith overwrite the shared buffer and
   * sentinelPos, which is why the public searches are synchronized.
   */
  private int compareTo(String key, int N) {
    this.fillLabelBuffer(N);
    int len_str = buffer_str_len;
    int len_key = key.length();
    int minlen = Math.min(len_str, len_key);
    for (int pos = 0; pos < minlen; pos++) {
      char key_buff = buffer[pos];
      char key_char = key.charAt(pos);
      if (key_buff != key_char) {
        return key_buff - key_char;
      }
    }
    //All the first minlen characters of the smallest String are identical, decide by length.
    return len_str - len_key;
  }

  /**
   * Returns the indices found under every word's prefix matches (AND across words), ordered by
   * lowest tag, then by index. Gives an empty array when there are no words or no common match.
   */
  public synchronized int[] find_in_index(final String parameter) {
    if (buffer == null) {
      buffer = new char[50];
    }
    SparseIntArray results_score = new SparseIntArray();// each slot is indexed by the index and holds its lowest score.
    String[] words = split_into_words(parameter.toLowerCase());

    BitSet matches = null;
    for (String word : words) {
      // split can yield an empty first token when the query starts with a separator.
      if (word.trim().length() == 0) {
        continue;
      }
      // Labels sharing the prefix word are contiguous from the lower bound, because a prefix sorts
      // first.
      int i = bsearch_first(word);
      BitSet new_matches = new BitSet(tabSize);
      // startsWith loads record i and sentinelPos, which getMatches then reads, so the order
      // matters.
      while (startsWith(word, i)) {
        getMatches(i, new_matches, results_score);
        i++;
      }
      // The first word seeds the set, and each later word intersects with it.
      if (matches == null) {
        matches = new_matches;
      } else {
        matches.and(new_matches);
      }
    }

    return sort(matches, results_score);
  }

    private static int[] sort(final BitSet new_matches, final SparseIntArray results_score) {
      if (new_matches == null) {
        return new int[0];
      }

      List<Pair<Integer, Integer>> mapped = new ArrayList<Pair<Integer, Integer>>();
      int j = -1;
      while ((j = new_matches.nextSetBit(j + 1)) >= 0) {
        mapped.add(new Pair<Integer, Integer>(j, results_score.get(j)));
      }

      int len = mapped.size();
      if (mapped.isEmpty()) {
        return new int[0];
      }
      // Sorted by ascending score, with ties broken by index. Pairs (7,2), (3,2), (5,0) give 5, 3,
      // 7.
      Collections.sort(mapped, new Comparator<Pair<Integer, Integer>>() {

        @Override
        public int compare(Pair<Integer, Integer> c1, Pair<Integer, Integer> c2) {
          int d = c1.second - c2.second;
          if (d == 0)
            return c1.first - c2.first;
          else
            return d;
        }
      });
      int[] t = new int[len];
      for (int i = 0; i < len; i++) {
        t[i] = mapped.get(i).first;
      }
      return t;
    }

    private void getMatches(int i, BitSet matches, SparseIntArray results_score) {
        // Entries run from just after the label terminator to the record end. Each is a tag byte
        // plus a big-endian index: with intSize 2, bytes 05 01 2C give tag 5, index 300.
        int pos = sentinelPos + 1;
        final Range rec_range = ranges[i];
        final int end_pos = rec_range.offset + rec_range.length;
        // calculateIntSize must run first. While intSize is still 0, no branch matches and nothing
        // is found.
        if (intSize == 1) {
          for (; pos < end_pos; pos += 2) {
            byte end = getByte(pos);
            int val = getByte(pos + 1) & 0xFF;
            setScore(results_score, val, end);
            matches.set(val);
          }
        } else if (intSize == 2) {
          for (; pos < end_pos; pos += 3) {
            byte end = getByte(pos);
            int val = ((getByte(pos + 1) & 0xFF) << 8)
                    | (getByte(pos + 2) & 0xFF);
            setScore(results_score, val, end);
            matches.set(val);
          }
        } else if (intSize == 4) {
          for (; pos < end_pos; pos += 5) {
            byte end = getByte(pos);
            int val = ((getByte(pos + 1) & 0xFF) << 24)
                    | ((getByte(pos + 2) & 0xFF) << 16)
                    | ((getByte(pos + 3) & 0xFF) << 8)
                    | (getByte(pos + 4) & 0xFF);
            setScore(results_score, val, end);
            matches.set(val);
          }
        }

    }

	private static void setScore(SparseIntArray results_score, int val, int end) {
		// Keeps the lowest tag seen per index. 0xFF means no score yet, and any signed byte is
		// lower.
		int _end = results_score.get(val, 0xFF);
		if (_end > end) {
		  results_score.put(val, end);
		}

	}

  private boolean startsWith(String key, int N) {
    // Running past the last record ends the prefix scan.
    if (N >= count) {
      return false;
    }
    this.fillLabelBuffer(N);
    int key_len = key.length();
    if (key_len > buffer_str_len)
      return false;
    for (int i = 0; i < key_len; i++) {
      char ch_key = key.charAt(i);
      if (ch_key != buffer[i])
        return false;
    }
    return true;
  }

  /**
   * @param tabSize number of labels
   */
  public void calculateIntSize(int tabSize) {
    this.tabSize = tabSize;
    // One byte holds indices 0 to 255, which covers 256 labels; two bytes cover 65536.
    if (tabSize <= 256) {
        intSize = 1;
    } else if (tabSize <= 65536) {
        intSize = 2;
    } else {
        intSize = 4;
    }
  }

  protected abstract void preloadRecord(int index);

  protected abstract void readRanges();

  protected abstract int readInt(int offset);


  protected abstract byte getByte(int offset);

  public abstract String getString(int index);

  /**
   * Takes the index of an entry(ignoring the index entries in the array)
   *
   * @param index
   * @return
   */
  public abstract byte[] getEntry(int index);

  /**
   * @return The num of tokens in this structure,to be used as maximum index.
   */
  public int getCount() {
    return count;
  }

  /**
   * This is the length of the buffer.
   *
   * @return
   */
  public int getLength() {
    return length;
  }


  /**
   * Byte offset and length of one record in the data.
   */
  public static final class Range {
    public Range(int _offset, int _length) {
      offset = _offset;
      length = _length;
    }

    public int offset;
    public int length;
  }
}
