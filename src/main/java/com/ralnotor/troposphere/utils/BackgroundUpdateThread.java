/*
 * Runs one long-lived thread that periodically reads the configured version manifests, downloads
 * the changeset files that move each cached database to the manifest's current version, and
 * replays their records into the web cache inside a single transaction. scheduleUpdate creates and
 * starts the shared instance and refreshes its settings. run sleeps until the stored next-update
 * time, or until a notification wakes it, and then calls checkForUpdate. That method picks a
 * changeset chain with findUpdatePath and hands it to applyUpdate, which downloads every file in
 * parallel threads before applying them newest first. Progress, results and errors go out through
 * NotificationCenter with the shared extra map as payload, and the next check time is kept in a
 * preferences file.
 */
package com.ralnotor.troposphere.utils;

import android.content.SharedPreferences;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.BackgroundUpdateController;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.bson.BSONParser;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import org.jsonmap.JSONObject;

public class BackgroundUpdateThread extends Thread {

	private static final String TAG = "bg_thread";
	
	private static final String PREFERENCE_NAME = "update.preferences";
	
	/**
	 * versionUrls is a Config key naming the manifest list, not a URL itself; baseUrl resolves
	 * relative manifest and changeset URLs.
	 */
	private String versionUrls, baseUrl;
	/**
	 * Milliseconds, because it is added directly to System.currentTimeMillis() values.
	 */
	private int interval;
	private boolean foreground = true;
	/**
	 * Volatile because it is set from notification callbacks and read by the update loop, the
	 * download threads and the record parse loop.
	 */
	private volatile boolean cancelled;
	private BackgroundUpdateController controller;	
	
	private static BackgroundUpdateThread instance;
	/**
	 * Monitor the run loop waits on; the notification methods notify it to cut the wait short.
	 */
	private final Object sync = new Object();
	/**
	 * Sum of the changesets' declared "size" values; both download and processing percentages
	 * divide by it.
	 */
	private int mTotalUpdateLength;
	/**
	 * Last processing percentage posted, so each percent step is posted only once.
	 */
	private int mUpdateProgress;
	
	/**
	 * Shared payload for the download, process and error notifications; keys are added and removed
	 * as the update moves between phases.
	 */
	private final ConcurrentHashMap<String, Object> extra = 
	        new ConcurrentHashMap<String, Object>(2);
	
	/**
	 * Non-daemon, so a running update is not cut off just because the other threads have finished.
	 */
	private BackgroundUpdateThread() {
		super("bg_update");
		setDaemon(false);
		setPriority(Thread.MIN_PRIORITY + 1);
	}
	
	/**
	 * Only the first call creates and starts the thread; later calls keep the running instance and
	 * just replace its URLs, interval and controller, which the loop reads on its next pass.
	 */
	public static BackgroundUpdateThread scheduleUpdate(int interval, String versionUrls, 
				String baseUrl, BackgroundUpdateController controller) {
		if (instance == null) {
			instance = new BackgroundUpdateThread();
			instance.start();
		}
		NotificationCenter.bind(instance); // again after a new activity's NotificationCenter.clear()
		instance.versionUrls = versionUrls;
		instance.baseUrl = baseUrl;
		instance.interval = interval;
		instance.controller = controller;
		return instance;
	}
	
	@Override
	public void run() {
		// Lowers the Android scheduling priority further than the Java priority set in the
		// constructor.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		
		try {
			// The first check is held back 10 s after start; an interrupt here ends the thread.
			sleep(10000);
		} catch (InterruptedException e) {
			return;
		}
		
		while (!cancelled) {
			// The stored time defaults to 0, so a first run or an overdue check gives next <= 0
			// and skips the wait.
			long next = getNextUpdate() - System.currentTimeMillis();		
			if (next > 0) {
				try {
					synchronized (sync) {
						// Returns early when onUpdateBegin, onExit or onAppLaunch calls notify on
						// the same monitor.
						sync.wait(next);
					}
				} catch (InterruptedException e) {
					return;
				}
			}
			if (cancelled) 
				return;
			// While in the background no check runs, but the next time below is still pushed
			// forward by one interval.
			if (foreground) {
				NotificationCenter.postNotification("background_update.check");
				NotificationCenter.postNotification("content_update.check");
				cancelled = false;
				Environment.env.put("background_update_in_progress", true);
				// The value stored is checkForUpdate's result, which is true only when the "update
				// available" flag was persisted.
				Object[] values= {"update_available",checkForUpdate()};
				Environment.env.put("background_update_in_progress", false);
				NotificationCenter.postNotification("background_update.check_end", values);
			} 			
			// For example an interval of 3600000 schedules the next pass one hour after this one
			// ends.
			saveNextUpdate(System.currentTimeMillis() + interval);
		}
	}
	
