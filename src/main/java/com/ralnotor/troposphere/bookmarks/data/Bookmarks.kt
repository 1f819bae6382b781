/*
 * Keeps the user's bookmark list as a JSON array in local storage and republishes it after every
 * change. Stored entries hold URLs made relative to the base URL, a status and a modification date
 * in seconds. Deletions are normally soft: the status becomes "deleted" so the deletion can spread
 * to other devices. Each mutating method writes the whole array back to local storage and calls
 * readBookmarks to rebuild the in-memory view. When online mode created a FirebaseBookmarks, the
 * method then hands it the full array for upload.
 */
package com.ralnotor.troposphere.bookmarks.data

import com.ralnotor.troposphere.bookmarks.BookmarksController
import com.ralnotor.troposphere.cache.Localstorage
import com.ralnotor.troposphere.utils.Converter
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.getOrCreate
import com.ralnotor.troposphere.utils.json
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

class Bookmarks(val controller: BookmarksController) {
    private val baseUrl = controller.mod.bookmarksBaseUrl
    /**
     * Raw stored entries with relative URLs, including soft-deleted ones; readBookmarks assigns
     * this.
     */
    lateinit var bookmarks: JSONArray
    /**
     * New JSONObject instances built from each non-deleted entry, with the url rewritten to
     * absolute form.
     */
    lateinit var activeBookmarks: List<JSONObject>

    private var firebaseBookmarks: FirebaseBookmarks?

    init {
        // readBookmarks must run before FirebaseBookmarks is created, because that object's login
        // listener may call synchronize with this.bookmarks right away.
        readBookmarks()
        firebaseBookmarks = if (controller.mod.onlineMode) { FirebaseBookmarks(controller, this) } else { null }
    }

    fun readBookmarks() {
        bookmarks = getBookmarkList()
        activeBookmarks = bookmarks.toJSONList().filter {
            it.opt("status") != "deleted"
        }.map { bookmark ->
            val bookmark = JSONObject(bookmark)
            bookmark.apply {
                put("url", absolute(bookmark.getString("url")))
            }
        }
        // Publishes the filtered list under the "list" key of the environment's "bookmarks" entry.
        Environment.env.getOrCreate("bookmarks")["list"] = activeBookmarks
    }


    private fun absolute(url: String): String {
        return Utils.realUrl(url, baseUrl)
    }

    /**
     * Goes through absolute first so relative and absolute input give the same stored form, then
     * removes every occurrence of baseUrl.
     */
    private fun relative(url: String): String {
        return absolute(url).replace(baseUrl, "")
    }

    private fun getBookmarkList(): JSONArray {
        // Missing or empty storage yields an empty array rather than a parse error.
        val bm = Localstorage.get("http://localstorage/user/bookmarks")
        return if (bm != null && !bm.isEmpty()) {
            JSONArray(String(bm))
        } else {
            JSONArray()
        }
    }

    /**
     * Compares the absolute form of each stored url with the argument, so callers pass an absolute
     * URL; entries without a url or marked deleted never match.
     */
    fun isBookmarked(url: String): Boolean {
        for(bookmark in bookmarks.toJSONList()) {
            if (bookmark.optString("url", null)?.let(this::absolute) == url && bookmark.optString("status") != "deleted") {
                return true
            }
        }
        return false
    }

    /**
     * Matches on the relative form and stops at the first match. With force the entry is removed
     * outright, as a remote deletion requires; otherwise it stays with status "deleted" and a
     * fresh date so the deletion can sync. Returns false and writes nothing when no entry matches.
     */
    fun deleteBookmark(url: String?, force: Boolean = false): Boolean {
        val rurl = url?.let(this::relative)
        var exist = false
        for(bookmark in bookmarks.toJSONList()) {
            if (bookmark.optString("url") == rurl) {
                exist = true
                if (force) {
                    bookmarks.remove(bookmark)
                } else {
                    bookmark.apply {
                        put("status", "deleted")
                        put("modification_date", modificationDate())
                    }
                }
                break
            }
        }
        if (exist) {
            Localstorage.put("http://localstorage/user/bookmarks", bookmarks.getBytes())
            readBookmarks()
            firebaseBookmarks?.synchronize(bookmarks)
        }
        return exist
    }

    /**
     * Searches the raw array, so the url must equal the stored value exactly, and a soft-deleted
     * entry can be returned.
     */
    fun getBookmark(url: String): JSONObject? {
        return bookmarks.toJSONList().find {
            it["url"] == url
        }
    }

    /**
     * Empties storage and the in-memory views without calling synchronize.
     */
    fun clear() {
        Localstorage.put("http://localstorage/user/bookmarks", JSONArray().getBytes())
        readBookmarks()
    }

    /**
     * Seconds since the epoch, the unit compared against remote modification dates.
     */
    private fun modificationDate() = (System.currentTimeMillis() / 1000)

    /**
     * For each entry with a url, looks up the conversion map for the entry's stored version
     * (default "0.0") using the url without its fragment. On a hit, it rewrites the url and date
     * and queues a "deleted" entry for the old url so other devices drop it. Every entry with a
     * url gets the current project version, hit or not.
     */
    fun convert(converter: Converter, map: JSONObject) {
        val projectVersion = Utils.getProjectVersion()
        val deleteBookmarks = mutableListOf<JSONObject>()
        for (i in 0 until bookmarks.length()) {
            val bookmark = bookmarks.getJSONObject(i)
            val url = Utils.removeFragment(bookmark.optString("url", null))
            if (url != null) {
                val version = bookmark.optString("version", "0.0")
                bookmark.apply {
                    put("version", projectVersion)
                }
                converter.getConversionMap(version, map)?.optString(url, null)?.let { newURL ->
                    deleteBookmarks.add(json(
                            "url" to bookmark["url"],
                            "status" to "deleted",
                            "version" to Utils.getProjectVersion()
                    ))
                    bookmark.apply {
                        put("url", newURL)
                        put("modification_date", modificationDate())
                    }
                }
            }
        }
        // The queued entries are appended after the loop, so the loop never visits them.
        bookmarks.addAll(deleteBookmarks)
        Localstorage.put("http://localstorage/user/bookmarks", bookmarks.getBytes())
        readBookmarks()
        firebaseBookmarks?.synchronize(bookmarks)
    }

    /**
     * Copies the input, strips "source" and "silent", stores the url in relative form and marks it
     * "added". A version or modification_date already in the input is kept, so a remote entry
     * keeps its timestamp. synchronize=false is used for entries that came from Firebase, so they
     * are not uploaded again. Always returns true.
     */
    fun addBookmark(json: JSONObject, synchronize: Boolean = true): Boolean {
        val bookmark = JSONObject(json)
        val url = relative(bookmark.getString("url"))
        
        bookmark.remove("source")
        bookmark.remove("silent")

        bookmark.apply {
            put("url", url)
            put("version", json.optString("version", Utils.getProjectVersion()))
            put("status", "added")
            put("modification_date", json.optLong("modification_date", modificationDate()))
        }

        // Matching uses the relative url, so an existing entry for the same url, soft-deleted or
        // not, is replaced and the new one goes first.
        bookmarks.toJSONList().firstOrNull {
            it.get("url") == url
        }?.let {
            bookmarks.remove(it)
        }

        bookmarks.add(0, bookmark)
        Localstorage.put("http://localstorage/user/bookmarks", bookmarks.getBytes())
        readBookmarks()
        if (synchronize) {
            firebaseBookmarks?.synchronize(bookmarks)
        }
        return true
    }
}
