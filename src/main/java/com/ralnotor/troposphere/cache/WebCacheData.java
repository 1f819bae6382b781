package com.ralnotor.troposphere.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The bodies of cached web resources, keyed by the hash of their URL. Bodies up to 512000 bytes are rows of
 * webcache_data.db, larger ones ("data in file", see WebCacheMetadata) are files. All database work runs on
 * the DBThread: the static put/get/delete queue it there, begin/finishTransaction are called from it.
 */
public class WebCacheData extends SQLiteOpenHelper {
	private static final String TAG = "webcache_data";
	/**
	 * The limit is inclusive: a body of exactly 512000 bytes is stored as a row.
	 */
	static final int MAX_DB_SIZE = 512000;
	/**
	 * Built when the class loads, so BaseApp.getInstance() must already be available.
	 */
	private static final WebCacheData instance = new WebCacheData();
	private final File fileDir = new File(BaseApp.getInstance().getFilesDir(), "webcache_data");

	private WebCacheData() {
		super(BaseApp.getInstance(), "webcache_data.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS data (hash TEXT PRIMARY KEY, data BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The digest of the URL, in the platform default charset, is both the row key and the file
	 * name.
	 */
	private static String hash(String url) {
		return Utils.md5(url.getBytes());
	}

	private File file(String hash) {
		return new File(fileDir, hash);
	}

	public static void put(String url, byte[] data) {
		final String hash = hash(url);
		// Null data also takes the database path and is never written to a file.
		if (data == null || data.length <= MAX_DB_SIZE) {
			DBThread.make(OperationType.PUT_DATA, new Object[] { instance, hash, data });
			return;
		}
		// File writes run on the caller's thread, not the DBThread; a failure is only logged.
		instance.fileDir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(instance.file(hash))) {
			out.write(data);
		} catch (IOException e) {
			TropoLogger.e(TAG, e, "Unable to write " + url);
		}
	}

	public static byte[] get(String url, boolean dataInFile) {
		final String hash = hash(url);
		if (!dataInFile) {
			final WebCacheSQLiteHelper.DBParamHolder holder = new WebCacheSQLiteHelper.DBParamHolder();
			holder.param = new Object[] { instance, hash };
			DBThread.make(OperationType.GET_DATA, holder);
			// Null when no row exists for the hash.
			return (byte[]) holder.value;
		}
		try (RandomAccessFile in = new RandomAccessFile(instance.file(hash), "r")) {
			// The whole file is read into memory; a missing or unreadable file gives null.
			final byte[] out = new byte[(int) in.length()];
			in.readFully(out);
			return out;
		} catch (IOException e) {
			return null;
		}
	}

	public static void delete(String url) {
		final String hash = hash(url);
		// Removes both the file and any row, so callers need not know where the body is kept.
		instance.file(hash).delete();
		DBThread.make(OperationType.DELETE_DATA, new Object[] { instance, hash });
	}

	/** Called on the DBThread when the metadata transaction begins. */
	static void beginTransaction() {
		// Must be paired with finishTransaction on the same thread.
		instance.getWritableDatabase().beginTransaction();
	}

	/** Called on the DBThread when the metadata transaction ends. */
	static void finishTransaction(boolean success) {
		final SQLiteDatabase db = instance.getWritableDatabase();
		// Without setTransactionSuccessful, endTransaction rolls back everything since
		// beginTransaction.
		if (success) db.setTransactionSuccessful();
		db.endTransaction();
	}

	void insert(String hash, byte[] data) {
		final ContentValues values = new ContentValues(2);
		values.put("hash", hash);
		values.put("data", data);
		// CONFLICT_REPLACE overwrites any existing row for the same hash.
		getWritableDatabase().insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void deleteItem(String hash) {
		getWritableDatabase().delete("data", "hash = ?", new String[] { hash });
	}

	Object select(String hash) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM data WHERE hash = ?", new String[] { hash })) {
			// hash is the primary key, so there is at most one row.
			return cursor.moveToNext() ? cursor.getBlob(0) : null;
		}
	}
}
