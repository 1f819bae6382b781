/*
 * Builds the full-text search screen: an autosuggest strip, a results list backed by the shared
 * ClinadMenuSearchModel singleton, an error view and a loading indicator. The hosting Context must
 * be an ElasticSearchProviderController, which supplies config addresses, drawables and the list's
 * item-click listener. Layout settings are read from config once and packed into searchSettings,
 * which is handed to every header, result and show-more item. showSearchItems and showMoreItems
 * add items to the model and then call rebuild. setEditText must be called before an autosuggest
 * entry is clicked, because the click handler writes to that field.
 */
package com.ralnotor.troposphere.fulltextsearchprovider;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.core.controllers.ElasticSearchProviderController;
import com.ralnotor.troposphere.elasticsearchprovider.R;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class ElasticSearchView extends LinearLayout{

    /**
     * showIndicator turns it on; showSearchItems, showMoreItems and showError turn it off.
     */
    private IndicatorContainer indicator;
    /**
     * The same object as the constructor's Context, cast to the controller type.
     */
    private ElasticSearchProviderController controller;

    //Search result models
    public ClinadMenuSearchModel searchModel;

    //Views
    private JSONObject searchSettings;
    private final String showMoreLabel;
    private final String noSearchResultsLabel;
    /**
     * Assigned in requestsCompleted, which the constructor reaches through init, so it is set
     * before any public method can run.
     */
    private ListView results;
    /**
     * Null until setEditText is called.
     */
    private EditText editText;
    private View separator;
    /**
     * Assigned in setupErrorView during construction.
     */
    private TextView errorView;

    /**
     * Autosuggest views and settings
     */
    private Font autosuggestFont;
    /**
     * Used as the horizontal padding, not a margin, of each autosuggest label.
     */
    private int autosuggestLabelLeftMargin;
    private int autosuggestLabelRightMargin;
    /**
     * Passed to each section header item that createSearchHeader builds.
     */
    private boolean capitalize;
    private LinearLayout autosuggests;
    private View autoSuggestScroll;

    public ElasticSearchView(Context context){
        super(context);

        // Throws ClassCastException if the Context is not an ElasticSearchProviderController.
        controller = (ElasticSearchProviderController)context;

        // obtain UI references
        showMoreLabel = Config.getString(controller.getAddress("lang.label.show_more"));
        noSearchResultsLabel = "No Search Results";
        // The layout is inflated into this view first, so the findViewById calls below and in init
        // can resolve.
        LayoutInflater.from(context).inflate(R.layout.full_text_search, this);

        indicator = findViewById(R.id.indicator);

        autosuggests = findViewById(R.id.autosuggest);
        autoSuggestScroll = findViewById(R.id.autosuggest_scroll);
        separator = findViewById(R.id.separator);
        
        // init ends with requestsCompleted, which finds the error view and results list.
        init();
    }
    
    public void showIndicator() {
        this.indicator.showIndicator();
    }

    /*
     * Inits views required for Search UI.
     */
    public void init() {
        //Cache search result options
        capitalize = Config.opt(controller.getAddress("subviews.search_result.header_item.capitalize"), false);

        // A new settings object is built on each init; items created earlier keep the object they
        // were given.
        searchSettings = new JSONObject();
        searchSettings.put("resultItemVerticalPadding", Config.optSize(controller.getAddress("subviews.search_result.result_item.vertical_padding")));

        //Result item icon
        searchSettings.put("resultItemIconWidth", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.width")));

        searchSettings.put("resultItemIconHeight", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.height")));

        searchSettings.put("resultItemIconLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.left_margin")));

        searchSettings.put("resultItemIconRightMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.right_margin")));

        searchSettings.put("resultItemIconBorderWidth", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.border.width")));
        // White is the default when no border color is configured.
        searchSettings.put("resultItemIconBorderColor", Config.optColor(controller.getAddress("subviews.search_result.result_item.icon.border.color"), "#ffffff"));

        //Result item label
        searchSettings.put("resultItemLabelLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.label.left_margin")));
        searchSettings.put("resultItemLabelRightMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.label.right_margin")));
        searchSettings.put("resultItemLabelBottomMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.label.bottom_margin")));
        Font font = new Font(Config.getJSONObject(controller.getAddress("subviews.search_result.result_item.label.android_font")));
        searchSettings.put("resultItemFont", font);

        //White when selected or pressed, configured color otherwise
        int[] currentStateColor = new int[]{Color.WHITE, Color.WHITE,
                Config.optColor(controller.getAddress("subviews.search_result.result_item.label.android_font.color"))};
        // ColorStateList uses the first state set that matches, in order. A pressed row that is
        // not selected gets the second entry, white; a row in neither state falls through to the
        // empty set and gets the configured color.
        int[][] currentStateEnabled = new int[][] {new int[] {android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                new int[] { }};
        ColorStateList csl = new ColorStateList(currentStateEnabled, currentStateColor);
        searchSettings.put("resultItemLabelFontColor", csl);

        //Result item date label
        searchSettings.put("resultItemDateLabelLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.date_label.left_margin")));
        searchSettings.put("resultItemDateLabelRightMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.date_label.right_margin")));
        searchSettings.put("resultItemDateLabelBottomMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.date_label.bottom_margin")));
        Font dateLabelFont = new Font(Config.getJSONObject(controller.getAddress("subviews.search_result.result_item.date_label.android_font")));
        searchSettings.put("dateLabelFont", dateLabelFont);

        int[] dateCurrentStateColor = new int[]{Color.WHITE, Color.WHITE,
                Config.optColor(controller.getAddress("subviews.search_result.result_item.date_label.android_font.color"))};
        int[][] dateCurrentStateEnabled = new int[][] {new int[] {android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                new int[] { }};
        ColorStateList dcsl = new ColorStateList(dateCurrentStateEnabled, dateCurrentStateColor);
        searchSettings.put("resultItemDateLabelFontColor", dcsl);

        //Section header
        searchSettings.put("headerHeight", Config.optSize(controller.getAddress("subviews.search_result.header_item.height")));
        searchSettings.put("headerIconLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.header_item.icon.left_margin")));
        searchSettings.put("headerLabelLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.header_item.label.left_margin")));

        JSONObject headerFontSettings = Config.getJSONObject(controller.getAddress("subviews.search_result.header_item.label.android_font"));
        Font headerFont = new Font(headerFontSettings, false);
        searchSettings.put("headerFont", headerFont);

        //Show more item settings
        JSONObject showMoreFontSettings = Config.getJSONObject(controller.getAddress("subviews.show_more.label.android_font"));
        Font showMoreFont = new Font(showMoreFontSettings, false);
        searchSettings.put("showMoreTextAlign", Config.opt(controller.getAddress("show_more.label.text_align")));
        searchSettings.put("showMoreHeight", Config.optSize(controller.getAddress("subviews.show_more.height")));
        searchSettings.put("showMoreFont", showMoreFont);
        searchSettings.put("showMoreTextAlign", Config.opt(controller.getAddress("subviews.show_more.label.text_align")));

        // Kept in fields instead of searchSettings; only showAutoSuggest uses them, to style
        // suggestion labels.
        autosuggestLabelLeftMargin = Config.optSize(controller.getAddress("subviews.auto_suggest.item.label.left_margin"));
        autosuggestLabelRightMargin = Config.optSize(controller.getAddress("subviews.auto_suggest.item.label.right_margin"));
        JSONObject autosuggestFontSettings = Config.getJSONObject(controller.getAddress("subviews.auto_suggest.item.label.android_font"));
        autosuggestFont = new Font(autosuggestFontSettings);

        //Setup model
        searchModel = ClinadMenuSearchModel.getInstance();
        // The model is a singleton, so clearing it here also empties it for any other holder of
        // the instance.
        searchModel.clear();
        
        // Run here to set up the list drawables, the error view and the results adapter before any
        // response arrives.
        requestsCompleted();
    }
    
    private void setupErrorView() {
        //Setup error message view
        errorView = findViewById(R.id.error);

        int leftPadding = Config.optSize(controller.getAddress("subviews.search_result.error_message.title.left_margin"));
        int rightPadding = Config.optSize(controller.getAddress("subviews.search_result.error_message.title.right_margin"));
        int topPadding = Config.optSize(controller.getAddress("subviews.search_result.error_message.title.top_margin"));
        errorView.setPadding(leftPadding, topPadding, rightPadding, 0);
        Utils.setBackground(errorView, getMenuDrawable("search_background"));

        String alignment = Config.opt(controller.getAddress("subviews.search_result.error_message.title.text_align"), null);
        // When no text_align is configured, null is passed to Utils.getGravity.
        errorView.setGravity(Utils.getGravity(alignment));

        //Error label font settings;
        JSONObject errorFontSettings = Config.getJSONObject(controller.getAddress("subviews.search_result.error_message.title.android_font"));
        Font errorFont = new Font(errorFontSettings, false);
        errorFont.setFont(errorView);
    }
    
    /*
     * Shows error message to user.
     */
    public void showError(String message) {
        // Shows the message and separator and clears the model; the results list's own visibility
        // is not changed here.
        indicator.hideIndicator();
        errorView.setText(message);
        errorView.setVisibility(VISIBLE);
        separator.setVisibility(VISIBLE);

        //Clear results
        searchModel.clear();
    }
    
    /*
     * Sets up the list drawables, the error view and the results list.
     */
    public void requestsCompleted() {
        //Drawables
        StateListDrawable selectedDefault = new StateListDrawable();
        // Pressed rows use the highlight drawable. The empty state set must come last, since it
        // matches every state and would shadow entries added after it.
        selectedDefault.addState(new int[]{android.R.attr.state_pressed}, getMenuDrawable("search_bg_list_highlight"));
        selectedDefault.addState(new int[]{}, getMenuDrawable("search_bg_list"));
        selectedDefault.setDither(true);

        // Stores the state list as the value of the controller's async state named search_bg_list;
        // createSearchItem later fetches "search_bg_list" through getMenuDrawable.
        replaceDrawable("search_bg_list", selectedDefault);

        setupErrorView();
        results = findViewById(R.id.results); //ListView search results
        Utils.setBackground(results, getMenuDrawable("search_background"));

        // The model is the adapter, and item clicks go to the controller.
        results.setAdapter(searchModel);
        results.setDivider(getMenuDrawable("divider"));
        results.setOnItemClickListener(controller);
    }

    /*
     *  Shows the auto suggest options of the response.
     */
    public void showAutoSuggest(JSONObject response){
    	
        JSONArray options;
    
    	// Only the options of the first suggest entry in the Elasticsearch response are shown.
    	JSONArray suggest = response.searchJSONArray("suggest");
        if(suggest != null && suggest.size()>0) {
        	options = suggest.getJSONObject(0).optJSONArray("options");
        } else {
        	options = null;
        }
        
        // Old suggestion views are removed only in the else branch or by clear, so they stay in
        // the hidden container until then.
        if(options == null || options.isEmpty()){
        	autoSuggestScroll.setVisibility(GONE);
            separator.setVisibility(GONE);
        }
        else {
        	
        	separator.setVisibility(VISIBLE);
            autosuggests.removeAllViews();
            //Display auto suggest options and bind listeners to them
            for(JSONObject item : options.toJSONList()){
                // Inflated without attaching, so it gets layout params from autosuggests, and then
                // added explicitly.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.clinad_menu_item, autosuggests, false);
                autosuggests.addView(view);
                TextView tv = view.findViewById(R.id.text);
                final String text = item.optString("text");
                tv.setText(text);
                // Selecting a suggestion hides the strip, scrolls the list to the top, puts the
                // term in the edit field with the cursor at the end, clears the old results,
                // starts a new search, and posts a notification with the term.
                OnClickListener listener = v -> {
    				autoSuggestScroll.setVisibility(GONE);
                    results.setSelection(0);
    				editText.setText(text);
    				editText.setSelection(text.length());
    				
                    searchModel.clear();
                    controller.search(text);
                    
                    NotificationCenter.postNotification("search.autosuggest_select_item", "term", text);
                };
                tv.setPadding(autosuggestLabelLeftMargin, 0, autosuggestLabelRightMargin, 0);
                autosuggestFont.setFont(tv);
                view.setOnClickListener(listener);
            }
            autoSuggestScroll.setVisibility(VISIBLE);
        }
    }
    
   
    /**
     * Resets the results and hides the separator, error and autosuggest strip; the indicator is
     * left as it is.
     */
    public void clear() {
    	clearSearchResults();
    	//hide autosuggest, separator and error
    	separator.setVisibility(GONE);
    	errorView.setVisibility(GONE);
       	
    	autosuggests.removeAllViews();
    	autoSuggestScroll.setVisibility(GONE);
    }

    /**
     * Hides the results list; showSearchItems makes it visible again.
     */
    public void clearSearchResults(){
    	//clear search results
            searchModel.clear();
            separator.setVisibility(GONE);

            results.setVisibility(GONE);
    }

    /**
     * Response i in "responses" is labelled by titles[i], so the two arrays are matched by index.
     * A response with hits adds a header, its result items and, when more hits exist, a show-more
     * item. The error shows only when no response has any hit.
     */
    public void showSearchItems(JSONObject response, JSONArray titles) {
        String term;
        errorView.setVisibility(GONE);

        JSONArray responses = response.getJSONArray("responses");
        boolean showError = true;
        for(int i=0; i<titles.length(); ++i){
            JSONObject c = responses.optJSONObject(i);
            JSONArray items = c.searchJSONArray("hits.hits");
            if(items == null){
                continue;
            }
            term = (String) titles.get(i);
            boolean isFirstItem = true;
            ArrayList<ClinadMenuSearchModel.ClinadMenuSearchItem> structItems = new ArrayList<>();
            int resCount = 0;
            for (Object item : items) {

                // The header is added only once a response has its first hit, so a section with no
                // hits gets no header.
                if(isFirstItem){
                    searchModel.addItemToStruct(createSearchHeader(term));
                    isFirstItem = false;
                }

                // Results are collected into one list per section and added as a group after the
                // loop. The same list goes to the show-more item, so showMoreItems can append to
                // it.
                structItems.add(createSearchItem((JSONObject) item));
                showError = false;

                resCount++;
            }
            if(resCount>0) {
                searchModel.addItemToStruct(structItems);

                //Add show more item if search has more results
                if (c.searchInt("hits.total") > resCount) {
                    ClinadMenuSearchModel.ClinadMenuSearchItem searchItem = new ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem(
                            getMenuDrawable("show_more_background"),
                            searchSettings,
                            showMoreLabel,
                            structItems,
                            term);

                    searchModel.addItemToStruct(searchItem);
                }
            }
        }

        // rebuild runs once after all sections are added.
        searchModel.rebuild();

        if(showError){
            showError(noSearchResultsLabel);
        }
        else{
            separator.setVisibility(VISIBLE);
            
            results.setVisibility(VISIBLE);
            // hide the keyboard
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        indicator.hideIndicator();
    }
    
    /*
     * Creates search results section header.
     */
    private ClinadMenuSearchModel.ClinadMenuSearchItem createSearchHeader(String title) {

        // The icon is found by name, e.g. title "news" looks up "icon_news".
        return new ClinadMenuSearchModel.ClinadMenuSearchHeaderItem(
                getMenuDrawable("header_background"),
                searchSettings,
                getMenuDrawable("icon_" + title),
                title,
                capitalize);
    }
    
    /*
     * Returns configured search result item. 
     */
    private ClinadMenuSearchModel.ClinadMenuSearchItem createSearchItem(JSONObject item) {
        // Every result item gets the same searchSettings object that the current init built.
        return new ClinadMenuSearchModel.ClinadMenuSearchResultItem(
                Utils.copyDrawable(getMenuDrawable("search_bg_list")),
                searchSettings,
                item,
                Config.getInitialUrl(),
                null);
    }

    /**
     * Appends the next page of hits to the section list that the show-more item holds. The
     * show-more item is removed once the list size equals hits.total, e.g. 10 shown + 15 new = 25
     * of 25. If the counts never become equal, it stays.
     */
    public void showMoreItems(JSONObject response, ArrayList<ClinadMenuSearchModel.ClinadMenuSearchItem> structItems, ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem item) {
        JSONArray items = response.searchJSONArray("hits.hits");
        for(JSONObject i : items.toJSONList()){
            ClinadMenuSearchModel.ClinadMenuSearchItem searchItem = createSearchItem(i);

            structItems.add(searchItem);
        }

        if(response.searchInt("hits.total") == structItems.size()) {
            searchModel.removeItemFromStruct(item);
        }

        searchModel.rebuild();
        indicator.hideIndicator();
    }
    
    /**
     * Drawables are looked up by name through the controller.
     */
    private Drawable getMenuDrawable(String name) {
    	return controller.getDrawable(name);
    }
    
    private void replaceDrawable(String name, Drawable d) {
    	// Replaces the value held by the controller's async state with that name.
    	controller.getAsyncState(name).value = d;
    }

    /**
     * Needed before any autosuggest click, whose handler sets this field's text and selection.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;

    }
}
