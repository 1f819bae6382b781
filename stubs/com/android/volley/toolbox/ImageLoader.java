/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * Loads bitmaps through the RequestQueue (so through its web cache), keeping them in an ImageCache.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ImageLoader {
	public interface ImageCache {
		Bitmap getBitmap(String url);

		void putBitmap(String url, Bitmap bitmap);
	}

	private final RequestQueue mQueue;
	private final ImageCache mCache;

	public ImageLoader(RequestQueue queue, ImageCache cache) {
		mQueue = queue;
		mCache = cache;
	}

	/**
	 * Hands a bitmap in the ImageCache to listener at once and returns null; otherwise queues and returns a request
	 * whose bitmap (or error) reaches the listeners on the main thread.
	 */
	public Request<Bitmap> get(final String url, final Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
		final Bitmap cached = mCache.getBitmap(url);
		if (cached != null) {
			listener.onResponse(cached);
			return null;
		}
		return mQueue.add(new Request<Bitmap>(Request.Method.GET, url, errorListener) {
			@Override
			protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
				final Bitmap bitmap = response.data == null ? null : BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
				if (bitmap == null) return Response.error(new VolleyError(response));
				return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response, response.statusCode == 304 ? getCacheEntry() : null));
			}

			@Override
			protected void deliverResponse(Bitmap bitmap) {
				mCache.putBitmap(url, bitmap);
				listener.onResponse(bitmap);
			}
		});
	}
}
