/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * Runs requests on worker threads and delivers their results on the main Looper. A GET is answered from the
 * Cache while its entry is fresh, otherwise from the network (conditionally when there is an entry); what the
 * request's parsing returns for the cache is stored. When the network fails, a cached entry that need not be
 * strictly revalidated is served instead. A URL whose scheme has a ProtocolHandler goes to that handler.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ProtocolHandler;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestQueue {
	private static final int THREADS = 4;
	private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

	private final Cache mCache;
	private final BasicNetwork mNetwork;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Set<Request<?>> mCurrent = new HashSet<>();
	private ExecutorService mExecutor;

	public RequestQueue(Cache cache, BasicNetwork network) {
		mCache = cache;
		mNetwork = network;
	}

	/** Starts the worker threads, stopping any earlier ones first. */
	public synchronized void start() {
		if (mExecutor != null) mExecutor.shutdownNow();
		mExecutor = Executors.newFixedThreadPool(THREADS, runnable -> {
			final Thread thread = new Thread(runnable, "volley-worker");
			thread.setDaemon(true);
			return thread;
		});
	}

	public <T> Request<T> add(final Request<T> request) {
		final ProtocolHandler handler = Volley.getProtocolHandler(request.getUrl());
		if (handler != null) {
			mMainHandler.post(() -> {
				if (!request.isCanceled()) handler.handleProtocolUrl(request);
			});
			return request;
		}
		synchronized (mCurrent) {
			mCurrent.add(request);
		}
		synchronized (this) {
			mExecutor.execute(() -> process(request));
		}
		return request;
	}

	/** Cancels the requests in the queue with this tag; false if there was none. */
	public boolean cancelAll(Object tag) {
		final List<Request<?>> canceled = new ArrayList<>();
		synchronized (mCurrent) {
			for (Request<?> request : mCurrent) if (tag.equals(request.getTag())) canceled.add(request);
		}
		for (Request<?> request : canceled) request.cancel();
		return !canceled.isEmpty();
	}

	/** Whether a request for this URL has not been delivered yet. */
	public boolean hasUnfinishedRequests(String url) {
		synchronized (mCurrent) {
			for (Request<?> request : mCurrent) if (request.getUrl().equals(url)) return true;
		}
		return false;
	}

	private <T> void process(Request<T> request) {
		try {
			if (request.isCanceled()) {
				deliver(request, null, null);
				return;
			}
			final boolean get = request.getMethod() == Request.Method.GET;
			Cache.Entry entry = get ? mCache.get(request.getUrl()) : null;
			if (entry != null && entry.data == null) entry = null;
			request.setCacheEntry(entry);
			NetworkResponse response;
			boolean fromNetwork = entry == null || !isFresh(entry, request);
			if (!fromNetwork) {
				response = new NetworkResponse(200, entry.data, entry.responseHeaders, true);
			} else {
				try {
					response = mNetwork.performRequest(request);
				} catch (VolleyError x) {
					final boolean serverFailed = x.networkResponse == null || x.networkResponse.statusCode >= 500;
					if (entry == null || entry.strictRevalidate || !serverFailed) throw x;
					response = new NetworkResponse(200, entry.data, entry.responseHeaders, false);
					fromNetwork = false;
				}
			}
			final Response<T> parsed = request.parseNetworkResponse(response);
			if (!parsed.isSuccess()) throw parsed.error;
			if (get && fromNetwork && parsed.cacheEntry != null) {
				mCache.put(request.getUrl(), parsed.cacheEntry, response.statusCode == 304 ? 200 : response.statusCode);
			}
			deliver(request, parsed.result, null);
		} catch (VolleyError x) {
			deliver(request, null, x);
		} catch (RuntimeException x) {
			deliver(request, null, new VolleyError(x));
		}
	}

	/** Fresh while younger than its ttl and than a max-age the request asks for. */
	private static boolean isFresh(Cache.Entry entry, Request<?> request) {
		final long age = System.currentTimeMillis() / 1000 - entry.serverDate;
		final String cacheControl = request.getRequestHeader("Cache-Control");
		final Matcher maxAge = MAX_AGE.matcher(cacheControl == null ? "" : cacheControl);
		if (maxAge.find() && age > Long.parseLong(maxAge.group(1))) return false;
		return entry.ttl > 0 && age < entry.ttl;
	}

	private <T> void deliver(final Request<T> request, final T result, final VolleyError error) {
		mMainHandler.post(() -> {
			try {
				if (request.isCanceled()) return;
				if (error == null) request.deliverResponse(result);
				else request.deliverError(error);
			} finally {
				synchronized (mCurrent) {
					mCurrent.remove(request);
				}
			}
		});
	}
}
