/*
 * Runs the bookmarks feature: stores bookmarks in a Bookmarks database, tracks the current page's
 * URL and title, and renders the list as HTML. handleResources queues the template request, a data
 * request per bookmark and, for modal transitions, the nav-bar images. resourcesDownloaded then
 * merges that data into the bookmarks and renders the template. The toggle/get/delete/add actions
 * and the bookmark notifications change the database. They then keep Environment "is_bookmarked",
 * the web view callbacks and, when enabled, the device data in step.
 */
package com.ralnotor.troposphere.bookmarks

import android.view.View

import com.ralnotor.troposphere.bookmarks.data.Bookmarks
import com.ralnotor.troposphere.bookmarks.views.BookmarksView
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.Controller
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Converter
import com.ralnotor.troposphere.utils.DeviceDataManager
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.json
import com.ralnotor.troposphere.utils.setResponse
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

@TroposphereController(mimeType = "application/x-bookmarks-list+json", preferences = "bookmarks")
class BookmarksController(navManager: NavigationManager) : ModController<BookmarksView, Mod>(navManager) {
    /**
     * Set in init(); every other method reads it, so they depend on init having run.
     */
    lateinit var database: Bookmarks
    private var currentUrl: String? = null
    private var currentTitle: String? = null

    /**
     * When device data sending is on, a message with "bookmarked_urls" set to null goes out first,
     * followed by the current bookmarks.
     */
    override fun init() {
        database = Bookmarks(this)
        if (mod.sendToDeviceData) {
            DeviceDataManager.instance.send(JSONObject("bookmarked_urls", null))
            updateDeviceDataManager()
        }
    }

    override fun createView() {
        view = BookmarksView(this).also {
            // The nav bar is shown and given resources only in modal mode; otherwise it is hidden.
            if (manager.layoutManager.isModalMode) {
                it.findViewById<View>(com.ralnotor.troposphere.R.id.navbar).visibility = View.VISIBLE
                it.setResources(mResources, this)
            }
            else
                it.findViewById<View>(com.ralnotor.troposphere.R.id.navbar).visibility = View.GONE
        }
    }

    /**
     * Each bookmark's data_url is fetched under the key "bookmark_data_<resolved url>". renderHtml
     * rebuilds the same key to find the result, so both must resolve URLs against baseUrl in the
     * same way.
     */
    override fun handleResources() {
        val bookmarks = database.activeBookmarks
        for (i in bookmarks)
            i.optString("data_url", null)?.let {
                val realUrl = Utils.realUrl(it, baseUrl)
                addAsynchronousRequest(realUrl, String.format(ASYNC_STATE_BOOKMARK_DATA, realUrl))
            }
        addAsynchronousRequest(Utils.realUrl(mResources.searchString("subviews.list_view.template_url"), baseUrl),
                KEY_TEMPLATE,
                null)
        // Nav-bar background and done-button images are requested only for modal transitions, and
        // only when an alternative resource URL resolves.
        if (LayoutManager.isTransitionModal(mJumpState)) {
            mResources.searchJSONObject("subviews.nav_bar.background_image").apply {
                Utils.getAlternativeResourceUrl(this, "url", baseUrl)?.also {
                    addAsynchronousRequest(it, "subviews.nav_bar.background_image", this)
                }
            }
            mResources.searchJSONObject("subviews.nav_bar.done_button_image_normal").apply {
                Utils.getAlternativeResourceUrl(this, "url", baseUrl)?.also {
                    addAsynchronousRequest(it, "subviews.nav_bar.done_button_image_normal", this)
                }
            }
            mResources.searchJSONObject("subviews.nav_bar.done_button_image_pressed").apply {
                Utils.getAlternativeResourceUrl(this, "url", baseUrl)?.also {
                    addAsynchronousRequest(it, "subviews.nav_bar.done_button_image_pressed", this)
                }
            }
        }
        downloadAdditionalResources()
    }

    override fun handleMetadata(metadata: JSONObject, url: String) {
        // In modal mode metadata is ignored, so the current URL and title stay as they were.
        if (!manager.layoutManager.isModalMode)
            update(url, metadata)
    }

    override fun resourcesDownloaded() {
        super.resourcesDownloaded()
        renderHtml()
    }

