/*
 * Turns URLs into screen changes and action calls. At startup it loads controllers named in config
 * by reflection and registers them, with built-in handlers, in a map of action handlers keyed by
 * category. An "action:" URL goes to the handler named by its host; an http or https URL starts a
 * jump: a history state is looked up, a layout transition starts, the page is fetched through
 * WebCache, and the response is offered to every controller, with the error controller as
 * fallback, before being added to history. Only one jump runs at a time; a URL arriving meanwhile
 * is stored in nextUrl and started when the jump finishes or the animation ends.
 */
package com.ralnotor.troposphere.core;

import android.content.Context;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.ProtocolHandler;
import com.android.volley.toolbox.Volley;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.ErrorController;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.UrlFilter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class NavigationManager implements BackHandler, WebCache.AsyncRequestListener, ProtocolHandler,
		LayoutAnimator.LayoutAnimatorListener, ActionHandler {
	private static final String TAG = "nav_manager";
	/**
	 * start is set when a jump is requested and used in requestFinished to log the fetch time;
	 * jumpStart is set each time startJumpTo runs.
	 */
	public static long start, jumpStart;
	/**
	 * Set by a jump requested with ignoreAllJumps; while true, handleJumpUrl drops every http jump
	 * until finishJump or an early return in startJumpTo clears it.
	 */
	private boolean ignoreJumps;
	private ErrorHandler errorHandler;
	private AdHandler<?> adHandler;
	private ArrayList<BackgroundUpdateHandler> mBackgroundUpdateHandlers;
	private LayoutManager layoutManager;
	private HashMap<String, ActionHandler> actionHandlers;
	/**
	 * History state of the jump in flight, attached to its response in requestFinished.
	 */
	private JSONObject currentState;
	private ArrayList<Controller<?>> controllers;
	private ErrorController errorController;
	private boolean modalDismissable;
	/**
	 * True from startJumpTo until finishJump or an early return; while true, new jump URLs are
	 * stored in nextUrl instead of started.
	 */
	private boolean jumping;
	private final History history;
	/**
	 * Holds at most one pending URL, so a later request overwrites an earlier one and only the
	 * latest runs.
	 */
	private String nextUrl;
	public final TroposphereActivity activity;
	public UrlFilter urlFilter;

	/**
	 * If controller or error controller setup throws, controllers is cleared, so isInitialized
	 * returns false and handleJumpUrl ignores jumps. Jumps also need initLayoutManager to have
	 * been called.
	 */
	public NavigationManager(TroposphereActivity activity){
		this.activity = activity;
		this.history = new History(()->activity.finish());
		urlFilter = new UrlFilter(activity);
		initHandlers();
		try{
			initControllers();
			initErrorController();
		}
		catch(Exception e){
			TropoLogger.e(TAG, e, "Initialization failed.");
			controllers.clear();
			Config.showConfigError(e);
		}
	}

	/**
	 * Volley sends requests with the "action" scheme to handleProtocolUrl, which resolves them
	 * through this map.
	 */
	private void initHandlers(){
		actionHandlers = new HashMap<String, ActionHandler>();
		mBackgroundUpdateHandlers = new ArrayList<>(1);
		actionHandlers.put("env", Environment.env);
		actionHandlers.put("navigationmanager", this);
		actionHandlers.put("history", history);
		addActionHandler("devicedata", DeviceDataManager.getInstance());
		Volley.addProtocolHandler("action", this);
	}

	public void initLayoutManager(){
		layoutManager = new LayoutManager(this);
	}

	/**
	 * A missing "controllers" array gives zero controllers, which leaves the manager
	 * uninitialized.
	 */
	private void initControllers() throws Exception{
		controllers = new ArrayList<Controller<?>>();
		JSONArray controllerConfigs = Config.getArray("controllers");
		int controllersSize = controllerConfigs == null ? 0 : controllerConfigs.length();

		for(int controllerIdx = 0; controllerIdx < controllersSize; controllerIdx++){
			initController(controllerIdx, controllerConfigs);
		}
	}

	/**
	 * Non-object entries are skipped but keep their index, so each controller's init index matches
	 * its position in config. getString throws when class_name is absent, ending initialization.
	 */
	private void initController(int controllerIdx, JSONArray controllerConfigs) throws Exception{
		JSONObject controllerConfig = controllerConfigs.optJSONObject(controllerIdx);

		if(controllerConfig == null){
			return;
		}

		String controllerName = controllerConfig.getString("class_name");

		try{
			Controller<?> controller = getControllerForClass(controllerName);
			controller.init(controllerIdx);
			controllers.add(controller);
			actionHandlers.put(controllerName.toLowerCase(), controller);
		}
		catch(ClassNotFoundException exc){
			handleMissingController(controllerName);
		}
	}

	/**
	 * For a name "Photo" this tries com.ralnotor.troposphere.core.controllers.PhotoController,
	 * then com.ralnotor.troposphere.photo.PhotoController; if both fail the second
	 * ClassNotFoundException propagates.
	 */
	private Controller<?> getControllerForClass(String controllerName) throws Exception{
		try{
			// Try to load legacy controllers first
			return getController(getLegacyControllerClassPath(controllerName));
		}
		catch(ClassNotFoundException exc){
			// If controller isn't in legacy package
			return getController(getModuleControllerClassPath(controllerName));
		}
	}

	private String getLegacyControllerClassPath(String controllerName){
		return Utils.format("com.ralnotor.troposphere.core.controllers.%sController",
				controllerName);
	}

	private String getModuleControllerClassPath(String controllerName){
		return Utils.format("com.ralnotor.troposphere.%s.%sController",
				controllerName.toLowerCase(),
				controllerName);
	}

	/**
	 * The class needs a constructor taking a NavigationManager; any other reflection failure
	 * reaches the constructor's catch.
	 */
	private Controller<?> getController(String classPath) throws Exception{
		return (Controller<?>)Class.forName(classPath).
				getDeclaredConstructor(NavigationManager.class).newInstance(this);
	}

	/**
	 * In debug builds a missing controller is only logged and skipped; otherwise the rethrow
	 * aborts initialization.
	 */
	private void handleMissingController(String controllerName) throws ClassNotFoundException{
		if(!Utils.isDebugEnabled()){
			throw new ClassNotFoundException(controllerName);
		}

		TropoLogger.d(TAG, "%s controller is missing", controllerName);
	}

	private void initErrorController() throws Exception{
		errorController = new ErrorController(this);
		errorController.init();
	}

	public void handleUrl(String url){
		handleUrl(url, false);
	}

	/**
	 * When ignoreAllJumps is true, later http jumps are dropped until this one finishes. For other
	 * schemes checkHistory first ensures a page is loaded before the URL is handed to the external
	 * handler.
	 */
	public void handleUrl(String url, boolean ignoreAllJumps){
		if(Utils.isLoggingEnabled()){
			TropoLogger.d("jump", "jumpToURL: %s", url);
		}

		URI uri = getURI(Utils.realUrl(url));

		if(uri == null || uri.getScheme() == null){
			return;
		}

		switch(uri.getScheme()){
			case "action":
				handleURI(uri, null, null);
				break;
			case "http":
			case "https":
				handleJumpUrl(uri.toString(), ignoreAllJumps);
				break;
			default:
				checkHistory();
				urlFilter.handleExternalUrl(url);
				break;
		}
	}

	private void handleURI(URI uri, ActionRequestListener listener, Object token){
		String uriString = uri.toString();
		ActionHandler actionHandler = actionHandlers.get(uri.getHost());

		if(actionHandler != null){
			String action = uri.getPath();
			if(action != null){
				JSONObject params;
				try{
					action = action.substring(1);
					String encoded = (String)Utils.parseParameters(uriString).get("params");
					String decoded = Utils.decode(encoded);
					params = decoded == null ? new JSONObject() : new JSONObject(decoded);
					actionHandler.handleAction(action, params, token, listener);
				}
				catch(Exception e){
					Utils.notifyAsyncListener(listener, new CacheResponse(uriString,
							Utils.json("code", 400, "error", e.getMessage()).getBytes(), 400));
				}
				return;
			}
		}
		Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(uriString));
	}

	/**
	 * Returns null for malformed URLs, which callers treat as nothing to do or not found.
	 */
	private URI getURI(String url){
		try{
			return new URI(Utils.realUrl(url));
		}
		catch (URISyntaxException e){
			return null;
		}
	}

	/**
	 * Silently dropped when there are no controllers, no layout manager, or ignoreJumps is set.
	 */
	private void handleJumpUrl(String url, boolean ignoreAllJumps){
		start = System.currentTimeMillis();
		if(!controllers.isEmpty() && layoutManager != null && !ignoreJumps){
			if(ignoreAllJumps){
				ignoreJumps = true;
			}

			if(jumping || layoutManager.isAnimating()){
				nextUrl = url;
			}
			else{
				jumping = true;
				startJumpTo(url);
			}
		}
	}

	/**
	 * Loads first_jump_url when history is empty, blocking other jumps until it completes.
	 */
	private void checkHistory(){
		if(history.isEmpty()){
			String url = Config.getURL("first_jump_url");
			if(Utils.isLoggingEnabled()){
				TropoLogger.d("nav_m", "History is empty jumping to: %s", url);
			}

			handleJumpUrl(url, true);
		}
	}

	/**
	 * Callers set jumping before calling; each early return resets the flags it needs so later
	 * jumps are not blocked.
	 */
	private void startJumpTo(String url){
		jumpStart = System.currentTimeMillis();
		url = Utils.realUrl(url, null);

		if("os_browser".equals(urlFilter.filterUrl(url))){
			jumping = false;
			ignoreJumps = false;
			checkHistory();
			urlFilter.handleExternalUrl(url);
			return;
		}

		DrawerLayout drawer = layoutManager.getDrawerLayout();

		if(drawer != null){
			drawer.closeDrawers();
		}

		jumping = true;

		// Null means history has no state for this URL; any open modal is dismissed.
		JSONObject state = history.getJumpState(url);

		if(state == null){
			jumping = false;
			ignoreJumps = false;
			if(layoutManager.isModalMode()){
				layoutManager.removeModal();
			}
			return;
		}
		else if("modal".equals(state.search("transition.type")) && history.isEmpty()){
			this.nextUrl = url;
			startJumpTo(Config.getURL("first_jump_url"));
			return;
		}

		// is_back_jump is true only for the literal back URL that backPressed sends.
		NotificationCenter.postNotification("navigation.before_jump",
				"is_back_jump", url.equals("http://troposphere/history/back"),
				"url", state.get("url"));

		modalDismissable = false;
		try{
			// If the layout rejects the modal transition the jump ends here, with no fetch and no
			// history entry.
			layoutManager.startMainTransition(state);
		}
		catch(LayoutManager.IllegalModalStateException e){
			jumping = false;
			return;
		}

		// Outside modal mode the activity's back button comes here and controllers stop pending
		// downloads; a modal leaves them running.
		if(!layoutManager.isModalMode()){
			activity.setBackHandler(this);

			for(Controller<?> controller : controllers){
				controller.cancelDownloadingResources();
			}
		}

		activity.setModalBackHandler(null);
		// The fetch uses the URL from the history state, which may differ from the one requested;
		// WebCache answers through requestFinished or requestFailed.
		url = (String)state.get("url");
		currentState = state;
		WebCache.getInstance().get(url, this, null);
	}

	public void handleMetadata(JSONObject metadata, String url){
		for(Controller<?> controller : controllers){
			controller.handleMetadata(metadata, url);
		}
	}

	@Override
	public void backPressed(){
		handleUrl("http://troposphere/history/back");
	}

	public boolean isJumping(){
		return jumping || (layoutManager != null && layoutManager.isAnimating());
	}

	public boolean isInitialized(){
		return controllers != null && !controllers.isEmpty();
	}

	/**
	 * Every controller sees the response even after one handles it, and the error controller runs
	 * only when none did.
	 */
	@Override
	public void requestFinished(CacheResponse response){
		TropoLogger.d("profile", "jump returned: %dms", System.currentTimeMillis() - start);
		if(Utils.isLoggingEnabled()){
			TropoLogger.d("jump", "Request finished: ConType is: %s. StatCode: %d",
					response.getContentType(), response.getStatusCode());
		}

		// Any non-200 status makes the modal dismissable; a 200 uses the metadata flag, defaulting
		// to true.
		modalDismissable = response.getStatusCode() != 200 || response.getMetadata()
				.optBoolean("modal_dismissable", true);

		try{
			response.state = currentState;
			boolean handled = false;
			for(Controller<?> controller : controllers){
				boolean ourHandled = controller.handleJump(response);
				if(ourHandled && Utils.isLoggingEnabled()){
					TropoLogger.d("jump", "Jump was handled by %s",
							controller.getClass().getSimpleName());
				}
				handled |= ourHandled;
			}

			if(!handled && errorController != null){
				errorController.handleJump(response);
			}

			// The response is recorded even when the error controller handled it.
			history.add(response);
		}
		catch(Throwable t){
			// A throw from any controller is replaced by a status 599 response carrying the stack
			// trace in debug builds and no body otherwise.
			try{
				if(Utils.isDebugEnabled()){
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					t.printStackTrace(pw);
					response = new CacheResponse(response.getURL(),
							Utils.json("error_stacktrace", sw.toString()).getBytes(),
							599);
					errorController.handleJump(response);
				}
				else{
					response = new CacheResponse(response.getURL(),
							null, 599);
					errorController.handleJump(response);
				}
			}
			catch(Throwable inner){
				// Releases the jump state before rethrowing, so a failing error controller cannot
				// leave jumping stuck true.
				finishJump();
				throw inner;
			}
		}

		finishJump();
	}

	/**
	 * Starting a queued URL keeps jumping true, so jumps chain without a gap in which another
	 * could start.
	 */
	private void finishJump(){
		if(nextUrl != null){
			String url = nextUrl;
			nextUrl = null; // before the jump, which may queue a url of its own
			startJumpTo(url);
		}
		else{
			jumping = false;
			ignoreJumps = false;
		}
	}

	@Override
	public void requestFailed(CacheResponse response){
		requestFinished(response);
	}

	@Override
	public void processResponse(CacheResponse response){
		response.getContentType();
		response.getJSONResources();
	}

	public void addActionHandler(String category, ActionHandler handler){
		actionHandlers.put(category, handler);
	}

	/**
	 * Entry point for Volley requests with the "action" scheme: the handler's result is sent back
	 * as the request's response, and the request tag is passed as the calling token.
	 */
	@Override
	public void handleProtocolUrl(Request request){
		CacheRequest cacheRequest = (CacheRequest)request;
		String url = request.getUrl();
		URI uri = getURI(Utils.realUrl(url));
		if(uri == null || uri.getScheme() == null){
			Utils.notifyAsyncListener(cacheRequest.getListener(),
					CacheResponse.notFoundResponse(url));
			return;
		}
		handleURI(uri, new ActionRequestListener(cacheRequest), cacheRequest.getTag());
	}

	/**
	 * Runs a queued URL only when no jump is in flight; otherwise finishJump starts it.
	 */
	@Override
	public void onAnimationEnd(){
		if(!jumping && nextUrl != null){
			String url = nextUrl;
			nextUrl = null;
			startJumpTo(url);
		}
	}

	/**
	 * History's view cache is cleared for every action; controllers' caches only for
	 * invalidate_view_caches.
	 */
	@Override
	public void handleAction(String action, JSONObject params, Object callingId,
			ActionRequestListener requestListener){

		if(action.equals("invalidate_view_caches")){
			for(Controller<?> controller : controllers){
				controller.invalidateViewCaches();
			}
		}


		history.clearViewCache();
	}

	/**
	 * Lets an action handler answer a Volley request: each result is given the request's own URL
	 * before delivery, so the caller sees the URL it asked for.
	 */
	public static class ActionRequestListener implements WebCache.AsyncRequestListener{
		private final CacheRequest mRequest;
		private boolean cancelled;

		public ActionRequestListener(CacheRequest request){
			mRequest = request;
		}

		public void processResponse(CacheResponse response){}

		public void requestFinished(CacheResponse response){
			response.setUrl(mRequest.getUrl());
			mRequest.deliverResponse(response);
		}

		public void requestFailed(CacheResponse response){
			response.setUrl(mRequest.getUrl());
			mRequest.getListener().requestFailed(response);
		}

		/**
		 * True after onCancel or once Volley has canceled the underlying request.
		 */
		public boolean isCancelled(){
			return cancelled || mRequest.isCanceled();
		}

		public void onCancel(){
			cancelled = true;
		}
	}

	public void addBackgroundUpdateHandler(BackgroundUpdateHandler handler){
		mBackgroundUpdateHandlers.add(handler);
	}

	public ActionHandler getActionHandler(String category){
		return actionHandlers.get(category);
	}

	public AdHandler<?> getAdHandler(){
		return adHandler;
	}

	public ArrayList<BackgroundUpdateHandler> getBackgroundUpdateHandlers(){
		return mBackgroundUpdateHandlers;
	}

	Context getContext(){
		return activity;
	}

	public ErrorHandler getErrorHandler(){
		return errorHandler;
	}

	public History getHistory(){
		return history;
	}

	public LayoutManager getLayoutManager(){
		return layoutManager;
	}

	public boolean isModalDismissible(){
		return modalDismissable;
	}

	@Override
	public void onCancel(){}

	public void setAdHandler(AdHandler<?> adHandler){
		this.adHandler = adHandler;
	}

	public void setErrorHandler(ErrorHandler handler){
		errorHandler = handler;
	}

}
