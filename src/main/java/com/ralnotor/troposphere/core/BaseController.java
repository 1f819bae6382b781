/*
 * Handles a navigation jump in the order the code requires. Before construction finishes, a
 * TroposphereController annotation supplies the accepted MIME types, the view-cache flag, the
 * preferences name and the modal flag. handleJump lets subclasses see every response and rejects
 * errors and unaccepted content types. It then stores the response's resources, URL, location,
 * state and metadata. It reuses a view from the jump state or the view cache, and otherwise
 * creates and shows a new view before calling handleResources. Shown views go to the layout
 * manager's modal area or main view depending on its current mode. Helpers queue drawable
 * downloads from config, inflate layouts with an inflater bound to this controller, read
 * preferences and post work to the main thread.
 */
package com.ralnotor.troposphere.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONObject;

public abstract class BaseController<T extends View> extends Controller<T> {

    /**
     * Passed as the last argument to setModal when showView runs in modal mode.
     */
    protected boolean mStartModalTransitionImmediately = true;

    /**
     * State of the last accepted response; handleJump looks in its "back_view" entry for a
     * ready-made view.
     */
    protected JSONObject mJumpState;

    protected JSONObject metadata;

    protected JSONObject jumpState;

    /**
     * Copied from the annotation's cacheEnabled and returned by isViewCacheEnabled, which
     * subclasses may override.
     */
    private boolean mShouldUseSSVC;
    /**
     * Preferences name from the annotation; an empty name makes prefs() fall back to the
     * activity's own private preferences.
     */
    private String mPreferences;
    protected String[] mSupportedMimetypes;

    /**
     * Content type of the last response accepted by shouldHandleResources.
     */
    protected String mimeType;

    /**
     * Bound to the main looper, so the post and postDelayed helpers run their work on the UI
     * thread.
     */
    protected Handler mHandler;

    public BaseController(NavigationManager baseManager)
    {
        super(baseManager);
        // Registration happens before the annotation check, so instances without the annotation
        // are bound too.
        NotificationCenter.bind(this);
        mHandler = new Handler(Looper.getMainLooper());
        final TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);
        // Without the annotation, the MIME types, cache flag, preferences name and modal flag keep
        // their defaults.
        if (annotation == null) {
            return;
        }
        // A non-empty single mimeType wins over the mimeTypes array; for example, mimeType
        // "text/html" gives the list {"text/html"}.
        if (annotation.mimeType().isEmpty()) {
            mSupportedMimetypes = annotation.mimeTypes();
        }
        else {
            mSupportedMimetypes = new String[]{annotation.mimeType()};
        }
        mShouldUseSSVC = annotation.cacheEnabled();
        mPreferences = annotation.preferences();
        mIsModal = annotation.isModal();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // onNewJump and the base handler run before the error check, so subclasses see failed
        // responses as well.
        onNewJump(response);
        super.handleJump(response);
        // Errors and unaccepted content types return false before any stored resources, URL or
        // view are replaced.
        if (response.isError) {
            return false;
        }
        if (!shouldHandleResources(response)) {
            onUnhandledJump(response);
            return false;
        }
        mResources = response.getJSONResources();
        baseUrl = response.getURL();
        baseLocation = response.getLocation();
        mJumpState = response.state;
        metadata = response.getMetadata();

        // A view stored under "back_view" takes priority over both the view cache and creation; it
        // is assigned but not shown here, leaving display to onUseCachedView.
        view = (T)mJumpState.get("back_view");
        if (view != null) {
            onUseCachedView();
            return true;
        }

        boolean isViewCacheEnabled = isViewCacheEnabled();
        // On a hit, useCachedViewForResponse has already shown the cached view. On a miss, it has
        // destroyed the old cached view and recorded the new URL and expiry.
        if (isViewCacheEnabled && useCachedViewForResponse(response)) {
            onUseCachedView();
            return true;
        }