	/**
	 * Walks every manifest entry and updates each database whose version differs. The flags gather
	 * the outcome across entries and msg keeps the last failure text. The result tells whether the
	 * persistent "update available" flag was set.
	 */
	private boolean checkForUpdate() {
		ArrayList<?> urls = Config.getArray(versionUrls);
		if (urls == null) {
			return false;
		}
		boolean handled = false;
		boolean blocked = false;
		boolean disconnected = false;
		boolean updateAvail = false;
		boolean newScheme = false;
		boolean check = false;
		String msg = null;
		int index = -1;
		for (Object entry : urls) {
			index++;
			String url = getUpdateUrl(entry);
			url = Utils.realUrl(url, baseUrl);
			if (url == null) {
				continue;
			}
			CacheResponse resp = WebCache.getInstance().get(url);
			// 200 means a fresh manifest, 304 means nothing changed, 450 is treated as a lost
			// connection and any other code as a server error.
			if (resp.getStatusCode() == 200) {
				JSONObject json = resp.getJSONResources();
				if (json == null) {
					// A manifest with no JSON body or no current_version is dropped from the cache
					// and the entry is skipped.
					WebCache.getInstance().delete(url);
					continue;
				}
				String dbName = (String)json.get("name");
				int currentVersion = WebCache.getInstance().getVersionOfDatabase(dbName);
				int newVersion = json.optInt("current_version", -1);
				if (newVersion == -1) {
					WebCache.getInstance().delete(url);
					continue;
				}
				if (currentVersion != newVersion) {
					JSONObject changesets = json.getJSONObject("changesets");
					// Changesets are keyed by source version; when no chain starts at the
					// installed version, the full chain from "0" is tried instead.
					ArrayList<String> changesetNames = findUpdatePath(currentVersion, newVersion, changesets);					
					if (changesetNames == null) {
						changesetNames = findUpdatePath(0, newVersion, changesets);
					}
					if (changesetNames != null) {
						// Entries given as JSON objects (URL plus criteria) mark the new scheme,
						// which controls the persisted flags below.
						newScheme |= entry instanceof JSONObject;
						if (checkCriteria(entry)) {
							if (!updateAvail) {
								NotificationCenter.postNotification("content_update.start");
							}
							try {
								extra.put("database_index", index);
								extra.put("databases_number", urls.size());
								// Computed before the download so that the DownloadHolder created
								// in applyUpdate posts the right total.
								mTotalUpdateLength = getTotalSize(changesetNames, changesets);								
								applyUpdate(changesetNames, changesets, url, newVersion, dbName);
								// Runs only after a successful apply, so a failed update leaves
								// its downloaded files in place.
								deleteChangesets();
								updateAvail = true;
								check |= entry instanceof JSONObject;
							} catch (OutOfMemoryError e) {
								TropoLogger.d(TAG, "Out of memory, update failed.");
								// Memory errors are caught separately so the loop can go on to the
								// remaining entries.
								System.gc();
								msg = "Out of memory";
							} catch (Throwable e) {
								TropoLogger.e(TAG, e, "Update failed");								
								msg = "Unknown error";
								if(!Utils.isInternetAvailable()){
									disconnected = true;
								}
							}
							handled = true;
						} else {
							if (Utils.isLoggingEnabled()) {
								TropoLogger.e(TAG, "blocking criteria %s", entry);
							}
							handled = true;
							blocked = true;
							msg = "Blocked by gating";
							// Gated entries show a rendered template in the menu instead of
							// updating.
							Object[] val= {"rich_text", controller.renderTemplate(
										Config.getString(controller.getAddress("blocked_update_template")), null)};
							NotificationCenter.postNotification("basement_menu.display_message",val);
						}
					}
				} 
			} else {
				if (resp.getStatusCode() != 304) {					
					if (resp.getStatusCode() == 450) {
						disconnected = true;
						msg = "Connection Error";
					} else {
						msg = "Server Error";
					}
				}
			}
		}
		// Stored in seconds; updateNextCheckTime multiplies it back to milliseconds.
		long ti = System.currentTimeMillis() / 1000;
		JSONObject json = Utils.createDictFromPath("background_update.last_check_date", ti);
		Environment.env.persist(json.toString());
		boolean show = false;
		// A null msg means no entry failed, so the success-only flags and notifications apply.
		if (msg == null) {
			if (Environment.env.search("persist.background_update.first_update_process_complete", 
					false) && newScheme) {
				json = new JSONObject("background_update", new JSONObject("update_available", 
						true));
				Environment.env.persist(json.toString());
				show = true;
			}
			// Marks the first update pass complete when there was nothing to handle or when an
			// object-scheme entry updated successfully.
			if (!handled || check) {
				json = new JSONObject("background_update", 
						new JSONObject("first_update_process_complete", true));
				Environment.env.persist(json.toString());	
			}
			if (updateAvail) {
				json = Utils.createDictFromPath("background_update.last_update_date", ti);
				Environment.env.persist(json.toString());
				NotificationCenter.postNotification("content_update.success");
				NotificationCenter.postNotification("background_update.success");
			}
		} else {
			NotificationCenter.postNotification("content_update.fail", 
					"reason", msg);
			// Error code 1 tells listeners the failure came with no connection, 0 any other
			// failure.
			postError(disconnected?1:0);
		}	    
	    if (blocked && controller != null) {
	    	NotificationCenter.postNotification("background_update.blocked");
            try {
            	controller.jumpToPostFailUrl();
            } catch (Exception e) {}
	    }
	    return show;
	}
	
