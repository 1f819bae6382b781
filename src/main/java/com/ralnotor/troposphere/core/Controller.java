/*
 * Base for controllers that wrap their navigation manager's context, tracking the current view,
 * one cached view keyed by URL and expiry, and a set of asynchronous sub-resource downloads.
 * addAsynchronousRequest maps each friendly name to an AsyncState and groups names by URL.
 * downloadAdditionalResources then issues one TAG-tagged cache request per distinct URL.
 * requestFinished fills every state for that URL and calls resourcesDownloaded once the finished
 * count reaches the total. A failed sub-request cancels the tagged requests, drops the async state
 * and reports through the manager's error handler. The class also renders Mustache templates with
 * config, environment and helper lambdas, builds error pages from status codes, and pins the font
 * scale to 1.0.
 */
package com.ralnotor.troposphere.core;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.ConfigUtils;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.jsonmap.JSONObject;

public abstract class Controller<T extends View> extends ContextWrapper implements CancellableAsyncRequester, ActionHandler, WebCache.AsyncRequestListener {
    /**
     * Static, so it is shared by every controller; getErrorString returns an empty string while it
     * is null.
     */
    protected static String errorTemplate;

    protected T view;

    /**
     * The only cached view. It is reused when the next response has the URL in lastUrl and either
     * cacheExpires lies ahead or there is no internet.
     */
    protected T cachedView;

    /**
     * Millisecond timestamp compared directly with System.currentTimeMillis().
     */
    protected long cacheExpires;
    /**
     * invalidateViewCaches sets this to null, so the next URL comparison fails and the view is
     * rebuilt.
     */
    protected String lastUrl;

    /**
     * Nav Manager in which this controller lives
     */
    public NavigationManager manager;

    /**
     * All Async Requests
     */
    protected HashMap<String, AsyncState> asyncStates;

    /**
     * Map of friendly names of async requests by URL
     */
    protected HashMap<String, ArrayList<String>> urlToFriendlyNames;

    /**
     * Current controller Base URL
     */
    protected String baseUrl;

    /**
     * Base resource location name
     */
    protected String baseLocation;

    /**
     * Async resource requests queue
     */
    protected ArrayList<CacheRequest> resourcesQueue;

    /**
     * How many resources were downloaded at the moment
     */
    protected int finishedTasksCount;

    /**
     * How many resources should be downloaded
     */
    protected int totalTasksCount;

    /**
     * Jump handler tag
     */
    protected final String TAG;

    /**
     * Template lambda that formats a number with at most six fraction digits.
     * Non-numeric text is written unchanged.
     */
    private Mustache.Lambda roundf = new Mustache.Lambda() {
        // Locale.US gives a dot separator and comma grouping. For example, "1234" renders as
        // "1,234", and "0.1234567" rounds to "0.123457".
        private NumberFormat format = NumberFormat.getInstance(Locale.US);

        @Override
        public void execute(Template.Fragment frag, Writer out) throws IOException {
            final String s = frag.execute();
            try {
                final float f = Float.parseFloat(s);
                format.setMaximumFractionDigits(6);
                out.write(format.format(f));
            } catch(NumberFormatException nfe) {
                out.write(s);
            }
        }
    };

    /**
     * Writes the rendered section through Utils.encode.
     */
    private Mustache.Lambda urlEncode = (frag, out) -> out.write(Utils.encode(frag.execute()));

    private Mustache.Lambda formatDate = new Mustache.Lambda() {
        // The pattern is month/day/year, formatted in the default time zone.
        private SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

        @Override
        public void execute(Template.Fragment frag, Writer out) throws IOException {
            final String s = frag.execute();
            try {
                // The text is read as seconds and scaled to milliseconds, so "86400" becomes
                // 86400000. Text that is not an int, including values beyond int range, is written
                // back unchanged.
                final long l = Integer.parseInt(s) * 1000L;
                out.write(format.format(l));
            } catch(NumberFormatException nfe) {
                out.write(s);
            }
        }
    };