    private fun renderHtml() {
        // The view is nulled by cancelDownloadingResources, so rendering stops after a cancel.
        if (view == null) return
        val res = getAsyncState(KEY_TEMPLATE)
        val template = res.value as String
        val bookmarks = database.activeBookmarks
        for (i in bookmarks)
            i.optString("data_url", null)?.let {
                val key: String = String.format(ASYNC_STATE_BOOKMARK_DATA, Utils.realUrl(it, baseUrl))
                val dataRequest: Controller.AsyncState? = getAsyncState(key)
                if (dataRequest != null && dataRequest.value is JSONObject)
                    // The fetched data is merged into each bookmark object returned by
                    // activeBookmarks before rendering.
                    i.putAll(dataRequest.value as JSONObject)
            }
        val html = renderTemplate(template, JSONObject("bookmarks", bookmarks))
        // The template response's URL is used as the base URL, so relative links in the HTML
        // resolve against it.
        view?.htmlView?.loadDataWithBaseUrl(res.response.url, html)
    }

    @NotificationMethod(messages = ["bookmark.add"])
    fun addBookmark() {
        val bookmark = json(
                "url" to currentUrl,
                "title" to currentTitle,
                "category" to metadata?.optString("category", null))
        addBookmark(bookmark, null)
    }

    /**
     * Side effects run only when the database accepts the bookmark. "silent" skips the JavaScript
     * callback, the notification and the HUD. The listener always gets OK, even when nothing was
     * added.
     */
    private fun addBookmark(bookmark: JSONObject, listener: NavigationManager.ActionRequestListener?) {
        if (database.addBookmark(bookmark)) {
            Environment.env["is_bookmarked"] = isBookmarked
            if (!bookmark.optBoolean("silent", false)) {
                // The web view is called from JavaScript only on the UI thread; otherwise that
                // step is skipped.
                if (Utils.isUiThread())
                    view?.htmlView?.loadUrl(String.format("javascript:bookmark_added(%s)", bookmark))
                NotificationCenter.postNotification("bookmark.added", bookmark)
                Utils.createActionUrl("hud", "show", JSONObject(
                        "text", Config.getString(getAddress("lang.label.bookmark_added_message")),
                        "image", "add_bookmark")).also {
                    manager.handleUrl(it)
                }
            }
            invalidateViewCaches()
            updateDeviceDataManager()
        }
        CacheResponse.OK.notifyListener(listener)
    }

    private fun updateDeviceDataManager() {
        if (mod.sendToDeviceData) {
            val bookmarks = database.activeBookmarks
            // An empty list is sent as null rather than an empty array.
            val message = if (bookmarks.isEmpty())
                JSONObject("bookmarks", null)
            else
                JSONObject("bookmarks", bookmarks)
            DeviceDataManager.instance.send(message)
        }
    }

    @NotificationMethod(messages = ["bookmark.delete"])
    fun deleteBookmark() {
        // Uses the fragment-stripped current URL and re-renders the list after deleting.
        deleteBookmark(Utils.removeFragment(currentUrl), true, false, null)
    }

    /**
     * Side effects run only when a bookmark was deleted. "silent" skips the JavaScript callback,
     * the notification and the HUD, while "reload" re-renders. "is_bookmarked" is updated and the
     * listener gets OK whether or not anything was deleted.
     */
    private fun deleteBookmark(bookmark: String?,
                               reload: Boolean,
                               silent: Boolean,
                               listener: NavigationManager.ActionRequestListener?) {
        val bookmarkObj = JSONObject("url", bookmark)
        if (database.deleteBookmark(bookmark)) {
            if (!silent && view != null && Utils.isUiThread()) {
                view?.htmlView?.loadUrl(String.format("javascript:bookmark_deleted(%s)", bookmarkObj.toString()))
            }
            updateDeviceDataManager()
            if (!silent) {
                NotificationCenter.postNotification("bookmark.deleted", bookmarkObj)
                Utils.createActionUrl("hud", "show", JSONObject(
                        "text", Config.getString(getAddress("lang.label.bookmark_deleted_message")),
                        "image", "delete_bookmark")).also {
                    manager.handleUrl(it)
                }
            }
            if (reload)
                renderHtml()
            invalidateViewCaches()
            database.readBookmarks()
        }
        Environment.env["is_bookmarked"] = isBookmarked
        CacheResponse.OK.notifyListener(listener)
    }

