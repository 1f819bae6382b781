package com.ralnotor.troposphere.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.ReusableStringBuilder;
import com.ralnotor.troposphere.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An interface to a SQLite database used for Meta Data storage.
 */
public class WebCacheSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Passes schema version 2 to SQLiteOpenHelper, so a file at an older version goes through
	 * onUpgrade. The helper also hands itself to DBThread.getInstance.
	 */
	WebCacheSQLiteHelper() {
		super(BaseApp.getInstance(), DATABASE_NAME, null, 2);
		DBThread.getInstance(this);
	}

	static final String SEARCH_URL = "http://troposphere/debug/webcache/metadata";

	private static final String DATABASE_NAME = "webcache_meta.db";

	/**
	 * url is the primary key, so there is one row per url. The column order matches indexes 0 to 5
	 * read by the WebCacheMetadata(Cursor) constructor when a query selects the columns in this
	 * order.
	 */
	static final String CREATE_TABLE_METADATA =
			"CREATE TABLE IF NOT EXISTS metadata (" +
					" url TEXT PRIMARY KEY," +
					" status_code INTEGER," +
					" date INTEGER," +
					" flags INTEGER NOT NULL DEFAULT 0," +
					" headers TEXT," +
					" freshness_lifetime INTEGER)";

	/**
	 * Holds one version number per name.
	 */
	static final String CREATE_TABLE_DB_VESIONS =
			"CREATE TABLE IF NOT EXISTS db_versions (name TEXT PRIMARY KEY,version INTEGER);";

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
// nothing yet
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creating required tables on create
		db.execSQL(CREATE_TABLE_METADATA);
		db.execSQL(CREATE_TABLE_DB_VESIONS);
	}

	public void init() {
		DBThread.make(OperationType.INIT);
	}

	/**
	 * deletes everything having to do with the key
	 *
	 * @param key The string representing the url key of the resource
	 */
	public void delete(String key) {
		DBThread.make(OperationType.DELETE, key);
	}

	private void addMetadata(WebCacheMetadata metadata) {
		DBThread.make(OperationType.INSERT, metadata);
	}

	/**
	 * get the metadata for a particular url.
	 *
	 * @param url the string representing the url
	 * @return the WebCacheMetadata object representing the metadata for that url.
	 */
	public WebCacheMetadata getMetadata(String url) {
		// The url is normalized by Utils.removeFragment, and the same value is used for the
		// database lookup and for the BundleCache fallback.
		url = Utils.removeFragment(url);
		DBParamHolder param = new DBParamHolder();
		param.param = url;
		DBThread.make(OperationType.GET, param);
		// The answer is read from param.value as soon as make returns. A null value means the
		// database gave nothing, and BundleCache is asked next.
		if (param.value != null) {
			return (WebCacheMetadata) param.value;
		}

		return BundleCache.getInstance().getMetadata(url);

	}

	public void save(String key, String cacheKey, int statusCode, Map<String,
			List<String>> headers, int length) {

		// key is stored as the row url. cacheKey, or key when cacheKey is null, becomes the
		// X-Location header. For a 304, the stored headers are merged in first.
		headers = mergeHeaders(key, cacheKey, statusCode, headers);

		WebCacheMetadata metadata = new WebCacheMetadata();
		metadata.statusCode = statusCode;
		// A 304 is stored as 200, so the entry holds the merged headers and still reads as a
		// normal response.
		if (metadata.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
			metadata.statusCode = HttpURLConnection.HTTP_OK;
		}
		metadata.url = key;
		// The body is marked as kept in a file when length exceeds WebCacheData.MAX_DB_SIZE.
		metadata.setDataInFile(length > WebCacheData.MAX_DB_SIZE);
		metadata.setStrictRevalidate(false);

		boolean noCacheFound = false;
		ReusableStringBuilder builder = ReusableStringBuilder.getBuilder();
		ReusableStringBuilder valueBuilder;
		String value;
		Set<String> keys = headers.keySet();
		String[] values;
		boolean firstValue;
		// Each header becomes one "Name: v1, v2" line. For example, Cache-Control with values
		// no-cache and max-age=60 gives "Cache-Control: no-cache, max-age=60", sets noCacheFound,
		// and so makes the freshness 0.
		for (String name : keys) {
			if (name == null) {
				continue;
			}

			if (builder.length() > 0) {
				builder.append('\n');
			}
			builder.append(name).append(": ");
			firstValue = true;
			valueBuilder = ReusableStringBuilder.getBuilder();
			for (String val : headers.get(name)) {
				value = val.trim();
				if (firstValue) {
					firstValue = false;
				} else {
					valueBuilder.append(", ");
				}
				valueBuilder.append(value);
				// The Date value is stored as unix seconds. If parsing fails, the current time is
				// used instead. With no Date header at all, date stays 0.
				if (name.equalsIgnoreCase("date")) {
					try {
						metadata.date = (int) (WebCache.DATE_FORMAT.parse(value).getTime() / 1000);
					} catch (ParseException ex) {
						metadata.date = (int) (System.currentTimeMillis() / 1000);
					}
				} else if (name.equalsIgnoreCase("cache-control")) {
					// Each comma-separated directive is checked on its own and compared without
					// regard to case.
					values = value.split(",");
					for (String value_ : values) {
						value_ = value_.trim();
						if (value_.equalsIgnoreCase("no-cache")) {
							noCacheFound = true;
							metadata.setStrictRevalidate(true);
						} else if (value_.equalsIgnoreCase("must-revalidate")) {
							metadata.setStrictRevalidate(true);
						}
					}
				} else if (name.toLowerCase().contains("pragma") && value.contains("no-cache")) {
					noCacheFound = true;
					metadata.setStrictRevalidate(true);
				}
			}
			builder.append(valueBuilder);
			valueBuilder.release();
		}
		metadata.headers = builder.toString();
		builder.release();
		// noCacheFound forces the lifetime to 0, which isStale always treats as stale.
		metadata.freshnessLifetime = noCacheFound ? 0 : getFreshness(headers, metadata.date);
		addMetadata(metadata);
	}

	public void save(String url, Map<String, String> headers, int length) {
		save(url, headers, HttpURLConnection.HTTP_OK, length);
	}

	public void save(String url, Map<String, String> headers, int statusCode, int length) {
		WebCacheMetadata metadata = new WebCacheMetadata();
		metadata.url = url;
		metadata.statusCode = statusCode;

		boolean noCacheFound = false;
		ReusableStringBuilder builder = ReusableStringBuilder.getBuilder();
		String value;
		String[] values;
		for (String name : headers.keySet()) {
			if (name == null) continue;

			// Headers with a null value are left out of the text and take no part in the checks
			// below.
			if (headers.get(name) == null) continue;

			if (builder.length() > 0) {
				builder.append('\n');
			}
			builder.append(name).append(": ");
			value = headers.get(name);
			builder.append(value);
			if (name.equalsIgnoreCase("date")) {
				try {
					metadata.date = (int) (WebCache.DATE_FORMAT.parse(value).getTime() / 1000);
				} catch (Exception ex) {
					metadata.date = (int) (System.currentTimeMillis() / 1000);
				}
			} else if (name.equalsIgnoreCase("cache-control")) {
				values = value.split(",");
				for (String value_ : values) {
					value_ = value_.trim();
					if (value_.equalsIgnoreCase("no-cache")) {
						noCacheFound = true;
						metadata.setStrictRevalidate(true);
					} else if (value_.equalsIgnoreCase("must-revalidate")) {
						metadata.setStrictRevalidate(true);
					}
				}
			} else if (name.toLowerCase().contains("pragma") && value.toLowerCase().contains("no-cache")) {
				noCacheFound = true;
				metadata.setStrictRevalidate(true);
			}
		}
		metadata.headers = builder.toString();
		// date is final once the loop ends, so getFreshness can subtract it from an Expires time.
		metadata.freshnessLifetime = noCacheFound ? 0 : getFreshness(metadata.date, headers);
		metadata.setDataInFile(length > WebCacheData.MAX_DB_SIZE);
		addMetadata(metadata);
		builder.release();
	}

	public void save(String url, String headersString, int statusCode, int length) {
		Map<String, String> headers = new HashMap<String, String>();
		if (headersString != null) {
			String[] lines = headersString.split("\n");
			String[] vals;
			for (String line : lines) {
				// Blank lines are skipped. Splitting at the first colon only keeps later colons in
				// the value, so "10:00:00" survives whole.
				if (line.trim().length() == 0) {
					continue;
				}
				vals = line.split(":", 2);
				headers.put(vals[0].trim(), vals[1].trim());
			}
		}
		save(url, headers, statusCode, length);
	}

	/**
	 * Walks the headers in map order and returns the first usable result. Expires gives the expiry
	 * in seconds minus date: with date 1000 and an expiry at 4600 seconds, the result is 3600.
	 * Cache-Control gives its max-age number. Only the first value of each list is read. A failed
	 * parse moves on to the next header, and 0 is returned when nothing parses.
	 */
	private static int getFreshness(Map<String, List<String>> headers, int date) {
		Iterator<String> iter = headers.keySet().iterator();
		String name;
		while (iter.hasNext()) {
			name = iter.next();
			if (name == null) {
				continue;
			}
			if (name.equalsIgnoreCase("expires")) {
				String value = headers.get(name).get(0);
				try {
					long expireTime = WebCache.DATE_FORMAT.parse(value).getTime();
					return (int) (expireTime / 1000 - date);
				} catch (ParseException ex) {
				}
			} else if (name.equalsIgnoreCase("cache-control")) {
				String value = headers.get(name).get(0).toLowerCase();
				int idx = value.indexOf("max-age=");
				// The check idx + 8 < length makes sure at least one character follows "max-age="
				// before the scan starts.
				if (idx >= 0 && idx + 8 < value.length()) {
					idx += 8;
					char ch;
					int last = value.length();
					int cur = idx;
					// Digits and '-' are accepted until the first other character. In "public,
					// max-age=300, must-revalidate" the scan stops at the comma, leaving "300".
					do {
						ch = value.charAt(cur);
						if (ch != '-' && (ch < '0' || ch > '9')) {
							break;
						}
					}
					while (++cur < last);
					// At least one character must have been accepted. Input such as "--" fails
					// Integer.parseInt and is ignored.
					if (cur > idx) {
						value = value.substring(idx, cur);
						try {
							return Integer.parseInt(value);
						} catch (NumberFormatException ex) {
						}
					}
				}
			}
		}
		return 0;
	}

	private static int getFreshness(int date, Map<String, String> headers) {
		Iterator<String> iter = headers.keySet().iterator();
		String name;
		while (iter.hasNext()) {
			name = iter.next();
			if (name == null) continue;
			if (name.equalsIgnoreCase("expires")) {
				String value = headers.get(name);
				try {
					long expireTime = WebCache.DATE_FORMAT.parse(value).getTime();
					return (int) (expireTime / 1000 - date);
				} catch (ParseException ex) {
				}
			} else if (name.equalsIgnoreCase("cache-control")) {
				// The whole single-valued header is searched, so max-age is found anywhere among
				// combined directives.
				String value = headers.get(name).toLowerCase();
				int idx = value.indexOf("max-age=");
				if (idx >= 0 && idx + 8 < value.length()) {
					idx += 8;
					char ch;
					int last = value.length();
					int cur = idx;
					do {
						ch = value.charAt(cur);
						if (ch != '-' && (ch < '0' || ch > '9')) {
							break;
						}
					}
					while (++cur < last);
					if (cur > idx) {
						value = value.substring(idx, cur);
						try {
							return Integer.parseInt(value);
						} catch (NumberFormatException ex) {
						}
					}
				}
			}
		}
		return 0;
	}

	/** Merges HTTP headers. If the server returned a status of HTTP NOT MODIFIED (304) then the former (present ) headers and the fresh
	 * ones are merged.
	 * @param location the location to write in headers
	 * @param headers the fresh headers
	 * @return map of  headers
	 */
	private Map<String, List<String>> mergeHeaders(String url, String location,
	                                               int responseCode, Map<String, List<String>> headers) {
		// Stored headers go in first and fresh ones are put after them, so a fresh header with the
		// same exact name replaces the stored one.
		Map<String, List<String>> mergedHeaders = new HashMap<String, List<String>>();

		// If the server returned a status code of 304 then we merge the current headers with
		// the headers found in the cache
		if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) { // 304
			WebCacheMetadata metadata = getMetadata(url);
			if (metadata != null && metadata.headers != null) {
				String metadataHeadersString = metadata.headers;
				BufferedReader reader = new BufferedReader(new StringReader(metadataHeadersString), 1000);
				// With matches() and lazy groups, group 1 is the text up to the first colon and
				// group 2 is the rest after any whitespace. Lines with no colon are dropped.
				Pattern entryPattern = Pattern.compile("(.+?):\\s*(.+?)");

				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// The cached Age header is not carried over.
						if (line.startsWith("Age")) continue;
						Matcher matcher = entryPattern.matcher(line);

						if (matcher.matches()) {
							ArrayList<String> value = new ArrayList<String>(1);
							value.add(matcher.group(2));
							mergedHeaders.put(matcher.group(1), value);
						}
					}
				} catch (IOException ex) {
					// nothing to do. What would be better? Throwing an exception or the code working with
					// not expected result?
				}
			}
		}

		for (String key : headers.keySet()) {
			if (key == null) {
				continue;
			}

			List<String> value = headers.get(key);

			mergedHeaders.put(key, value);
		}

		// X-Location is put last, so it replaces any header of that name from either source.
		if (location == null) {
			location = url;
		}
		// Write URL to HTTP header.
		List<String> value = new ArrayList<String>(1);
		value.add(location);
		mergedHeaders.put("X-Location", value);

		return mergedHeaders;
	}

	public CacheResponse search(String url) {
		DBParamHolder param = new DBParamHolder();
		param.param = url;
		DBThread.make(OperationType.SEARCH, param);
		// Returns whatever the SEARCH operation left in param.value, which is null if nothing was
		// set.
		return (CacheResponse) param.value;
	}

	int getDBVersion(String name) {
		DBParamHolder param = new DBParamHolder();
		// value starts at 0, so the Integer cast and unboxing still have a value when the
		// operation does not set one.
		param.value = 0;
		param.param = name;
		DBThread.make(OperationType.GET_VERSION, param);
		return (Integer) param.value;
	}

	public ArrayList<String> getDatabaseNames() {
		DBParamHolder param = new DBParamHolder();
		// The BundleCache names are passed as the parameter, and the list is copied from that same
		// TreeSet after the call. Names added by the operation are therefore included, sorted and
		// without duplicates.
		TreeSet<String> result = BundleCache.getDatabasesNames();
		param.param = result;
		DBThread.make(OperationType.GET_DB_NAMES, param);
		return new ArrayList<String>(result);
	}

	void setDBVersion(String dbName, int version) {
		// The name and the boxed version travel together as one Object array.
		DBThread.make(OperationType.UPDATE_VERSION, new Object[]{dbName, version});
	}

	public void startTransaction() {
		DBThread.make(OperationType.BEGIN_TRANSACTION);
	}

	/**
	 * Finishes the current transaction.
	 *
	 * @param isSuccessful set to <code>true</code> if everything is done with no fatal errors,
	 *                     or <code>false</code> otherwise.
	 */
	public void finishTransaction(boolean isSuccessful) {
		// Must follow startTransaction. The flag goes to the FINISH_TRANSACTION operation.
		DBThread.make(OperationType.FINISH_TRANSACTION, isSuccessful);
	}

	enum OperationType {
		INIT,
		INSERT,
		DELETE,
		BEGIN_TRANSACTION,
		FINISH_TRANSACTION,
		UPDATE_VERSION,
		GET,
		GET_VERSION,
		SEARCH,
		GET_DB_NAMES,
		PUT_DATA,
		GET_DATA,
		DELETE_DATA,
		SET_PRAGMA,
		DB_ACTION
	}

	/**
	 * param carries an operation's input, and value is where its result is read back after
	 * DBThread.make returns.
	 */
	public static final class DBParamHolder {
		public Exception e;
		public Object param;
		public Object value;
	}

}
