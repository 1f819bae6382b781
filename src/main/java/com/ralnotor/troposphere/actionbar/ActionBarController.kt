/*
 * Runs the app's toolbar. It installs the activity's Toolbar as the support action bar, wraps it
 * in an ActionBarView, and picks one of three search bar kinds from the page metadata's
 * "action_bar.mode". Each navigation jump goes through handleJump, which creates the view on first
 * use and decides between the drawer indicator and a back arrow. Page metadata then flows through
 * handleMetadata into ActionBarView.setMetadata. Notifications registered in init drive button
 * refreshes, re-focusing search after a long stay in the background, and restoring focus after a
 * modal closes, while handleAction serves named actions and answers the request listener with OK
 * or NOT_FOUND.
 */
package com.ralnotor.troposphere.actionbar

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.databinding.ObservableField
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.actionbar.interfaces.SearchBar
import com.ralnotor.troposphere.actionbar.searchbar.SearchBarView
import com.ralnotor.troposphere.actionbar.searchbar.TallSearchBar
import com.ralnotor.troposphere.actionbar.searchbar.WideSearchBar
import com.ralnotor.troposphere.actionbar.sectionfilter.SectionFilterDialog
import com.ralnotor.troposphere.actionbar.view.ActionBarView
import com.ralnotor.troposphere.actionbar.view.tint
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.cache.observe
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.interfaces.BackHandler
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.html.Html
import com.ralnotor.troposphere.utils.setResponse
import com.ralnotor.troposphere.views.BadgeButton
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

