/*
 * Reads a bundled web cache held in three read-only files: a sorted URL index, a metadata file and
 * a data file. A URL's position in the index picks the record with the same position in the other
 * two. Each file is wrapped in a vector that reads a table of big-endian offsets and seeks into
 * the file for each record. The single instance is built lazily; if any file fails to open, all
 * three stay null and every lookup returns null.
 */
package com.ralnotor.troposphere.cache;

import android.content.res.AssetManager;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.models.AbstractFastVector;
import com.ralnotor.troposphere.utils.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TreeSet;

import org.jsonmap.JSONObject;

class BundleCache {
	/**
	 * Holder class: the instance is created on first use, and the JVM's class initialization makes
	 * that creation thread-safe.
	 */
	private static final class InstanceHolder {
		public static final BundleCache instance = new BundleCache();
	}

	private AssetFastVector index;
	private AssetFastVector meta;
	private AssetFastVector data;

	private BundleCache() {
		try {
			index = new AssetFastVector(new RandomAccessFile(CacheIO.getCacheFile("webcache_urls.bin"), "r"));
			meta = new AssetFastVector(new RandomAccessFile(CacheIO.getCacheFile("webcache_meta.bin"), "r"));
			data = new AssetFastVector(new RandomAccessFile(CacheIO.getCacheFile("webcache_data.bin"), "r"));
		} catch (Exception e) {
			// Any file failing to open clears all three, so checking only index later is enough.
			index = null;
			meta = null;
			data = null;
		}
	}
	
	private class AssetFastVector extends AbstractFastVector<RandomAccessFile>{
		AssetFastVector(RandomAccessFile file) {
			super(file, 0);
		}

		@Override
		public String getString(int index) {
			return new String(getEntry(index));
		}

		@Override
		public byte[] getEntry(int index) {
			// Reads the record's bytes in place; if reading fails, the returned array keeps its
			// full length with unread bytes left as zero.
			Range range = this.ranges[index]; 
			byte[] result = new byte[range.length];
			try{
				seek(range.offset);
				data.readFully(result, 0, range.length);
			} catch(IOException e) {
			}
			return result;
		}

		private byte[] intBuffer;
		
		@Override
		protected int readInt(int position) {
			int result = 0;
			if (intBuffer==null) {
				intBuffer = new byte[4];
			}
			// Position is an int index, so it is shifted left by two to get a byte offset, for
			// example position 3 gives 12.
			int pos = position << 2;
			try {
				seek(offset + pos);
				int n = 0;
				do {
					int r = data.read(intBuffer, n, 4 - n);
					if (r < 0) {
						break;
					}
					n += r;
				} while (n < 4);
			} catch(IOException e) {
			}
			// Builds a big-endian int, so bytes 00 00 01 02 give 258.
			for (int i = 0; i < 4; i++)
			{
				result <<= 8;
				result |= ((int) intBuffer[i]) & 0xFF;
			}
			return result;
		}

		@Override
		protected byte getByte(int index) {
			try {
				seek(index);
				return (byte) data.read();
			} catch(IOException e) {
				return 0;
			}
		}

		private void seek(int index) throws IOException {
		    data.seek(index);
		}

		@Override
		protected void preloadRecord(int index) {
			Range range = ranges[index];
			if(preloaded == null || preloaded.length < range.length)
				preloaded = new byte[range.length + 10];
			preloaded = new byte[range.length];
		    try{
				seek(range.offset);
				int n = 0;
				do {
					int r = data.read(preloaded, n, range.length - n);
					if (r < 0) {
						break;
					}
					n += r;
				} while (n < range.length);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void readRanges() {
			// For count records the table holds count + 1 offsets, because each record ends where
			// the next begins.
			int[] temp = new int[count + 1];
		    ranges = new Range[count];
			int sz = temp.length * 4; 
			byte []t = new byte[sz];
			try {
			seek(12);
			int n = 0;
			do {
				int r = data.read(t, n, sz - n);
				if (r < 0) {
					break;
				}
				n += r;
				} while (n < sz);
			} catch(IOException e) {
			}
			// offsets are stored as big-endian ints; each range spans up to the next offset
			int r = 0;
			for (int i = 0; i < temp.length; i++) {
			   int n = 0;
			   for (int last = r + 4; r < last; r++) {
				   n <<= 8;
				   n |= ((int) t[r]) & 0xFF;
			   }
			   temp[i] = n;
			}
			r = 0;
			// Record i spans from offset i to offset i + 1; offsets 0, 5, 9 give ranges (0, 5) and
			// (5, 4).
			while(r < count) {
				int o = temp[r];
				r++;
				int l = temp[r] - o;
				ranges[r - 1] = new Range(o, l);
			}
		}

	}

	public static BundleCache getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Looks up the version in db_versions of the bundled project_info.json; a missing name or any
	 * read or parse failure gives 0.
	 */
	static int getVersionOfDatabase(String dbName) {
		int version = 0;
		AssetManager am = BaseApp.getInstance().getResources().getAssets();
		try {
			byte[] data = Utils.readDataFromStream(am.open("database/project_info.json"));
			JSONObject info = new JSONObject(new String(data));
			version = info.getJSONObject("db_versions").optInt(dbName, 0);
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * Sorted names from the same db_versions object; on any failure the set is empty.
	 */
	static TreeSet<String> getDatabasesNames() {
		AssetManager am = BaseApp.getInstance().getResources().getAssets();
		TreeSet<String> dbsNames = new TreeSet<String>();
		try {
			byte[] data = Utils.readDataFromStream(am.open("database/project_info.json"));
			JSONObject info = new JSONObject(new String(data));
			dbsNames.addAll(info.getJSONObject("db_versions").keySet());
		} catch (Exception e) {
		}
		return dbsNames;
	}

	public synchronized WebCacheMetadata getMetadata(String url) {
		if (index == null)
			return null;
		WebCacheMetadata metadata = null;
        // Both bounds are checked, so any out-of-range index result returns null before the
        // metadata and data files are touched.
        int i = index.binarySearch(url);
        if(i < 0 || i >= index.getCount())
            return null;
        byte[] data_meta = meta.getEntry(i);
        try {
        	metadata = WebCacheMetadata.parseFrom(data_meta);
        	// Sets the url on the parsed metadata to the one looked up; if parsing throws
        	// IOException, null is returned.
        	metadata.url = url;
		} catch (IOException e) {
		}
        return metadata;
	}

	public synchronized byte[] getData(String url) {
		if (index == null)
			return null;
        int i = index.binarySearch(url);
        if(i < 0 || i >= index.getCount())
        	return null;
        // Uses the same index position, which relies on the three files being in the same record
        // order.
        return data.getEntry(i);
	}
}