    protected String basePath;
    protected JSONObject mResources;
    protected boolean mIsModal;

    public Controller(NavigationManager baseManager) {
        super(baseManager.getContext());
        manager = baseManager;
        // The field is final, so the error template URL is fixed from config at construction.
        errorTemplateURL = Config.getURL("error_template");
        // The subclass's simple name tags every cache request, which lets cancelAll(TAG) find this
        // controller's downloads.
        TAG = getClass().getSimpleName();
        // Copying the configuration with font scale 1.0 keeps the system font-size setting from
        // scaling this controller's text.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.fontScale = 1.0f;
        getResources().updateConfiguration(config,getResources().getDisplayMetrics());
    }

    /**
     * Index 2 gives "controllers[2].", the prefix getAddress puts in front of config keys. It must
     * be set before the config fields are loaded and before the subclass init runs.
     */
    public void init(int controllerIndex) throws Exception {
        basePath = "controllers[" + controllerIndex + "].";

        ConfigUtils.initConfigValues(this, this, getConfigFields());

        init();
    }

    /**
     * Each call builds a new configuration context with font scale 1.0. On API level S and later
     * it also sets a zero font weight adjustment, so the bold-text setting is not applied.
     */
    @Override
    public Resources getResources() {
        Configuration config = super.getResources().getConfiguration();
        config.fontScale = 1.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            config.fontWeightAdjustment = 0;
        }
        return createConfigurationContext(config).getResources();
    }

    /**
     * Only fields declared on the concrete class are returned, not inherited ones.
     */
    protected Field[] getConfigFields() {
        return getClass().getDeclaredFields();
    }

    /**
     * Override this function to perform custom init operations.
     */
    protected void init() throws Exception {
    }

    /**
     * Override this to perform user navigation operation
     */
    public boolean handleJump(CacheResponse response) {
        // Only forwards the metadata and URL to handleMetadata and reports the jump as unhandled;
        // BaseController calls this after its own onNewJump.
        handleMetadata(response.getMetadata(), response.getURL());
        return false;
    }

    public String getAddress(String name) {
        return basePath + name;
    }

    public void processUrl(String url) {
        manager.handleUrl(url);
    }

    /**
     * A response is an error if its metadata has an "error" key or its status is 400 to 599
     * inclusive; 404 and 599 are errors, 399 and 600 are not.
     */
    public static boolean isErrorResponse(CacheResponse response) {
        HashMap<String, Object> metadata = response.optMetadata();
        if(metadata != null && metadata.containsKey("error")) {
            return true;
        }
        int statusCode = response.getStatusCode();
        if(statusCode >= 400 && statusCode <= 599) {
            return true;
        }
        return false;
    }

    /**
     * Writes fixed keys into the context, overwriting any caller parameters with the same names.
     */
    private void mergeTemplateContext(JSONObject context) {

        context.put("mod",Config.getJSONObject(basePath));
        context.put("tropo",Config.getAsMap());
        context.put("env", Environment.env);
        // meta is skipped when no resources are loaded or when the context is the resources object
        // itself.
        if(mResources != null && mResources != context) {
            context.put("meta", mResources.get("meta"));
        }
        context.put("roundf", roundf);
        context.put("url_encode", urlEncode);
        context.put("format_date", formatDate);
    }

    public String renderTemplate(String source) {
        return renderTemplate(source, null);
    }
    /**
     * Renders the given string as a Mustache template, and returns the resulting string. Returns an
     * empty string in case of an error.
     */
    public String renderTemplate(String source, final HashMap<String,Object> params) {
        JSONObject context = null;
        if(params == null) {
            context = new JSONObject();
        } else {
            context = new JSONObject(params);
        }
        
        mergeTemplateContext(context);
        try {
            // Empty strings and zero count as false in sections, and missing variables render as
            // empty text.
            return Mustache.compiler().emptyStringIsFalse(true).zeroIsFalse(true).defaultValue("")
                    .compile(source).execute(context);
        } catch(Exception e) {
            TropoLogger.e(TAG, e, "Unable to render template");
            // A render failure is reported to the error handler as a 599 response before the empty
            // string is returned.
            showInErrorHandler(new CacheResponse(null, null, 599));
            return "";
        } finally {
            // Runs after every render, successful or not.
            context.clear();
        }
    }

    /**
     * Does nothing when the manager has no error handler; mIsModal tells the handler whether this
     * controller is modal.
     */
    protected void showInErrorHandler(CacheResponse response) {
        ErrorHandler eh = manager.getErrorHandler();
        if (eh != null) {
            eh.showError(response, mIsModal);
        }
    }
    
    public String getErrorString(CacheResponse response) {
        return getErrorString(response, true);
    }

    public String getErrorString(CacheResponse response, boolean addButtons) {
        if(errorTemplate == null) {
            return "";
        }

        String tryAgainUrl = response.getURL();
        int statusCode = response.getStatusCode();
        String title = null;
        String details = null;

        // An "error" object in the metadata can supply the title, an http_status that replaces the
        // response status, and details.
        JSONObject error = response.getMetadata().optJSONObject("error");
        if (error != null) {
            if(error.has("title") && error.get("title") != null) {
                title = error.optString("title");
            }
            if(error.has("http_status")) {
                statusCode = error.optInt("http_status");
            }
            if(error.has("details") && error.get("details") != null) {
                details = error.optString("details");
            }
        }

        // Only a response with no "error" metadata and a status outside 400 to 599 gets here; it
        // is shown as 552, which takes that code's title and has no try-again URL.
        if (!isErrorResponse(response)) {
            statusCode = 552;
        }

        if (title == null) {
            title = getErrorTitle(statusCode);
        }

        // Try-again stays only for codes in isTryAgain; 404 keeps the URL, while 400 or 552 clear
        // it.
        if(!isTryAgain(statusCode)) {
            tryAgainUrl = null;
        }

        // The back action cancels the modal in modal mode, otherwise goes back in history if that
        // is possible, otherwise stays null.
        String backUrl = null;
        if (manager.getLayoutManager().isModalMode()) {
            backUrl = Utils.createActionUrl("layoutmanager", "cancel_modal");
        } else if (manager.getHistory().isBackPossible()) {
            backUrl = "http://troposphere/history/back";
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", title);
        // Without buttons, back_url is left out of the map, while try_again_url is always present,
        // possibly as null.
        if (addButtons) {
            params.put("back_url", backUrl);
        }
        params.put("try_again_url", tryAgainUrl);
        params.put("details", details);

        return renderTemplate(errorTemplate, params);
    }

    /**
     * Codes with their own entry read lang.error.http.<code>, so 404 reads lang.error.http.404;
     * others, such as 500, read lang.error.http.other.
     */
    public static String getErrorTitle(int statusCode) {
        switch(statusCode) {
            case 400:
            case 404:
            case 408:
            case 450:
            case 550:
            case 551:
            case 552:
                return Config.getString("lang.error.http." + statusCode);
            default:
                return Config.getString("lang.error.http.other");
        }
    }
    
    protected static boolean isTryAgain(int statusCode) {
        return statusCode == 404 ||
               statusCode == 408 ||
               statusCode == 450 ||
               statusCode == 550 ||
               statusCode == 551;
    }

    /**
     * Does nothing if any argument is null. Otherwise it posts the load to the front of the
     * activity handler's queue, ahead of queued messages, as UTF-8 HTML relative to baseUrl.
     */
    protected static void loadData(final String baseUrl, final HtmlView htmlView, final String data) {
        if (baseUrl == null || htmlView == null || data == null) {
            return;
        }
        TroposphereActivity.handler.postAtFrontOfQueue(() -> {
            htmlView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
        });
    }

    /**
     * The view's indicator is shown before its content is cleared.
     */
    protected void clearData(HtmlView view) {
        if (view == null) {
            return;
        }
        view.showIndicator();
        view.clearView();
    }

    /**
     * Returns true if response is the same as the old one, and has not expired
     */
    protected boolean useCachedViewForResponse(CacheResponse response) {
        // The base version places the cached view modally or as the main view according to the
        // response's transition state. On a miss it destroys the old cached view and records the
        // URL and expiry.
        String url = response.getURL();

        if(cachedView != null && lastUrl != null && lastUrl.equals(url) && (((cacheExpires > System.currentTimeMillis()) || (!Utils.isInternetAvailable())))) {
            if(LayoutManager.isTransitionModal(response.state)) {
                manager.getLayoutManager().setModal(cachedView, this);
            } else {
                manager.getLayoutManager().setMainView(cachedView);
            }
            view = cachedView;
            return true;
        }

        if (cachedView != null) {
            destroyCachedView(cachedView);
        }
        lastUrl = url;
        cacheExpires = response.getExpirationDate();
        return false;
    }
    
    /**
     * Does nothing here; BaseController overrides it to destroy the view.
     */
    protected void destroyCachedView(T v) {
        
    }

    /**
     * A view counts as visible only while it is attached to a parent.
     */
    public boolean isVisible() {
        return view != null && view.getParent() != null;
    }

    @Override
    public void cancelDownloadingResources() {
        // If anything was cancelled while the cached view is showing, lastUrl is cleared. The next
        // jump then rebuilds the view instead of reusing one whose downloads were cut short.
        boolean canceled = WebCache.getInstance().cancelAll(TAG);
        if (canceled && cachedView != null && view == cachedView) {
            invalidateViewCaches();
        }
        // Clean memory
        if(canceled && resourcesQueue != null) {
            resourcesQueue.clear();
        }

        // Ensure all async states are removed
        urlToFriendlyNames = null;
        // Both maps are dropped even when nothing was cancelled. requestFinished returns early
        // when they are gone, and addAsynchronousRequest recreates them.
        asyncStates = null;
    }
    
    /**
     * Must follow the addAsynchronousRequest calls. There is one task per distinct URL, so three
     * names over two URLs give a total of 2. Each request uses the params of the first name
     * registered for its URL, in registration order.
     */
    protected synchronized void downloadAdditionalResources() {
        finishedTasksCount = 0;
        totalTasksCount = urlToFriendlyNames.size();
        resourcesQueue = new ArrayList<CacheRequest>(totalTasksCount);

        WebCache cache = WebCache.getInstance();
        for(String url: urlToFriendlyNames.keySet()) {
            AsyncState state = getAsyncState(urlToFriendlyNames.get(url).get(0));
            CacheRequest request = createRequest(url, state.params);
            resourcesQueue.add(cache.get(request));
        }
    }

    /**
     * Sets this controller as the listener and TAG as the tag, so cancelAll(TAG) reaches the
     * request.
     */
    protected CacheRequest createRequest(String url, HashMap<String, Object> params) {
        CacheRequest request = new CacheRequest(url, this, params);
        request.setTag(TAG);
        return request;
    }

    public void addAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException {
        addAsynchronousRequest(url, friendlyName, null);
    }

    public void addRelativeAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException {
        addAsynchronousRequest(Utils.realUrl(url, baseUrl), friendlyName, null);
    }

    /**
     * A null URL is ignored and a null name throws. Registering a name twice replaces its state
     * and lists it again under the URL. A URL shared by several names is downloaded once for all
     * of them.
     */
    public void addAsynchronousRequest(String url, String friendlyName, HashMap<String, Object> params) throws IllegalArgumentException {
        if(url == null) {
            return;
        }

        if(friendlyName == null) {
            throw new IllegalArgumentException("FriendlyName cannot be null");
        }

        if(urlToFriendlyNames == null || asyncStates == null) {
            urlToFriendlyNames = new LinkedHashMap<String, ArrayList<String>>();
            asyncStates = new HashMap<String, AsyncState>();
        }

        AsyncState state = new AsyncState();
        state.params = params;
        asyncStates.put(friendlyName, state);

        ArrayList<String> names;
        names = urlToFriendlyNames.get(url);
        if(names == null) {
            urlToFriendlyNames.put(url, names = new ArrayList<String>());
        }
        names.add(friendlyName);
    }
    
    /**
     * Synchronized with downloadAdditionalResources, so the counters and maps are not changed
     * concurrently.
     */
    @Override
    public synchronized void requestFinished(CacheResponse response) {
        // The count rises before the null check, so responses that arrive after cancellation still
        // count.
        finishedTasksCount++;

        if (urlToFriendlyNames == null) {
            // Async states were already cleared
            return;
        }
        ArrayList<String> list = urlToFriendlyNames.get(response.getURL());

        // Every name mapped to the URL gets the response and its value; an exception for one name
        // is swallowed so the others are still filled.
        if(list != null) {
            for(String friendlyName: list) {
                try {
                    AsyncState state = getAsyncState(friendlyName);
                    state.response = response;

                    state.value = response.value;
                } catch(Exception e) {
                }
            }
        }
        
        resourceDownloaded(response);

        // resourceDownloaded runs for each response; resourcesDownloaded runs once the count
        // reaches the total, for example on the second of two distinct URLs.
        if(finishedTasksCount == totalTasksCount) {
            resourcesDownloaded();
        }
    }

    @Override
    public void onCancel() {

    }

    protected synchronized void resourceDownloaded(CacheResponse response) {

    }

    /**
     * The default only releases the request queue.
     */
    protected void resourcesDownloaded() {
        resourcesQueue = null;
    }

    /**
     * Logs the names for the failed URL and cancels all tagged sub-requests. It then reports the
     * failure with its URL replaced by baseUrl, the controller's own page.
     */
    @Override
    public void requestFailed(CacheResponse response) {
        if(Utils.isLoggingEnabled()) {
            String url = response.getURL();
            int statusCode = response.getStatusCode();
            TropoLogger.e(TAG,"Subrequest Failed [statusCode: %d, friendlyName(s): %s, url: %s]", statusCode, String.format("%s",urlToFriendlyNames == null ? null : urlToFriendlyNames.get(url)), url);
        }
        cancelDownloadingResources();
        response.setUrl(baseUrl);

        showInErrorHandler(response);
    }

    @Override
    public void processResponse(CacheResponse response) {

    }

    /**
     * Only valid while async state exists, that is after addAsynchronousRequest and before
     * cancelDownloadingResources.
     */
    public AsyncState getAsyncState(String name) {
        return asyncStates.get(name);
    }

    /**
     * Clears only lastUrl; the cached view is kept but fails the next URL comparison.
     */
    public void invalidateViewCaches() {
        lastUrl = null;
    }

    public HashMap<String, AsyncState> getAsyncStates() {
        return asyncStates;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Returns the registered error base url.
     */
    public String getErrorBaseUrl() {
        return errorTemplateURL;
    }

    public String getTag() {
        return TAG;
    }

    protected final String errorTemplateURL;

    /**
     * There is one per friendly name; value and response stay null until requestFinished handles
     * its URL.
     */
    public static final class AsyncState {
        /**
         * Resource value
         */
        public Object value;
        /**
         * Response of the request. Can be null
         */
        public CacheResponse response;
        /**
         * Request parameters
         */
        public HashMap<String, Object> params;

        @Override
        public String toString() {
            return "{ \n" +
            		"   value:" + (value == null ? "null" : value.getClass().getSimpleName()) + "\n" +
            		"   params:" + params + "\n" +
            		"   contentType:" + (response != null ? response.getContentType() : "null") +
            		"}\n";
        }

        /**
         * The cast is unchecked, so a wrong type fails with ClassCastException where the caller
         * uses the result.
         */
        public <T> T value() {
            return (T)value;
        }
    }


    /**
     * Ignores every action by default.
     */
    @Override
    public void handleAction(String actionName, JSONObject action, Object params, NavigationManager.ActionRequestListener listener) {
        
    }

    public void handleMetadata(JSONObject obj, String url) {

    }

}