@TroposphereController
class ActionBarController(navManager: NavigationManager) :
    ModController<Toolbar, Mod>(navManager), BackHandler {

    /**
     * Holds the active search bar, shared by every path below. createSearchBar sets it, and
     * createUi sets it to null when the metadata no longer asks for search.
     */
    val searchBarState: ObservableField<SearchBar?> = ObservableField()
    private var searchProvider: SearchManager.SearchProvider? = null
    /**
     * This class only reads it, in onModalShow, where it is copied into focusStateOnModalShow.
     */
    @JvmField
    var focusState = false
    /**
     * Provider id taken from the right button named "search". showSearch falls back to it when
     * neither the dict nor the button names a provider.
     */
    private var defaultProvider: String? = null
    /**
     * Copy of focusState taken when a modal opens, so onModalHide can tell whether search had
     * focus before the modal.
     */
    @JvmField
    var focusStateOnModalShow = false
    /**
     * Wall-clock milliseconds of the last move to the background. onAppLaunchFromBackground
     * compares it against mod.searchHideTime.
     */
    private var appExitTime: Long = 0
    /**
     * Set by handleJump and read by setHomeUpIcon and the back-icon observer in createView.
     */
    var showBackArrow = false
    var forceFocusOnSearch = false
    private var hamburgerLocations: ArrayList<String>? = null
    lateinit var actionBarView: ActionBarView
    private val iconTintColor: Int = ContextCompat.getColor(BaseApp.getInstance(), R.color.action_bar)
    /**
     * Tinted with the action bar color through SRC_ATOP. It can be replaced by a button-supplied
     * icon in createView, and it is retinted whenever the title font arrives.
     */
    var backArrow: Drawable = ContextCompat.getDrawable(BaseApp.getInstance(), R.drawable.ic_arrow_back_24dp)!!
        .apply {
            colorFilter = PorterDuffColorFilter(iconTintColor, PorterDuff.Mode.SRC_ATOP)
        }

    internal val searchBar: SearchBar?
        get() = searchBarState.get()

    /**
     * Every message name listed under "invalidate_messages" is routed to onInvalidateMessage. The
     * background observers are registered only when searchHideTime is positive, so a value of zero
     * turns off re-focusing after a return from the background.
     */
    override fun init() {
        readHamburgerLocations()
        Config.opt<JSONArray>(getAddress("invalidate_messages"), null)?.let {
            for (i in 0 until it.size) {
                NotificationCenter.addObserver(this, it.getString(i), "onInvalidateMessage")
            }
        }
        forceFocusOnSearch = mod.startupCriteria != null
        if (mod.searchHideTime > 0) {
            NotificationCenter.addObserver(
                this,
                "app.launch_from_background",
                "onAppLaunchFromBackground"
            )
            NotificationCenter.addObserver(
                this,
                "app.exit_to_background",
                "onAppExitToBackground"
            )
        }

        // Scans the right buttons for the entry named "search". If several match, the last one's
        // provider wins.
        val array = mod.rightButtons.get() as JSONArray?
        array?.toJSONList()?.forEach {
            if ("search" == it.opt("name")) {
                defaultProvider = it.optString("provider")
            }
        }
    }

    /**
     * The early return makes this a no-op after the first call, since handleJump calls it on every
     * jump. The local val view below shadows the property, so this.view still means the Toolbar.
     */
    override fun createView() {
        if (view != null) return
        view = manager.layoutManager.toolbarLayout.findViewById(R.id.toolbar)

        val view = ActionBarView(this)
        // A positive button state rebuilds the search UI through createUi. A null or zero state is
        // ignored.
        view.buttons.state.observe { state ->
            if (state != null && state > 0)
                createUi()
        }

        // A new back icon replaces backArrow. It is applied at once only while the back arrow is
        // shown. The width fix is posted so that it runs after the toolbar has handled the new
        // indicator.
        view.buttons.back.observe { backIcon ->
            if (backIcon != null) {
                backArrow = backIcon
                if (showBackArrow) {
                    activity.supportActionBar?.setHomeAsUpIndicator(backArrow)
                    this@ActionBarController.post { updateBackButtonSize() }
                }
            }

        }
        actionBarView = view
        // Must come before the supportActionBar block, because supportActionBar is null until a
        // toolbar is set.
        activity.setSupportActionBar(this.view)
        activity.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = ""
            show()
        }

        setHomeUpIcon()

        val drawerArrowDrawable =
            manager.layoutManager.drawerToggle?.drawerArrowDrawable

        drawerArrowDrawable?.color = ContextCompat.getColor(this, R.color.action_bar)

        // The title font's text color overrides the drawer arrow and back arrow colors that were
        // set just above. A null font is skipped.
        mod.titleFont.observe { font ->
            if (font == null) return@observe
            manager.layoutManager.drawerToggle?.let {
                it.drawerArrowDrawable.color = font.textColor
                it.syncState()
            }
            backArrow.tint(font.textColor)
        }
    }

    /**
     * Always returns false. Search focus is requested even in modal mode, but in modal mode
     * showBackArrow keeps its old value.
     */
    override fun handleJump(response: CacheResponse): Boolean {
        createView()
        super.handleJump(response)
        if (forceFocusOnSearch) requestFocusOnSearch()

        if (manager.layoutManager.isModalMode) return false
        // Example: a jump to a URL that matches a basement menu item keeps the drawer indicator
        // even when history allows going back.
        showBackArrow =
                manager.history.isBackPossible(response) && !isHamburgerLocation(response.url)
        return false
    }

    /**
     * In modal mode only the status bar color of the modal window changes, and the stored metadata
     * stays untouched. A missing color key returns without any change. The system-bar flag is what
     * lets statusBarColor take effect.
     */
    override fun handleMetadata(metadata: JSONObject, url: String) {
        if (manager.layoutManager.isModalMode) {
            val modalColor = metadata.searchString("action_bar.android_status_bar_color", null)
                ?: return
            manager.layoutManager.modalDialog.window?.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Utils.string2color(modalColor)
            }
            return
        }

        // Stored for later use by createUi, showSearch and the "refresh" action.
        this.metadata = metadata
        baseUrl = url
        update(metadata, baseUrl)
    }

    /**
     * When there is a drawer toggle, its drawer indicator is turned off whenever the back arrow
     * should show, so that the up indicator appears. Without a toggle, the home button itself is
     * shown or hidden. Both paths then apply the 40dp width fix.
     */
    fun setHomeUpIcon() {
        val toggle = manager.layoutManager.drawerToggle
        val actionBar: ActionBar? = activity.supportActionBar
        if (toggle != null) {
            toggle.isDrawerIndicatorEnabled = !showBackArrow
            if (actionBar != null)
                actionBar.setHomeAsUpIndicator(backArrow)

            manager.layoutManager.syncDrawer()
        } else if (actionBar != null) {
            actionBar.setHomeButtonEnabled(showBackArrow)
            actionBar.setDisplayHomeAsUpEnabled(showBackArrow)
            if (showBackArrow)
                actionBar.setHomeAsUpIndicator(backArrow)
        }
        updateBackButtonSize()

    }

    @NotificationMethod
    fun onInvalidateMessage() {
        actionBarView.buttons.refresh()
    }

    /**
     * Example: with mode "tallsearch", any search button is ignored, so showSearch is forced
     * because the mode key is present. With no mode key and no search button, an existing bar is
     * cleared and dropped.
     */
    private fun createUi() {
        if (view == null) return

        var showSearch = false
        if ("tallsearch" != metadata.search("action_bar.mode")) {
            showSearch = actionBarView.buttons.hasSearch
        }
        if (!showSearch && metadata.search("action_bar.mode", null) != null) {
            val searchButtonDict = actionBarView.buttons.searchButtonDict ?: Utils.json()
            val button = Utils.json()
            showSearch(searchButtonDict, button, "search", false)
        } else if (!showSearch && searchBar != null) {
            searchBar?.clear()
            searchBarState.set(null)
        }

        val searchBar = searchBar
        val drawerArrowDrawable =
            manager.layoutManager.drawerToggle?.drawerArrowDrawable

        // The drawer arrow follows the search bar's tint, falling back to the action bar color
        // when there is no bar.
        drawerArrowDrawable?.color = searchBar?.getIconTintColor(this) ?: iconTintColor
    }

    /**
     * "widesearch" selects WideSearchBar, "tallsearch" selects TallSearchBar, and any other mode
     * uses SearchBarView. A bar of a different class is cleared and rebuilt. A bar of the same
     * class toggles collapse only when focused and in the same mode, and otherwise is shown.
     * Returns the named badge button only for bars that use an icon, and null otherwise.
     */
    fun showSearch(
        dict: JSONObject?,
        button: JSONObject,
        name: String,
        searchHasFocus: Boolean
    ): BadgeButton? {
        var searchBarClass: Class<*> = SearchBarView::class.java
        // With no metadata the mode is an empty string, which selects SearchBarView.
        var searchMode = if (metadata == null) "" else metadata.search("action_bar.mode", mod.defaultSearchMode)
        var badgeButton: BadgeButton? = null
        if (searchMode == "widesearch")
            searchBarClass = WideSearchBar::class.java
        else if (searchMode == "tallsearch")
            searchBarClass = TallSearchBar::class.java
        if (searchBarClass != searchBar?.javaClass) {
            searchBar?.clear()
            createSearchBar(searchBarClass)
        } else if (searchHasFocus) {
            if (searchBar?.searchMode == searchMode)
                searchBar!!.collapse(true)
            else
                searchBar!!.show()
        } else {
            searchBar!!.show()
        }
        searchBar?.searchMode = searchMode
        // searchBar is never null here: a null bar has a null javaClass, which differs from any
        // class, so createSearchBar ran, and it throws for unknown classes.
        if (searchBar!!.usesIcon()) {
            badgeButton = actionBarView.buttons.actionButtons[name] as BadgeButton?
        }

        // When a section filter is configured, tapping its icon opens a SectionFilterDialog, and
        // any typed text is cleared.
        val sectionFilter = mod.searchSubview.sectionFilter
        sectionFilter?.let { filter ->
            searchBar?.setShowSectionFilter(true, filter.iconUrl) { view ->
                val dialog = SectionFilterDialog(this, filter.sections, view!!,
                    CurrentSectionSetter(this))
                dialog.showSections()
            }
            searchBar?.clearText()
        }

        // The dict's "hint" takes priority over the configured search label. The result is parsed
        // as HTML before it is shown.
        val lang = Config.opt(getAddress("lang.label.search"), "")
        var hint = String.format("%s", if (dict != null) dict.optString("hint", lang) else lang)

        // A section id that matches a configured section is shown instead of the hint.
        val sectionId = metadata.searchString("action_bar.search_section")
        val section = sectionId?.let { findSection(it) }
        if (section == null) {
            searchBar?.setHint(Html.fromHtml(hint))
        } else {
            searchBar?.setCurrentSection(section)
        }

        // Precedence of the provider id: the dict's provider first, then the button's provider,
        // then defaultProvider.
        var providerId = button.optString("provider", defaultProvider)
        dict?.let { providerId = it.optString("provider", providerId) }
        searchBar!!.searchContext = dict?.opt("search_context") ?: button.opt("search_context")
        val provider = SearchManager.getInstance().getProvider(providerId)
        if (provider != null && searchBar != null) {
            // The query text is cleared only when the provider changes, so repeated calls with the
            // same provider keep what the user typed.
            if (provider !== searchProvider)
                searchBar!!.searchView.setText("")
            searchProvider = provider
            searchBar?.provider = provider
            // NO_EXTRACT_UI keeps the keyboard from opening its full-screen editor. It is combined
            // with the provider's own IME flags.
            searchBar?.searchView?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or provider.imeOptions
        } else if (providerId != null) {
            logf("provider is missing: %s", providerId)
        }
        return badgeButton
    }

    /**
     * Returns the first section whose id matches. Returns null when there is no filter, no
     * sections, or no match.
     */
    private fun findSection(sectionId: String): SearchSection? {
        mod.searchSubview.sectionFilter?.sections?.firstNotNullOfOrNull { section ->
            if (section.id == sectionId) section else null
        }?.let { return it } ?: return null
    }

    /**
     * Each new bar gets its own observers on the logo and search images, so it starts with the
     * current icons.
     */
    private fun createSearchBar(cls: Class<*>) {
        var bar: SearchBar? = null
        if (cls === SearchBarView::class.java) {
            bar = SearchBarView(this)
        } else if (cls === WideSearchBar::class.java) {
            bar = WideSearchBar(this)
        } else if (cls === TallSearchBar::class.java) {
            bar = TallSearchBar(this)
        } else {
            throw IllegalArgumentException("Incorrect search bar type: $cls")
        }
        actionBarView.logoImage.observe(LogoIconSetter(bar))
        actionBarView.searchImage.observe(SearchIconSetter(bar))
        searchBarState.set(bar)
    }

    /**
     * Only the metadata is applied here, and the base URL is passed as null.
     */
    @NotificationMethod(messages = ["bookmark.change_url"])
    fun onChangeUrl(appMessage: NotificationCenter.AppMessage) {
        (appMessage.extra["meta"] as JSONObject?)?.let { update(it, null) }
    }

    private fun update(metadata: JSONObject, baseUrl: String?) {
        actionBarView.setMetadata(baseUrl, metadata)
    }

    /**
     * Example: with searchHideTime 60000 and 90000 ms spent in the background, 90000 > 60000, so
     * search is focused and its text cleared. Both values are in milliseconds.
     */
    @NotificationMethod
    fun onAppLaunchFromBackground() {
        if (searchBar != null && System.currentTimeMillis() - appExitTime > mod.searchHideTime) {
            forceFocusOnSearch = true
            requestFocusOnSearch()
            searchBar!!.searchView.setText("")
        }
    }

    @NotificationMethod
    fun onAppExitToBackground() {
        appExitTime = System.currentTimeMillis()
    }

    /**
     * Skipped when startup criteria exist and are not met. The bar is checked again inside the 200
     * ms callback because it may have been replaced or cleared before the callback runs.
     */
    private fun requestFocusOnSearch() {
        if (mod.startupCriteria == null || Environment.env.criteriaMet(mod.startupCriteria)) postDelayed(
            {
                if (searchBar != null) searchBar!!.expand(true, true)
            }, 200
        )
    }

    /**
     * Focus is restored when focus is forced, or when search had focus as the modal opened.
     */
    @NotificationMethod(messages = ["app.hide_modal"])
    fun onModalHide() {
        if ((forceFocusOnSearch || focusStateOnModalShow) && searchBar != null) requestFocusOnSearch()
    }

    /**
     * Actions that touch the UI asynchronously answer the listener inside their posted block. The
     * listener is treated as a WebCache.AsyncRequestListener, and unknown actions get NOT_FOUND.
     */
    override fun handleAction(
        action: String,
        params: JSONObject,
        sessionTag: Any?,
        listener: NavigationManager.ActionRequestListener?
    ) {
        when (action) {
            "search" -> post {
                searchBar?.expand(true, true)
                val text = params.optString("query", null)
                if (text != null)
                    searchBar?.search(text)
                val name = params.optString("name", null)
                if (name != null)
                    actionBarView.buttons.showSearch(name)
                (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
            }

            "hide_button" -> {
                val name = params.getString("name")
                actionBarView.buttons.hideButton(name!!)
                (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
            }

            "set_button_state" -> {
                val name = params.getString("name")
                val state = params.getString("state")
                actionBarView.buttons.setState(name!!, state!!)
                (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
            }

            "show_button" -> {
                val name = params.getString("name")
                val url = params.optString("url", null)
                actionBarView.buttons.showButton(name!!, url)
                (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
            }

            "set_search_section" -> {
                val sectionId = params.getString("section")
                post {
                    searchBar?.setCurrentSection(findSection(sectionId!!))
                    (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
                }
            }

            "set_badge" -> {
                val name = params.getString("name")
                val badge = params.optString("text", null)
                // set_badge can arrive before createView has run, so it retries every 50 ms until
                // actionBarView is initialized, and only then answers.
                if (this::actionBarView.isInitialized) {
                    actionBarView.buttons.setBadge(name!!, badge)
                    (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
                } else {
                    // the view isn't created yet, retry shortly
                    postDelayed(50) { handleAction(action, params, sessionTag, listener) }
                }
            }

            "set_title" -> {
                val title = params.getString("title")
                actionBarView.setExternalTitle(title)
                (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
            }

            "refresh" -> {
                // Here OK is sent right away, before the posted update runs.
                post { update(metadata, baseUrl) }
                (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
            }

            else -> (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.NOT_FOUND)
        }
    }

    /**
     * If the search bar does not consume the press, its field loses focus instead. This requires a
     * non-null searchBar.
     */
    override fun backPressed() {
        if (!searchBar!!.onBackPressed())
            searchBar!!.searchView.clearFocus()
    }

    /**
     * The list is re-read so that configuration changes affect later back-arrow decisions.
     */
    override fun invalidateViewCaches() {
        super.invalidateViewCaches()
        readHamburgerLocations()
    }

    /**
     * Items whose jump_url yields no alternative resource URL are skipped. Without menu items, the
     * previous list is kept.
     */
    private fun readHamburgerLocations() {
        val items = Config.opt<JSONArray>("basement_menu.items", null) ?: return
        hamburgerLocations = ArrayList(items.size)
        for (item in items.toJSONList()) {
            val url = Utils.getAlternativeResourceUrl(item.opt("jump_url")) ?: continue
            hamburgerLocations!!.add(url)
        }
    }

    private fun isHamburgerLocation(url: String): Boolean {
        if (hamburgerLocations == null) return false
        for (hamburgerLocation in hamburgerLocations!!) {
            if (url == hamburgerLocation) return true
        }
        return false
    }

    /**
     * Refreshes the search bar before the mod so that both pick up the new color scheme.
     */
    @NotificationMethod("app.color_scheme_updated")
    fun refreshView() {
        searchBar?.refresh()
        refreshMod()
    }

    /**
     * Every image button that is a direct child of the toolbar, the navigation button among them,
     * is forced to a width of 40dp.
     */
    private fun updateBackButtonSize() {
        for (item in (view as ViewGroup).children) {
            if (item is AppCompatImageButton) {
                val params = item.layoutParams
                params.width = Utils.dp2px(40)
                item.layoutParams = params
            }
        }
    }

    /**
     * Takes a snapshot of focusState for onModalHide to use later.
     */
    @NotificationMethod(messages = ["app.show_modal"])
    fun onModalShow() {
        focusStateOnModalShow = focusState
    }
}