    private val isBookmarked: Boolean
        get() {
            // update stores currentUrl with mod.bookmarksBaseUrl removed, so it is resolved
            // against that base again before the lookup.
            val url = Utils.realUrl(currentUrl, mod.bookmarksBaseUrl)
            return database.isBookmarked(url)
        }

    @NotificationMethod(messages = ["app.launch", "app.launch_from_background"])
    fun convertBookmarks() {
        // Returns without doing anything when no conversion_map_url is configured. The converter
        // records progress under "bookmarks_version" in the controller's preferences.
        val conversionMapUrl = Config.opt(getAddress("conversion_map_url")) as String? ?: return
        val converter = Converter(prefs(), PREFERENCES_KEY)
        converter.convert(conversionMapUrl) {
            database.convert(converter, it)
        }
    }

    @Synchronized
    override fun cancelDownloadingResources() {
        super.cancelDownloadingResources()
        // Nulling the view makes any later renderHtml return early.
        view = null
    }

    private fun update(url: String, metadata: JSONObject?) {
        this.currentUrl = Utils.removeFragment(url.replace(mod.bookmarksBaseUrl, ""))
        Environment.env["is_bookmarked"] = isBookmarked
        currentTitle = null
        // Title priority is bookmark_name, then title, then mod.defaultTitle.
        currentTitle = metadata?.optString("bookmark_name", null)
        if (currentTitle == null)
            currentTitle = metadata?.optString("title", null)
        if (currentTitle == null)
            currentTitle = mod.defaultTitle

        this.metadata = metadata
    }

    @NotificationMethod(messages = ["bookmark.change_url"])
    fun onChangeUrl(appMessage: NotificationCenter.AppMessage) {
        // The message needs a "bookmark_url". Its "meta" object, or null, replaces the current
        // metadata.
        val url = appMessage.extra.optString("bookmark_url", null) ?: return
        metadata = appMessage.extra.optJSONObject("meta")
        update(url, metadata)
    }

    override fun handleAction(action: String,
                              params: JSONObject,
                              sessionTag: Any?,
                              listener: NavigationManager.ActionRequestListener?) {
        when (action) {
            "toggle" -> {
                // Toggle deletes currentUrl as stored, not reloading the list, and adds with the
                // current title and metadata category.
                if (isBookmarked)
                    deleteBookmark(currentUrl, false, false, listener)
                else {
                    val bookmark = json(
                            "url" to currentUrl,
                            "title" to currentTitle,
                            "category" to metadata?.optString("category", null))
                    addBookmark(bookmark, listener)
                }
            }
            "get" -> {
                val limit = params.optInt("limit", Integer.MAX_VALUE)
                val category = params.optString("category", null)
                getBookmarks(limit, category, listener)
            }
            "delete" -> {
                // Delete and add default to the current URL and title. Add copies all params, so
                // any extra keys such as "silent" reach addBookmark.
                val url = params.optString("url", currentUrl)
                val silent = params.optBoolean("silent", false)
                deleteBookmark(url, false, silent, listener)
            }
            "add" -> {
                val bookmark = JSONObject(params)
                bookmark["url"] = params.optString("url", Utils.removeFragment(currentUrl))
                bookmark["title"] = params.optString("title", currentTitle)
                bookmark["category"] = params.optString("category", metadata?.optString("category", null))
                addBookmark(bookmark, listener)
            }
            else -> listener.setResponse(CacheResponse.NOT_FOUND)
        }
    }

    private fun getBookmarks(limit: Int, category: String?, listener: NavigationManager.ActionRequestListener?) {
        val all = database.activeBookmarks
        // A null category keeps every bookmark. The list is then cut to the first limit entries;
        // for example, 5 matches with limit 3 return the first 3.
        val res = all.filter { category == null || it.optString("category", null) == category }
        val resList = res.subList(0, Math.min(limit, res.size))
        val resJsonArray = JSONArray(resList)

        // The bookmarks are returned as a JSON array body with status 200.
        listener.setResponse(CacheResponse("get", resJsonArray.bytes, 200, "application/json"))
    }

    companion object {
        private const val KEY_TEMPLATE = "template"
        private const val PREFERENCES_KEY = "bookmarks_version"
        /**
         * Format string for the per-bookmark data keys, filled with the resolved data_url.
         */
        private const val ASYNC_STATE_BOOKMARK_DATA = "bookmark_data_%s"
    }
}