	/**
	 * Changesets without a "size" add 0, so the total can be smaller than the real download.
	 */
	private int getTotalSize(ArrayList<String> names, JSONObject changesets) {
		int res = 0;
		for (String name : names) {
			res += changesets.getJSONObject(name).optInt("size", 0);			
		}
		return res;
	}
	
	/**
	 * Recomputes the next check from the persisted last check time and returns whether it is
	 * already due. For example, a last check at 1000 s and an interval of 60000 ms give 1060000
	 * ms.
	 */
	private boolean updateNextCheckTime() {
		long lastCheck = Environment.env.searchInt("persist.background_update.last_check_date", 0) * 1000l;
		long next = lastCheck + interval;		
		saveNextUpdate(next);
		return System.currentTimeMillis() > next;		
	}
	
	/**
	 * Follows each changeset's "version" link from the source key until it reaches the target. For
	 * example, from 3 to 5 with "3" leading to 4 and "4" leading to 5 gives ["3","4"]. A missing
	 * link returns null.
	 */
	private ArrayList<String> findUpdatePath(int from, int to, JSONObject changesets) {
		ArrayList<String> res = new ArrayList<String>();
		int next = from;
		do {
			String key = Integer.toString(next);
			JSONObject obj = changesets.optJSONObject(key);
			if (obj == null) {
				return null;
			}
			res.add(key);
			next = obj.getInt("version");
		} while (next != to);
		return res.isEmpty() ? null : res;
	}
	
	/**
	 * Manifest entries are either a plain URL string or an object with a "url" field; anything
	 * else yields null and is skipped by the caller.
	 */
	private static String getUpdateUrl(Object o) {
		if (o instanceof String) {
        	return (String)o;
        } else if (o instanceof JSONObject) {
        	return ((JSONObject)o).getString("url");
        }
		return null;
	}
	
	/**
	 * Plain string entries always pass; object entries pass only when the environment meets their
	 * "criteria" object.
	 */
	private static boolean checkCriteria(Object o) {
		if (o instanceof String) {
			return true;
		} 
		if (o instanceof JSONObject) {
			JSONObject json = ((JSONObject)o). 
					getJSONObject("criteria");
			return Environment.env.criteriaMet(json);
		}
		return false;
	}
	
	/**
	 * 256000-byte read buffer per download thread.
	 */
	private static final int BUFF_SIZE = 256*1000;	
	
	/**
	 * Removes every file directly inside the changesets directory.
	 */
	private static void deleteChangesets() {
		File path = new File(Utils.getChangesetsDir());
		if (path.exists()) {
			for (File f : path.listFiles()) { 
				f.delete();
			}
		}
	}
		
