/*
 * Adapts a cache request's completion callbacks to a navigation action listener, passing the
 * response on unchanged whether the request finished or failed.
 */
package com.ralnotor.troposphere.logger;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;

class FeedbackRequestListener extends WebCache.AsyncRequestAdapter {

    private NavigationManager.ActionRequestListener mActionRequestListener;

    FeedbackRequestListener(NavigationManager.ActionRequestListener actionRequestListener) {
        mActionRequestListener = actionRequestListener;
    }

    @Override
    public void requestFinished(CacheResponse response) {
        Utils.notifyAsyncListener(mActionRequestListener, response);
    }

    /**
     * Failure is not told apart here. The failed response goes to the same notifier, so the action
     * listener has to read its contents.
     */
    @Override
    public void requestFailed(CacheResponse response) {
        Utils.notifyAsyncListener(mActionRequestListener, response);
    }
}
