/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * An ImageView showing the bitmap at a URL, loaded through an ImageLoader, telling a listener how it went.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Request;

public class NetworkImageView extends ImageView {
	public interface NetworkImageListener {
		/** fromCache: the bitmap was obtained (from the image cache or the web cache behind the queue); false if loading failed. */
		void imageLoaded(NetworkImageView imageView, boolean fromCache);
	}

	private NetworkImageListener mListener;
	private Request<?> mRequest;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageListener(NetworkImageListener listener) {
		mListener = listener;
	}

	/** Clears the image and loads the one at url (none if null), dropping a load still under way. */
	public void setImageUrl(String url, ImageLoader loader) {
		if (mRequest != null) mRequest.cancel();
		mRequest = null;
		setImageBitmap(null);
		if (url == null) return;
		mRequest = loader.get(url, bitmap -> {
			mRequest = null;
			setImageBitmap(bitmap);
			if (mListener != null) mListener.imageLoaded(this, true);
		}, error -> {
			mRequest = null;
			if (mListener != null) mListener.imageLoaded(this, false);
		});
	}
}