	/**
	 * Runs on a worker thread from downloadFiles. The file is written to a ".temp" name and
	 * renamed only after the stream ends, so a cancelled or failed download never replaces the
	 * target. The stored ETag is reused only when it was saved for this same URL.
	 */
	private void downloadFile(String url, String baseUrl, DownloadHolder holder) 
			throws IOException {
		
		String fileName = getFileName(url);		
			
		File bfile = new File(Utils.getChangesetsDir() + fileName);
		String useEtag = null;
		if (bfile.exists()) {
			SharedPreferences pref = controller.prefs();
			String sURL = pref.getString("url", null);
			if (sURL != null && sURL.equals(url)) {
				useEtag = pref.getString("etag", null);
			}
		}				
		
		HttpURLConnection c = WebCache.openConnection(new URL(
				Utils.realUrl(url, baseUrl)));
		c.setReadTimeout(5000);
		c.setUseCaches(false);
		c.addRequestProperty("Accept-Encoding", "gzip");
		if (useEtag != null) {
			c.addRequestProperty("if-none-match", useEtag);
			// A 304 means the file already on disk is current, so it is kept and nothing is read.
			if (c.getResponseCode() == 304) {
				c.disconnect();
				return;
			}
		}
		bfile.delete();
		
		(new File(Utils.getChangesetsDir())).mkdirs();
		
		InputStream stream = c.getInputStream();
		UpdateInputStream bstream = new UpdateInputStream(stream);
		
		String enc = c.getContentEncoding();
		// The holder counts bytes after gzip decoding, since it is fed from the outer stream.
		if (enc != null && enc.equals("gzip")) {
			stream = new GZIPInputStream(bstream);
		} else {
			stream = bstream;
		}
		
		File tmp = new File(Utils.getChangesetsDir() + fileName + ".temp");
		OutputStream os = new FileOutputStream(tmp);
		try {
			byte[] buf = new byte[BUFF_SIZE];
			while (!cancelled) {
				int read = stream.read(buf, 0, BUFF_SIZE);
				if (read < 0) {
					extra.remove("downloaded");
					tmp.renameTo(bfile);
					// Preferences hold a single URL and ETag pair, so only the last completed
					// download can be revalidated later.
					String eTag = c.getHeaderField("etag");								
					if (eTag != null) {
		                controller.prefs().edit()
		                        .putString("url", url)
		                        .putString("etag", eTag)
		                        .apply();
					}
					c.disconnect();
					return;
				}
				os.write(buf, 0, read);
				holder.dataDownloaded(read);
			}
		} finally {
			try {
				os.close();
				bstream.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Keeps the text after the last slash, for example "a/b/c.bson" gives "c.bson"; a slash only
	 * at index 0 leaves the string unchanged.
	 */
	private String getFileName(String url) {
		int idx = url.lastIndexOf('/');
		if (idx > 0) {
			url = url.substring(idx+1);
		} 
		return url;
	}
	
	private void postError(int disconnected) {
		// Processed set to -1 with size 1 is the progress payload that signals a failure.
		extra.put("size", 1);
		extra.put("processed", -1);
		NotificationCenter.postNotification("background_update.process", extra);
		NotificationCenter.postNotification("background_update.error", "code", disconnected);
	}
	
	/**
	 * One holder is shared by all download threads of an update; error keeps whichever IOException
	 * was stored last.
	 */
	private class DownloadHolder {
		IOException error;
        final private Object sync = new Object();
		int progress = 0;
		int downloaded;

		DownloadHolder() {
			extra.remove("processed");
			extra.put("size",mTotalUpdateLength);
			extra.put("downloaded", 0);
			NotificationCenter.postNotification("background_update.download", extra);
		}

		/**
		 * Synchronized because several download threads add to the same counter. A notification
		 * goes out only when the whole percentage changes, for example 250 of 1000 bytes gives 25.
		 */
		void dataDownloaded(final int loaded) {
			synchronized (sync) {
				downloaded += loaded;
				extra.put("downloaded", downloaded);
				if (mTotalUpdateLength > 0) {
					int newProgress = (int)(downloaded * 100f/mTotalUpdateLength);				
					if (newProgress != progress) {
						progress = newProgress; 
						NotificationCenter.postNotification("background_update.download", extra);
					}
				}
			}
		}
	}
	
	private void downloadFiles(final ArrayList<String> changesetNames, 
				final JSONObject changesets, final String baseUrl) 
						throws InterruptedException, IOException {
		int n = 0;
		// Each worker releases once in finally, so acquire(n) waits until every started download
		// has ended, whether it succeeded or failed.
		final Semaphore done = new Semaphore(0);
		final DownloadHolder holder = new DownloadHolder();
		for (String changesetName : changesetNames) {
			final String url = changesets.getJSONObject(changesetName).
					optString("url", null);
			// Changesets without a URL start no thread and are not counted in n.
			if (url == null) continue;
			new Thread() {
				public void run() {
					try {
						downloadFile(url, baseUrl, holder);
					} catch (IOException e) {
						holder.error = e;
					} finally {
						done.release();
					}
				}
			}.start();
			n++;								
		}
		done.acquire(n);
		// The first failure is rethrown only after all threads finish, so no worker still writes
		// files while the caller goes on.
		if (holder.error != null) throw holder.error;
		extra.put("downloaded", mTotalUpdateLength);
		NotificationCenter.postNotification("background_update.download", extra);
		extra.remove("downloaded");
	}
	
	private void applyUpdate(ArrayList<String> changesetNames, 
				JSONObject changesets, String baseUrl, int newVersion,
				String dbName) 
						throws IOException, InterruptedException {
		downloadFiles(changesetNames, changesets, baseUrl);
		
		// Processing runs from the last changeset back to the first, and the processed set and
		// byte total carry over between files.
		int last = changesetNames.size() - 1;
		int updated = 0;
		TreeSet<String> processed = new TreeSet<String>();
		notifyUpdateStarted(
		        new JSONObject("is_full_changeset", 
                    changesetNames.get(0).equals("0"),
                    "db_name", dbName));
		WebCache.getInstance().getHelper().startTransaction();
		try {
			// newest changeset first; older records for an already updated url are skipped
			for (int i = last; i >= 0; i--) {
				String changeUrl = changesets.getJSONObject(changesetNames.get(i)).
						optString("url", null);			
				changeUrl = Utils.realUrl(changeUrl, baseUrl);
				if (changeUrl == null) continue;
				updated = processUpdate(changeUrl, newVersion, dbName, processed, updated);
			}
			// Commits only when every handler accepts the end and the update was not cancelled;
			// otherwise the transaction is finished unsuccessfully.
			boolean success = notifyUpdateEnded(true) && !cancelled;
			WebCache.getInstance().getHelper().finishTransaction(success);
		} catch (Exception e) {
			e.printStackTrace();
			notifyUpdateEnded(false);
			WebCache.getInstance().getHelper().finishTransaction(false);
			throw e;
		}
	}
	
	/**
	 * Parses one downloaded changeset file and applies each record whose URL was not already
	 * applied from a newer file. It returns the running byte total that is used for progress.
	 */
	private int processUpdate(String url, int newVersion, String dbName, 
			TreeSet<String> processed, int totalUpdated) throws IOException {
		UpdateInputStream rawStream = null;
		try {
			File bFile = getUpdateFile(url);			
			rawStream = new UpdateInputStream(new FileInputStream(bFile));
			BSONParser parser = new BSONParser(rawStream);
			WebCache cache = WebCache.getInstance();
	        // Record URLs are resolved relative to the directory that holds the changeset file.
	        String parent = Utils.realUrl("..", url);
	        BSONParser.BSON item;
	        while (!cancelled && (item = parser.getBSON()) != null) {
				item.url = Utils.realUrl(item.url, parent);
				// add returns false for a URL that was already seen, so only the newest record of
				// each URL is written.
				if (processed.add(item.url)) {
					cache.updateWithBSON(item);
					notifyRecordUpdated(item);
	            } 
				// Progress counts raw file bytes from this file plus all earlier files.
				postUpdateProgress(rawStream.getBytesRead() + totalUpdated);      
			}
			if (!cancelled) {
				// The database version and file removal happen only when the file was read to the
				// end without cancellation.
				cache.setVersion(dbName, newVersion);
				bFile.delete();
				return totalUpdated + rawStream.getBytesRead();
			} else {
				return totalUpdated;
			}
		} finally {
			if (rawStream != null) {
				try {
					rawStream.close();
				} catch (Exception e) {}
			}
		}		
	}

	/**
	 * Uses the same name mapping as downloadFile, so it finds the file that the download wrote.
	 */
	private File getUpdateFile(String url) {
		url = getFileName(url);
		return new File(Utils.getChangesetsDir(), url);
	}
	
	private void postUpdateProgress(int bytesRead) {
		// A zero total would make the percentage divide by zero, so no progress is posted.
		if (mTotalUpdateLength == 0) return;
		int newProgress = (int)(bytesRead * 100f/mTotalUpdateLength);
		if (newProgress != mUpdateProgress) {
			mUpdateProgress = newProgress;
			extra.put("processed", bytesRead);
			NotificationCenter.postNotification("background_update.process", extra);
		}
	}
	
	/**
	 * Counts the bytes handed to the caller so processing progress can be measured against file
	 * sizes.
	 */
	private class UpdateInputStream extends BufferedInputStream {
		
		private int bytesRead = 0;
		
		UpdateInputStream(InputStream in) {
			super(in);
		}
		
		@Override
		public synchronized int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				bytesRead++;
			}
			return b;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			// Delegates to the three-argument read so the bytes are counted only once.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public synchronized int read(byte[] buffer, int offset, int count)
				throws IOException {
			int read = super.read(buffer, offset, count);
			if (read != -1) {
				bytesRead += read;
			}
			return read;
		}
		
		int getBytesRead() {
			return bytesRead;
		}
	}
	
	/* Update Handlers */
	
	private void notifyUpdateStarted(JSONObject args) {
		for (BackgroundUpdateHandler handler : getBackgroundUpdateHandlers()) {
			handler.start(args);			
		}
	}
	
	private void notifyRecordUpdated(BSONParser.BSON item) {
		for (BackgroundUpdateHandler handler : getBackgroundUpdateHandlers()) {
			handler.handleRecord(item);
		}
	}
	
	/**
	 * The & operator still calls every handler's end after one of them returns false.
	 */
	private boolean notifyUpdateEnded(boolean success) {
		boolean result = true;
		for (BackgroundUpdateHandler handler : getBackgroundUpdateHandlers()) {
			result &= handler.end(success);
		}
		return result;
	}
	
	/**
	 * The handler list comes from the controller's manager, so a controller must be set before any
	 * update is applied.
	 */
	private ArrayList<BackgroundUpdateHandler> getBackgroundUpdateHandlers() {
		return controller.manager.getBackgroundUpdateHandlers();
	}
	
	/**
	 * Wakes the thread so that an update check starts right away
	 */
	@NotificationMethod(messages="background_update.begin")
	public void onUpdateBegin() {
		synchronized (sync) {
			sync.notify();
		}
	}
	
	/**
	 * Thread dies
	 */
	@NotificationMethod(messages="app.exit")
	public void onExit() {
		// Stops the loop and any download or parse in progress, and the notify ends a pending
		// wait.
		foreground = false;
		cancelled = true;
		synchronized (sync) {
			sync.notify();
		}
		// Clearing the instance makes the next scheduleUpdate start a new thread.
		instance = null;
	}
	
	@NotificationMethod(messages={"app.launch", "app.launch_from_background"})
	public void onAppLaunch(NotificationCenter.AppMessage message) {
		// Recomputes the next check time; the thread is woken at once only when the app comes back
		// from the background and a check is due.
		foreground = true;
		ArrayList<?> urls = Config.getArray(versionUrls);
		if (urls == null) {
			return;
		}
		for (Object entry : urls) {
			String url = getUpdateUrl(entry);
		}
		if (updateNextCheckTime()) {
			if (message.name.equals("app.launch_from_background")) {
				synchronized (sync) {
					sync.notify();
				}
			}
		}				
	}
	
	/**
	 * Read back by getNextUpdate on each pass of the run loop; the default of 0 makes a check due
	 * at once.
	 */
	private void saveNextUpdate(long time) {
		controller.prefs(PREFERENCE_NAME).edit().
				putLong("next_update", time).apply();
	}
	
	private long getNextUpdate() {
		return controller.prefs(PREFERENCE_NAME).
				getLong("next_update", 0);
	}
	
	/**
	 * Sets the flag without notifying, so a thread that is waiting notices it only after its wait
	 * ends.
	 */
	public void cancelTask() {
		cancelled = true;
	}
	
	@NotificationMethod(messages={"app.exit_to_background"})
	public void onExitToBackground() {
		// The loop keeps running while in the background; it only skips checks until onAppLaunch
		// sets foreground again.
		foreground = false;
	}
}
