/*
 * Runs every database operation on one worker thread, so SQLite access is serialised. Static make
 * methods queue a DBOperation and block on a zero-permit semaphore until run releases it in a
 * finally block, which makes each call synchronous. Callers then read results from the same
 * holder. getInstance must run first, to start the thread and give it the helper.
 * BEGIN_TRANSACTION and FINISH_TRANSACTION set inTransaction, which groups later operations;
 * insert, delete and setDBVersion open their own transaction only when none is open.
 */
package com.ralnotor.troposphere.cache;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;
import com.ralnotor.troposphere.utils.ReusableStringBuilder;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.jsonmap.JSONArray;

public class DBThread extends Thread {

	private static final String TAG = "db_thread";	
	private WebCacheSQLiteHelper helper;
	private SQLiteDatabase db;
	/**
	 * Lazily created singleton; each getInstance call replaces its helper.
	 */
	private static DBThread thread;
	private boolean inTransaction;
	/**
	 * Compiled once and reused for inserts within an open transaction; closed after any operation
	 * that ends outside one.
	 */
	private SQLiteStatement insertStatement;
	
	private static final BlockingQueue<DBOperation> sharedQueue = new LinkedBlockingQueue<DBOperation>();

	private DBThread() {
		super();
	}
	
	public static DBThread getInstance (WebCacheSQLiteHelper helper) {
		if (thread == null) {
			thread = new DBThread();			
			thread.start();
		}
		
		thread.helper = helper;
		return thread;
	}

	public static void make (OperationType type) {
		make(type, null);
	}
	
	public static void make (OperationType type, Object param) {
		DBParamHolder holder = new DBParamHolder();
		holder.param = param;
		make(type, holder);
	}
	
	public static void makeAction (DBAction action) {
		make(OperationType.DB_ACTION, action);
	}
	
	public static void makeAction (DBParamHolder holder) {
		make(OperationType.DB_ACTION, holder);
	}
	
	public static void make(OperationType type, DBParamHolder holder) {
		// No permits, so acquire waits until the worker releases after processing. If the caller
		// is interrupted, it returns without waiting and the holder may not hold a result yet.
		Semaphore semaphore = new Semaphore(0);
		try {
			sharedQueue.put(new DBOperation(type, semaphore, holder));
			semaphore.acquire();	// wait for us to process
		} catch (InterruptedException e) {
		}
	}

	public void run() {
		while (true) {
			try {
				DBOperation operation = sharedQueue.take();
				
				if (db == null) {
					// Opened on first use and reopened after init, which clears the field.
					db = helper.getWritableDatabase();
				}
				
				try {
					switch(operation.type) {
					case SET_PRAGMA:
						setPragma();
						break;
					case BEGIN_TRANSACTION:
						beginTransaction();
						break;
					case DELETE:
						delete((String) operation.holder.param);
						break;
					case FINISH_TRANSACTION:
						finishTransaction((Boolean) operation.holder.param);
						break;
					case INIT:
						init();
						break;
					case INSERT:
						insert((WebCacheMetadata) operation.holder.param);
						break;
					case UPDATE_VERSION:
						setDBVersion((Object[]) operation.holder.param);
						break;
					case GET:
						getMetadata(operation.holder);
						break;
					case GET_VERSION:
						getDBVersion(operation.holder);
						break;
					case SEARCH:
						search(operation.holder);
						break;
					case GET_DB_NAMES:
						getDBNames(operation.holder);
						break;
					case PUT_DATA: {
							// The parameter is an array of the WebCacheData store, the item hash
							// and the raw bytes.
							Object params [] = (Object[]) operation.holder.param;
							WebCacheData data = (WebCacheData) params[0];
							String hash = (String) params[1];
							byte rawData [] = (byte[]) params[2];
							if (rawData != null) {
								data.insert(hash, rawData);					
								break;
							}
						}
						// null data falls through and deletes the item
					case DELETE_DATA: {
							Object params [] = (Object[]) operation.holder.param;
							WebCacheData data = (WebCacheData) params[0];
							String hash = (String) params[1];
							data.deleteItem(hash); 
						}
						break;
					case GET_DATA: {
							Object params [] = (Object[]) operation.holder.param;
							WebCacheData data = (WebCacheData) params[0];
							String hash = (String) params[1];
							operation.holder.value = data.select(hash);
						}
						break;
					case DB_ACTION:
						((DBAction) operation.holder.param).run(operation.holder);
						break;
					}
					
					// not in transaction and we have insert statement can release
					if (!inTransaction && insertStatement != null) {
						insertStatement.close();
						insertStatement = null;
					}
				} catch (RuntimeException e) {
					TropoLogger.e(TAG, e, "Unable to run " + operation.type);
				} finally {
					operation.semaphore.release();
				}
			} catch (InterruptedException e) {
				// Interrupting the worker ends the loop; waiting callers are left blocked unless
				// their own thread is interrupted.
				return;	// terminate
			}
		}
	}
	
