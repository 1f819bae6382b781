/*
 * Shows a brand logo in the navigation drawer header, loaded once from the image URL configured
 * under "background". The first onNewJump queues the download; requestStarted blocks further
 * requests while it is pending. On success the image is set and imageLoaded blocks all later
 * requests. On failure requestStarted is cleared, so the next jump retries.
 */
package com.ralnotor.troposphere.brandheaderview;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class BrandHeaderViewController extends BaseController<View>{
    protected boolean requestStarted;
    protected boolean imageLoaded;
    
    public BrandHeaderViewController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        // Reuses header 0 when present, so repeated createView calls never add a second header.
        NavigationView navigationView = manager.getLayoutManager().getNavigationView();
        if (navigationView.getHeaderCount() == 0) {
            view = navigationView.inflateHeaderView(R.layout.brand_header_view);
        }
        else {
            view = navigationView.getHeaderView(0);
        }
    }

    @Override
    protected void onNewJump(CacheResponse response) {
        if (!imageLoaded && !requestStarted) {
            JSONObject data = Config.getJSONObject(getAddress("background"));
            // With no background config or no resolvable URL, nothing is requested and the flags
            // stay unset, so every later jump checks again.
            if (data == null) {
                return;
            }
            String url = Utils.getAlternativeResourceUrl(data.get("url"));
            if (url == null) {
                return;
            }
            addAsynchronousRequest(url, "background");
            downloadAdditionalResources();
            // Set only after the request is queued, so the early returns above never block a later
            // attempt.
            requestStarted = true;
        }
    }

    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        Drawable image = getDrawable( "background");
        createView();
        ImageView imageView = view.findViewById(R.id.logo);
        imageView.setImageDrawable(image);

        // Calls the superclass directly because this class's own override does nothing.
        super.cancelDownloadingResources();
        imageLoaded = true;
    }

    @Override
    public synchronized void cancelDownloadingResources() {
    }

    @Override
    public void requestFailed(CacheResponse response) {
        requestStarted = false;
        super.cancelDownloadingResources();
    }
}
