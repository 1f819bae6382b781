/*
 * Provides the search provider registered under "elastic", talking to the configured search_url
 * endpoint. handleResources fetches two query templates and the configured images once, and
 * resourcesDownloaded then marks the controller initialized and builds the view. startSearch
 * places that view in the caller's container, textChanged sends autosuggest queries to
 * "/_suggest", search sends one multi-search entry per configured section to "/_msearch", and
 * showMore pages one section through "/_search". At most one request is tracked in searchRequest,
 * and each new request cancels the one before it.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.fulltextsearchprovider.ElasticSearchView;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class ElasticSearchProviderController extends BaseController<ElasticSearchView> implements SearchManager.SearchProvider, AdapterView.OnItemClickListener{
	
	private static final String PROVIDER_TYPE = "elastic";
	/**
	 * The one request in flight; every search method cancels it before replacing it, so late
	 * responses from an earlier query are not shown.
	 */
	private CacheRequest searchRequest;
    /**
     * Set only by search and reused by showMore, so extra pages match the last submitted term
     * rather than the current field text.
     */
    private String lastSearch;
    private String searchUrl;
	/**
	 * Opaque value from startSearch, passed to every rendered template under the key "context".
	 */
	private Object context;
	private EditText editText;
	/**
	 * Makes handleResources run once; invalidateViewCaches resets it to force a full reload.
	 */
	private boolean initialized;
	/**
	 * Set by startSearch so the first textChanged after the view is attached is swallowed.
	 */
	private boolean mSkipSearch;
	/**
	 * Null before startSearch and after endSearch; createView only attaches the view while it is
	 * set.
	 */
	private ViewGroup container;
	
	public ElasticSearchProviderController(NavigationManager manager) {
		super(manager);
		
		SearchManager.getInstance().setProvider(PROVIDER_TYPE, this);
	}
	
	@Override
	protected void init() {
		searchUrl = Config.getString(getAddress("search_url"));
	}
	
	@Override
	protected void createView() {
		
		// If resources finish before startSearch, the view is built unattached and startSearch
		// adds it later.
		view = new ElasticSearchView(this);
		if (container != null){
			container.addView(view);
			view.setEditText(editText);
		}
	}
		
	@Override
	public boolean handleJump(CacheResponse response) {
		super.handleJump(response);
		
		handleResources();
		
		return false;
	}
	
	
	/**
	 * Requests the next page of one section, starting after the items already shown: with 10 items
	 * listed, "from" is 10.
	 */
	private void showMore(final ArrayList<ClinadMenuSearchModel.ClinadMenuSearchItem> items, String sectionName, final ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem more) {
		// show more is pressed, cancel the previous search request
		if(searchRequest != null) {
			searchRequest.cancel();
		}
		
		view.showIndicator();		
		final int currentSize = items.size();
		
		
		// Newlines are stripped from the template before rendering, as search also does.
		String search_query = (String) getAsyncState("search_query_template").value;
		search_query = search_query.replace("\n", "");
		
		JSONObject dataJSON = new JSONObject(
			    "search_string", JSONObject.escape(lastSearch),
			    "from", currentSize,
			    "section_name", sectionName,
			    "context", context
		);
		String data = renderTemplate(search_query, dataJSON);
		
		String url = searchUrl + "/_search";
		
		searchRequest = new CacheRequest(url , new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				// New hits are appended to the existing item list that the "more" row belongs to.
				view.showMoreItems(response.getJSONResources(), items, more);
			}

			@Override
			public void requestFailed(CacheResponse response) {
				view.showError(Controller.getErrorTitle(response.getStatusCode()));
			}
		}, data.getBytes());
		WebCache.getInstance().get(searchRequest);
	}
	
	@Override
	public void textChanged(String text) {

		// The skip flag is cleared on either branch, so only one change is ignored.
		if (view == null || mSkipSearch){
			mSkipSearch = false;
			return;
		}
		
		view.clearSearchResults();
		
		if(searchRequest != null) {
			searchRequest.cancel();
		}

        // An empty or one-character query clears the results and sends no request; "ab" is the
        // shortest text that reaches the server.
        if (text.length() < 2){
            view.clear();
            return;
        }
		final String search_query = (String) getAsyncState("autosuggest_query_template").value;
		// The text is lowercased before escaping, so autosuggest does not depend on case.
		String data = renderTemplate(search_query, new JSONObject(
			    "search_string", JSONObject.escape(text.toLowerCase()),
			    "context", context
		));
		
		String url = searchUrl + "/_suggest";

		searchRequest = new CacheRequest(url , new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				
				final JSONObject responses = response.getJSONResources();
				view.showAutoSuggest(responses);
			}

			@Override
			public void requestFailed(CacheResponse response) {
				view.showError(Controller.getErrorTitle(response.getStatusCode()));
			}
		}, data.getBytes());
		WebCache.getInstance().get(searchRequest);

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes the view's own search model, which holds result rows and "show
		// more" rows.
		ClinadMenuSearchModel.ClinadMenuSearchItem item = (ClinadMenuSearchModel.ClinadMenuSearchItem) view.searchModel.getItem(position);
		
		// Only ClinadMenuSearchResultItem rows post "search.select_item", but every item view row
		// opens its URL.
		if (item.isItemView()) {
			if(item instanceof ClinadMenuSearchModel.ClinadMenuSearchResultItem){
				NotificationCenter.postNotification("search.select_item", 
						"title", ((ClinadMenuSearchModel.ClinadMenuSearchResultItem) item).getLabel()      
	             , "url" , item.getUrl());	
			}
			
			processUrl(item.getUrl());			
		} else if (item.isMoreView()) {
			ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem showMoreItem = (ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem) item;
			showMore(showMoreItem.getItemList(), showMoreItem.getSectionName(), showMoreItem);
		}
	}
	
	@Override
	public void handleResources() {
		if (initialized) {
			return;
		}
		
		// The superclass method is called explicitly because this class overrides
		// cancelDownloadingResources with an empty body.
		super.cancelDownloadingResources();
		
		// The templates are stored under these names and read back with getAsyncState by the
		// search methods.
		addAsynchronousRequest(Config.getURL(getAddress("search_query_template_url")), "search_query_template");
		addAsynchronousRequest(Config.getURL(getAddress("autosuggest_query_template_url")), "autosuggest_query_template");	
		
		// Autosuggest section
		put("title_icon", "subviews.search_result.result_item.title_icon");
		put("search_field_background", "subviews.search_bar.background_image");
		put("autosuggest_background", "subviews.auto_suggest.item.background.image");
		put("autosuggest_background_selected", "subviews.auto_suggest.item.background.highlight_image");	
		put("divider", "subviews.divider.image");

		// Search result section
		put("search_item_background", "subviews.search_result.result_item.background.image");
		put("search_background", "subviews.search_result.background_image");
		put("search_item_selected", "subviews.search_result.result_item.background.highlight_image");
		put("header_background", "subviews.search_result.header_item.background.image");	
		put("search_item_icon", "subviews.search_result.result_item.icon.loading_image");		
		
		// Each section gets its own header icon, named "icon_" plus the section value.
		JSONArray search_sections = Config.getArray(getAddress("search_sections"));
		
		if (search_sections != null) {
			for (Object obj : search_sections) {

				put("icon_" + obj, "subviews.search_result.header_item.icon.images." + obj);
				
			}
		}
		
		// Show more section
		put("background", "subviews.sections.background_image");
		put("divider", "subviews.sections.divider.image");
		put("last_divider", "subviews.sections.divider.last_image");
		put("search_bg_list_highlight", "subviews.search_result.result_item.background.highlight_image");
		put("search_bg_list", "subviews.search_result.result_item.background.image");
		put("show_more_background", "subviews.show_more.background.image");

		// Starts the queued downloads; resourcesDownloaded runs when they have finished.
		downloadAdditionalResources();
	}
	
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		
		initialized = true;
		createView();
	}	
	
	/**
	 * Resolves the config value at the given path to a resource URL and queues it under the given
	 * name; entries that resolve to null are skipped.
	 */
	private void put(String name, String str){
		String value = Utils.getAlternativeResourceUrl(Config.opt(getAddress(str)));
		if (value == null) {
			return;
		}
				
		addAsynchronousRequest(value, name);
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		
		// Search requests are cancelled by the search methods themselves

    }

	@Override
	public synchronized void search(String text) {
		if(searchRequest != null) {
			searchRequest.cancel();
		}
		
		view.showIndicator();
		view.clear();
		
		NotificationCenter.postNotification("search.start", "term", text );
		
		String search_query = (String) getAsyncState("search_query_template").value;
		
		this.lastSearch = text;
		StringBuilder data =  new StringBuilder();
		JSONObject context = new JSONObject(
		    "search_string", JSONObject.escape(this.lastSearch),
		    "from", 0,
		    "context", this.context
		);
		search_query = search_query.replace("\n", "");
		
		final JSONArray sections = Config.getArray(getAddress("search_sections"));
		
			// one multi-search entry per configured section
			for (Object sectionName : sections) {
				// The same data object is reused, and section_name is overwritten before each
				// render.
				context.put("section_name", sectionName);
				data.append("{}" + '\n' + renderTemplate(search_query, context) + '\n');
			}
		
		String url = searchUrl + "/_msearch";
		
		searchRequest = new CacheRequest(url , new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {	
				// The section array is passed along so the view can pair each response with its
				// section.
				view.showSearchItems(response.getJSONResources(), sections);
				
			}

			@Override
			public void requestFailed(CacheResponse response) {
				view.showError(Controller.getErrorTitle(response.getStatusCode()));
			}
		}, data.toString().getBytes());
		WebCache.getInstance().get(searchRequest);
	}
	
	@Override
	public void startSearch(ViewGroup container, Object context, EditText editText) {
		
		this.context  = context;
		this.editText = editText;
		this.container = container; 
		this.mSkipSearch = true;//Prevents unnecessary search dispatch
		// A first call builds the view; later calls detach it from its old parent before adding it
		// to the new container.
		if (view == null){
			createView();
		}else{
			LayoutManager.clearParentView(view);		
			view.setEditText(editText);
			this.container.addView(view);
		}
		
	}

	@Override
	public void endSearch() {
		
		// Clearing the container keeps a later createView from attaching the view.
		LayoutManager.clearParentView(view);
		container = null;
	}

	@Override
	public void invalidateViewCaches() {
		// The view is dropped, and handleResources refetches everything and builds a new view once
		// the downloads finish.
		LayoutManager.clearParentView(view);
		view = null;
		initialized = false;
		handleResources();
		//Reset the state and fetch the resources again
	}
	
	@Override
	public int getImeOptions() {
		// Asks for a search action on the soft keyboard.
		return EditorInfo.IME_ACTION_SEARCH;
	}
}