	private void getDBNames(DBParamHolder holder){
		Cursor cursor = null;
		// The caller supplies the set, which is filled in place; failures go to holder.e rather
		// than the log.
		TreeSet<String> dbnames = (TreeSet<String>) holder.param;
		holder.value = dbnames;
		
		try {
			cursor = db.rawQuery("SELECT name FROM db_versions;", null);
			
			while (cursor.moveToNext()) {
				dbnames.add(cursor.getString(0));
			}
		} catch (Exception e) {
			holder.e = e;
		} finally {
			try { if (null != cursor) cursor.close(); } catch (Exception e) {}
		}
	}
	
	public void init() {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			// Column order here is the order bindAndInsertMessage binds: url, status code, date,
			// flags, headers, freshness lifetime.
			db.execSQL("CREATE TABLE IF NOT EXISTS metadata ( "
					+ "url TEXT PRIMARY KEY, "
					+ "status_code INTEGER, "
					+ "date INTEGER, "
					+ "flags INTEGER NOT NULL DEFAULT 0, "
					+ "headers TEXT, "
					+ "freshness_lifetime INTEGER)");

			db.execSQL("CREATE TABLE IF NOT EXISTS db_versions (name TEXT PRIMARY KEY,version INTEGER);");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			TropoLogger.e(TAG, e,
					"Unable to initialize database thread.");
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {
			}
			this.db = null;
		}
	}
	
	private void getDBVersion(DBParamHolder holder) {
		Cursor cursor = null;
		String name = (String) holder.param;
		
		try {
			String sql = "SELECT * FROM db_versions WHERE name=?";
			String[] args = new String[]{name};
			cursor = db.rawQuery(sql, args); 
			int dbversion = 0;
			if (cursor.moveToNext()) {
				dbversion = cursor.getInt(1);	// 0 - name, 1 - int
				// With no row, holder.value keeps whatever the caller put there.
				holder.value = dbversion;
			}
		} catch (Exception e) {
			TropoLogger.e(TAG, e,
					"Unable to get db version.");
		} finally {
			try { if (null != cursor) cursor.close(); } catch (Exception e) {}
		}
	}
		
	private void search(DBParamHolder holder) {
		Cursor cursor = null;
		String param = (String) holder.param;
			
		// skip the fixed-length request path, keeping the query part
		String query_s = param.substring(WebCacheSQLiteHelper.SEARCH_URL.length());		
		if(query_s.startsWith("?"))
			query_s = query_s.substring(1);		
		// For example "url=foo&limit=10" becomes "WHERE url like '%foo%' LIMIT 10". An empty query
		// splits to one empty pair, which fails the check below and gives 400.
		String[] kvpairs = query_s.split("&");
		
		int code = 200;
		int limit = 0;		
		ReusableStringBuilder where = ReusableStringBuilder.getBuilder();
		for (String kvpair : kvpairs) {
			String[] kv = kvpair.split("=");
			if (kv.length != 2) {
				code = 400;
				break;
			}
			
			String key = kv[0];
			String value = kv[1];
			
			try {
				if(key.equals("url")) {
					where.append(key);
					// sqlEscapeString wraps the value in quotes and doubles inner single quotes;
					// the outer quotes are then stripped so the text sits inside the like pattern.
					String val = DatabaseUtils.sqlEscapeString(value);
					where.append(" like '%").append(val.substring(1, val.length() - 1)).append("%'");
				} else if(key.toLowerCase().equals("limit")) {
					limit = Integer.parseInt(value);
				} else {					
					code = 400;
					break;
				}
			} catch (Exception e) {
				TropoLogger.e(TAG, e,
						"Unable to search data in localstorage.");
				code = 400;
				break;
			}			
		}				
		
		byte[] data = null;
		
		if(code == 200) {		
			String sql = "SELECT * FROM metadata";
			if(where.length() > 0) {
				sql += " WHERE " + where;
			}
			// A limit of zero or less adds no LIMIT clause.
			if(limit > 0) {
				sql += " LIMIT " + limit;
			}
			
			try {			
				cursor = db.rawQuery(sql, null);
				JSONArray arr = new JSONArray();
				while (cursor.moveToNext()) {
					WebCacheMetadata metadata = new WebCacheMetadata(cursor);
					arr.put(metadata.toJSON());
				}
				// The body is a JSON array of metadata objects, pretty-printed with four-space
				// indent.
				data = arr.toString(4).getBytes();				
			} catch (Exception e) {
				TropoLogger.e(TAG, e,
						"Unable to search data in localstorage.");
				code = 500;
			} finally {
				if (null != cursor) {
					cursor.close();
				}			
			}
		}
		
		if(code == 200) {
			holder.value = new CacheResponse(param, data, code);
		} else {
			// Error responses carry an empty body, and isError is true for both 400 and 500.
			CacheResponse resp = new CacheResponse(param, new byte[0], code);
			resp.setStatusCode(code);
			holder.value = resp;
			where.release();	
		}					
	}	

	private void getMetadata(DBParamHolder holder) {
		Cursor cursor = null;
		String url = (String) holder.param;

		try {
			cursor = db.rawQuery("SELECT * FROM metadata WHERE url = ?", new String[] { url });
			if (cursor.moveToNext()) {
				// With no matching row, holder.value keeps whatever the caller put there.
				holder.value = new WebCacheMetadata(cursor);
			}
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Unable to get metadata");
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	private void insert(WebCacheMetadata metadata) {

		boolean commit = !inTransaction;
		try {
			if (commit) {
				db.beginTransaction();
			}

			bindAndInsertMessage(metadata);

			if (commit) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Unable to insert metadata.");
		} finally {
			if (commit) {
				db.endTransaction();
			}
		}
	}
	
	private void bindAndInsertMessage(WebCacheMetadata metadata) {
		// Deleting first makes the insert a replacement of any existing row for the url.
		db.delete("metadata", " url = ?", new String [] { metadata.url});

		if (insertStatement == null) {
			insertStatement = db.compileStatement("INSERT INTO metadata values (?,?,?,?,?,?)");
		}

		insertStatement.bindString(1, metadata.url);
		insertStatement.bindLong(2, metadata.statusCode);
		insertStatement.bindLong(3, metadata.date);
		insertStatement.bindLong(4, metadata.flags);
		
		if (metadata.headers != null) {			
			insertStatement.bindString(5, metadata.headers);
		} else {
			insertStatement.bindNull(5);
		}
		
		insertStatement.bindLong(6, metadata.freshnessLifetime);
		insertStatement.executeInsert();
	}
	
	private void delete(String url) {
		boolean commit = !inTransaction;
		try {
			if (commit) {
				db.beginTransaction();
			}

			db.delete("metadata", " url = ?", new String [] { url});
			
			if (commit) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Bad delete");
		} finally {
			if (commit) {
				db.endTransaction();
			}
		}
		
	}

	private void setDBVersion(Object[] params) {
		String name = (String) params[0];
		int version = (Integer) params[1];		
		boolean commit = false;
		try {
			commit = !inTransaction;
			// Compiled on every call; the name primary key makes it replace an existing row for
			// the same name.
			SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO db_versions VALUES (?, ?)");
			st.bindString(1, name);
			st.bindLong(2, version);
			
			if (commit) {
				db.beginTransaction();
			}
			st.execute();
			if (commit) {
				db.setTransactionSuccessful();
			}			
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Unable to set database version.");
		} finally {
			if (commit) {
				db.endTransaction();				
			}
		}
	}
	
	private void beginTransaction() {		
		// The WebCacheData transaction starts before the SQLite one and finishes after it, with
		// the same success flag.
		WebCacheData.beginTransaction();		
		db.beginTransaction();
		inTransaction = true;
	}
		
	private void finishTransaction (boolean success) {		
		if (success) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		inTransaction = false;		
		WebCacheData.finishTransaction(success);
	}
	
	private void setPragma() {
		
	}
}