        // view is null at this point, so checkView creates a fresh view and shows it if creation
        // produced one.
        checkView();

        // The new view becomes the cached one, so a later jump to the same URL before expiry can
        // reuse it.
        if (isViewCacheEnabled) {
            destroyView(cachedView);
            cachedView = view;
        }
        handleResources(response);
        return true;
    }

    protected void onUseCachedView() {

    }

    /**
     * Uses an exact, case-sensitive match. With {"text/html","application/json"},
     * "application/json" matches and is recorded in mimeType, while "text/html; charset=utf-8"
     * does not match.
     */
    protected boolean shouldHandleResources(CacheResponse response) {
        final String mimeType = response.getContentType();
        for (String s : mSupportedMimetypes) {
            if (s.equals(mimeType)) {
                this.mimeType = mimeType;
                return true;
            }
        }
        return false;
    }

    protected void onUnhandledJump(CacheResponse response) {

    }

    protected void onNewJump(CacheResponse response) {

    }

    /**
     * By default this forwards to the no-argument variant, so subclasses can override whichever
     * form they need.
     */
    protected void handleResources(CacheResponse response) {
        handleResources();
    }

    protected void handleResources() {

    }

    /**
     * Unlike the base version, placement is chosen by showView from the layout manager's current
     * mode rather than from the response's transition state.
     */
    @Override
    protected boolean useCachedViewForResponse(CacheResponse response) {

        String url = response.getURL();

        if (Utils.isLoggingEnabled()) {
            logf("cV: %s, urlsEqual: %b, expires: %s, current: %s",
                    cachedView == null ? "null" : "ok",
                    url.equals(lastUrl),
                    Utils.formatDateLong(cacheExpires),
                    Utils.formatDateLong(System.currentTimeMillis()));
        }

        // Reuse needs a cached view, the same URL as the last jump, and either an unexpired cache
        // or no internet. With cacheExpires 5000 and a current time of 4000 the view is reused; at
        // 6000 it is reused only when offline.
        if((cachedView != null) && (lastUrl != null) && (lastUrl.equals(url)) && ((cacheExpires > System.currentTimeMillis()) || (!Utils.isInternetAvailable())))
        {
            // use old view

            view = cachedView;
            showView();

            return true;
        } else {
            if (cachedView != null) {
                destroyCachedView(cachedView);
            }

            // On a miss, the URL and expiry are recorded so the next jump is compared against
            // them.
            lastUrl = url;
            cacheExpires = response.getExpirationDate();
            return false;
        }
    }

    @Override
    protected void destroyCachedView(final T v) {
        destroyView(v);
    }

    protected boolean isViewCacheEnabled() {
        return mShouldUseSSVC;
    }

    protected void showView() {

        if(manager.getLayoutManager().isModalMode()) {
            manager.getLayoutManager().setModal(view, this, false, mStartModalTransitionImmediately);
        } else {
            manager.getLayoutManager().setMainView(view);
        }
    }

    /**
     * The default createView does nothing, so a subclass must assign view there; otherwise nothing
     * is shown. Creation time is logged only in debug mode.
     */
    protected void checkView() {
        if (view == null) {
            long t1 = System.currentTimeMillis();
            createView();
            if (Utils.isDebugEnabled()) {
                TropoLogger.v("jump", "view created in %sms", System.currentTimeMillis() - t1);
            }
        }

        if (view != null) {
            showView();
        }
    }

    protected void createView() {
    }

    /**
     * Reads the config object at this controller's address for path and takes an alternative
     * resource URL from its key entry. It then queues a request under friendlyName with that
     * object as params. A missing config object or URL skips the request.
     */
    protected void createDrawableRequest(String path, String friendlyName, String key)
    {
        JSONObject theme = (JSONObject) Config.opt(getAddress(path));
        if(theme == null) {
            return;
        }
        String url = Utils.getAlternativeResourceUrl(theme.opt(key), null);
        if(url == null) {
            return;
        }
        addAsynchronousRequest(url, friendlyName, theme);
    }

    protected void createDrawableRequest(String path, String friendlyName)
    {
        createDrawableRequest(path, friendlyName, "image");
    }

    /**
     * Returns null for an unknown name or a non-Drawable value. In the second case the finished
     * request's URL is also deleted from the web cache.
     */
    public Drawable getDrawable(String name)
    {
        AsyncState state = getAsyncState(name);
        if(state == null) {
            return null;
        }
        Object image = state.value;
        if(image instanceof Drawable) {
            return (Drawable)image;
        } else {
            CacheResponse r = state.response;
            if(r != null) {
                WebCache.getInstance().delete(r.getURL());
            }
        }

        return null;
    }

    protected void destroyView(View v, boolean removeFromParent) {
        Utils.destroyView(v, removeFromParent);
    }

    public void destroyView(View v) {
        Utils.destroyView(v);
    }

    public ViewGroup getParentView() {
        if(manager.getLayoutManager().isModalMode()) {
            return manager.getLayoutManager().modalContent;
        } else {
            return manager.getLayoutManager().contentContainer;
        }
    }

    public final SharedPreferences prefs() {
        return prefs(mPreferences);
    }

    /**
     * An empty name means the activity's private preferences; any other name opens that named
     * private shared preferences file.
     */
    public final SharedPreferences prefs(String name) {
        if (name.length() == 0) {
            return getActivity().getPreferences(Context.MODE_PRIVATE);
        } else {
            return getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    /**
     * Inflates with the current content container as parent for layout params, without attaching;
     * the cast to T is unchecked.
     */
    public T inflate(int id) {
        return inflate(id, getParentView(), false);
    }

    public <E extends View> E inflate(int id, ViewGroup parent, boolean attachToParent) {
        return (E)getLayoutInflater().inflate(id, parent, attachToParent);
    }

    /**
     * Resolves url against the current baseUrl before queueing it.
     */
    @Override
    public void addRelativeAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException {
        addAsynchronousRequest(Utils.realUrl(url, baseUrl), friendlyName, null);
    }

    /**
     * Returning this controller's inflater means views inflated through this context get the
     * controller as their context, and so its resources.
     */
    @Override
    public Object getSystemService(String name)
    {
        if (name.equals(Context.LAYOUT_INFLATER_SERVICE))
        {
            return getLayoutInflater();
        }
        return super.getSystemService(name);
    }

    /**
     * Each call clones the base context's inflater into this context.
     */
    public LayoutInflater getLayoutInflater() {
        return ((LayoutInflater)super.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(this);
    }

    /**
     * The base context must be a TroposphereActivity, or the cast throws ClassCastException.
     */
    public TroposphereActivity getActivity() {
        return (TroposphereActivity)getBaseContext();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Both overloads do the same thing and differ only in argument order.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void postDelayed(long delayMillis, Runnable runnable) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void logf(String s, Object... args) {
        TropoLogger.d(TAG, s, args);
    }

    public void logf(String s) {
        TropoLogger.d(TAG, s);
    }

    /**
     * Returns current jump resources
     */
    public JSONObject getJumpResources() {
        return mResources;
    }

    public String getBaseLocation()
    {
        return baseLocation;
    }

    public void fadeInView() {
        manager.getLayoutManager().fadeInContent();
    }

    public View prepareFadeInView() {
        return manager.getLayoutManager().prepareFadeView();
    }

    public SharedPreferences getPreferences() {
        return prefs(mPreferences);
    }

    public T getView() {
        return view;
    }

    /**
     * Resolves a named resource from the current jump resources against baseLocation, so a jump
     * must have set mResources first.
     */
    public String resourceUrl(String name) {
        return mResources.getUrl(name, baseLocation);
    }

    public JSONObject getJumpState() {
        return mJumpState;
    }

    public JSONObject getMetadata() {
        return metadata;
    }
}
