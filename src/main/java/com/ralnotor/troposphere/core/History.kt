/*
 * Keeps a navigation back stack of page state objects for each named channel, and turns jump
 * requests (back, current or a new URL) into a state that carries a transition object. add()
 * receives each loaded CacheResponse. It may record a recently-viewed entry and post a channel
 * change, then pushes the response state onto the current stack unless the transition was modal or
 * back, or the URL repeats the top entry. getJumpState() pops or reads that stack and calls
 * findTransition(), which applies the "transitions" rules that parseTransitions() precompiled.
 * add() and getJumpState() publish disallow_back to Environment.env, and the recently-viewed JSON
 * list is read through WebCache and written through Localstorage.
 */
package com.ralnotor.troposphere.core

import android.graphics.Color
import android.view.View
import androidx.core.text.HtmlCompat
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.Localstorage
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.interfaces.ActionHandler
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import java.util.regex.Pattern
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

class History(val listener: HistoryListener) : ActionHandler {

    /**
     * Called only from getJumpState, when a back jump finds one or no state in the current
     * channel; getJumpState then returns null.
     */
    interface HistoryListener {
        fun onHistoryEmpty()
    }

    /**
     * Maps the HTML-decoded channel name to its stack; setChannel creates stacks on first use and
     * nothing here removes them.
     */
    private val channels: HashMap<String, ArrayList<JSONObject>>
    /**
     * The same list instance that channels holds, so pushes and pops through it also change the
     * stored channel.
     */
    private lateinit var currentChannel: ArrayList<JSONObject>
    private lateinit var channel: String
    /**
     * Read once at construction; when false, add never switches channel and every state goes to
     * the default stack.
     */
    private val channelsEnabled: Boolean
    /**
     * Rule objects in this array are modified in place by parseTransitions, so their "regex"
     * values become compiled Patterns that findTransition casts.
     */
    private var matchList: JSONArray? = null

    init {
        channels = HashMap()
        channelsEnabled = Config.opt("history_channels_enabled", false) as Boolean
        // Must run in init because currentChannel and channel are lateinit and every public member
        // reads them.
        setChannel(DEFAULT_CHANNEL)
        parseTransitions()
    }

    private fun setChannel(name: String) {
        // The name is HTML-decoded first, so "a&amp;b" and "a&b" select the same stack.
        val channelName = HtmlCompat.fromHtml(name, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        val channel = channels[channelName]
        if (channel == null) {
            currentChannel = ArrayList()
            channels[channelName] = currentChannel
        } else {
            currentChannel = channel
        }
        this.channel = channelName
    }

    fun add(response: CacheResponse) {
        val meta = response.metadata
        // A missing "history" object skips the recently-viewed and channel handling, but the
        // response can still be pushed below.
        var match: JSONObject? = meta.optJSONObject("history")
        if (match != null) {
            if (match.optBoolean("ignore")) return
            // The recently-viewed entry is written before the modal/back filter, so it is recorded
            // even for responses that are not pushed; the URL has its fragment removed.
            if (match.optBoolean("add_to_recently_viewed", false)) {
                val title = meta.optString("title", "")
                val categ = meta.optString("category", null)
                val url = Utils.removeFragment(response.location)
                addEntry(title, categ, url)
            }
            // Posted whether or not channels are enabled, and before the transition filter.
            val channelName = match.optString(CHANNEL, null)
            if (channelName != null) {
                NotificationCenter.postNotification("history.channel_changed", CHANNEL, channelName)
            }
        }
        // Reads the "type" of the "transition" object that getJumpState stored in this state.
        val transitionType = getTransitionType(response.state)
        if (!shouldAddToHistory(transitionType)) {
            return
        }

        var name: String? = null
        if (match != null) {
            name = match.optString("name", null)
            // The channel switch happens only after the filter, so a modal or back response never
            // changes the current channel.
            if (channelsEnabled) {
                val newChannel = match.optString(CHANNEL, null)
                if (newChannel != null) setChannel(newChannel)
            }
        }
        // If the top entry has the same url, as on a reload, the stack is left unchanged and
        // updateEnvironment is skipped.
        if (!currentChannel.isEmpty() && currentChannel[currentChannel.size - 1][URL] == response.location) {
            // refresh
            return
        }

        if (name == null) name = ""
        // The state map itself is pushed with "history_name" (empty if absent) and "url" keys
        // added to it.
        response.state["history_name"] = name
        response.state[URL] = response.location
        currentChannel.add(response.state)
        updateEnvironment()
    }

    private fun shouldAddToHistory(transitionType: String?): Boolean {
        // A null type counts as a normal forward navigation.
        return "modal" != transitionType && "back" != transitionType
    }

    /**
     * Unlike the isBackPossible property, this checks the channel the response would land in.
     * Example: a stack holding one entry for a different URL gives true, because pushing this
     * response would make two entries.
     */
    fun isBackPossible(response: CacheResponse): Boolean {
        var channelName: String? = null
        if (channelsEnabled) {
            val meta = response.metadata
            if (meta != null) {
                val match = meta.optJSONObject("history")
                if (match != null) {
                    channelName = match.optString(CHANNEL, null)
                }
            }
        }
        if (channelName == null) {
            channelName = channel
        }
        val channel = channels[channelName]
        if (channel == null || channel.isEmpty()) return false
        val size = channel.size
        if (size > 1) return true
        // With a single entry, a back or modal response will not be pushed, so no back step would
        // be possible.
        val transitionType = getTransitionType(response.state)
        if ("back" == transitionType || "modal" == transitionType) return false
        return channel[size - 1][URL] != response.location
    }

    val isBackPossible: Boolean
        get() = currentChannel.size > 1
    val isEmpty: Boolean
        get() = currentChannel.isEmpty()

    fun size(): Int {
        return currentChannel.size
    }

    // Return null -> failure; do not navigate
    fun getJumpState(url: String?): JSONObject? {
        val jump = JSONObject()
        // curPos is -1 for an empty stack, and prevLayer then stays -1; a top state without
        // transition.layer gives 0.
        val curPos = currentChannel.size - 1
        var prevState: JSONObject? = null
        var prevLayer = -1
        if (curPos >= 0) {
            prevState = currentChannel[curPos]
            prevLayer = (currentChannel[curPos].search("transition.layer", 0) as Number).toInt()
        }
        val state: JSONObject
        if (BACK_URL == url) {
            // A back jump needs at least two entries.
            if (currentChannel.size <= 1) {
                listener.onHistoryEmpty()
                return null
            }
            // Example: stack [A,B,C] gives curPos 2, so C is removed and state is B, which stays
            // on the stack.
            currentChannel.removeAt(curPos) // remove current
            state = currentChannel[curPos - 1]
            if (prevState != null) {
                // The popped page's own back transition is passed on under "back".
                jump["back"] = prevState.search("transition.back") // use the removed state's back transition
            }
            jump["type"] = "back"
            jump["is_back_jump"] = true
        } else if (CURRENT_URL == url) {
            if (currentChannel.size == 0) {
                return null
            }
            state = currentChannel[curPos]
        } else {
            // A new URL gets a fresh state that is not pushed here.
            state = JSONObject(URL, url)
        }
        updateEnvironment()
        val newUrl = state.getString(URL)
        val transition = findTransition(newUrl)
        // Jump keys override rule keys, so a back jump's "type" replaces a rule's type.
        transition.putAll(jump)
        // The layer comparison runs only when the stack is non-empty and can override even type
        // "back". Example: prevLayer 1 and rule layer 2 give "layer_up", while equal layers keep
        // the type.
        if (transition.has("layer")) {
            if (currentChannel.isNotEmpty()) {
                val newLayer = transition.getInt("layer")
                if (newLayer > prevLayer) {
                    transition["type"] = "layer_up"
                }
                if (newLayer < prevLayer) {
                    transition["type"] = "layer_down"
                }
            }
        }
        // For back and current jumps this state is the stack entry itself, so the transition stays
        // stored on it.
        state["transition"] = transition
        return state
    }

    private fun updateEnvironment() {
        var history = Environment.env.optJSONObject("history")
        if (history == null) {
            history = JSONObject()
            Environment.env["history"] = history
        }
        history["disallow_back"] = !isBackPossible
    }

    private fun findTransition(url: String): JSONObject {
        // The path is passed through Utils.unifyPath before regex matching.
        val nurl = Utils.unifyPath(url)
        var match: Boolean
        val transition = JSONObject()
        var bg: JSONObject? = null
        transition["color"] = Color.WHITE

        try {
            if (matchList != null) {
                val len = matchList!!.size
                // Rules are checked in order and every matching rule is applied, so later rules
                // overwrite earlier keys.
                for (i in 0 until len) {
                    val pair = matchList!![i] as JSONObject
                    val values = pair["match"] as JSONObject?
                    if (values != null) {
                        match = true
                        // All recognised keys must match; a rule whose match object is empty or
                        // has only unknown keys matches every URL.
                        for (key in values.keys) {
                            val o = values[key]
                            var m: Boolean
                            if (key == "regex") {
                                // find() succeeds when the pattern matches any part of the path.
                                m = (o as Pattern).matcher(nurl).find()
                            } else if (key == "layout") {
                                m = o == "tablet" && Utils.isTablet() || o == "phone" && !Utils.isTablet()
                            } else {
                                // unknown keys do not affect the match
                                continue
                            }
                            match = match and m
                        }
                        if (match) {
                            val trobj = pair["transition"] as JSONObject?
                            if (trobj != null) {
                                // Copying means later writes to transition, such as the layer
                                // type, do not alter the configured rule.
                                transition.putAll(Utils.deepCopy(trobj) as Map<String, Any?>)
                                bg = trobj["background"] as JSONObject?
                                if (bg != null) {
                                    if (bg.containsKey("color")) {
                                        val c = Utils.string2color(bg["color"] as String?)
                                        transition["color"] = c
                                    }
                                    if (bg.containsKey("image")) {
                                        transition["image"] = bg["image"]
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: ClassCastException) {
        }
        // A ClassCastException stops the remaining rules but keeps what was already applied.
        return transition
    }

    private fun parseTransitions() {
        // Runs once from init.
        matchList = Config.getArray("transitions")
        if (matchList != null) {
            try {
                val len = matchList!!.size
                for (i in 0 until len) {
                    val pair = matchList!!.getJSONObject(i)
                    // Only "regex" strings are replaced with compiled Patterns; a
                    // ClassCastException aborts the remaining rules.
                    val values = pair.getJSONObject("match")
                    if (values != null) {
                        for (key in values.keys) {
                            when (key) {
                                "regex" -> values[key] = Pattern.compile(values.getString(key!!))
                            }
                        }
                    }
                }
            } catch (ex: ClassCastException) {
            }
        }
    }

    fun clearViewCache() {
        // Destroys the views saved under back_view in states of every channel, and removes the key
        // so a view is not destroyed twice.
        for (entry in channels.values) {
            if (entry == null) continue
            for (state in entry) {
                val view = state[BACK_VIEW] as View?
                if (view != null) {

                    Utils.destroyView(view)
                    state.remove(BACK_VIEW)
                }
            }
        }
    }

    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?, requestListener: NavigationManager.ActionRequestListener?) {
        if ("get_recently_viewed" == action) {
            val category = params.optString("category", null)
            // The filtered list is returned as JSON bytes with status 200.
            val recentlyViewed = JSONArray(getRecentlyViewed(category))
            Utils.notifyAsyncListener(requestListener, CacheResponse("get_recently_viewed", recentlyViewed.bytes, 200, "application/json"))
        } else if ("remove_recently_viewed" == action) {
            val url = params.optString(URL, null)
            // Without a url, the whole recently-viewed list is removed from Localstorage.
            if (url == null) {
                Localstorage.remove(RECENTLY_VIEWED_URL)
            } else {
                removeEntry(url)
            }
            Utils.notifyAsyncListener(requestListener, CacheResponse.OK)
        } else {
            // Unknown actions answer NOT_FOUND.
            Utils.notifyAsyncListener(requestListener, CacheResponse.NOT_FOUND)
        }
    }

    fun getRecentlyViewed(category: String?): List<JSONObject> {
        val rv = WebCache.getInstance().get(RECENTLY_VIEWED_URL)
        // A non-200 read gives an empty list.
        val recentlyViewed = (if (rv.statusCode == 200) Utils.json2list(rv.stringValue) else JSONArray()).toJSONList()
        val fltr: MutableList<JSONObject> = ArrayList()
        for (entry in recentlyViewed) {
            // A null category returns all entries; otherwise only entries with an equal category
            // are kept, and entries without one are excluded.
            if (category != null) {
                val cat = entry["category"]
                if (cat != category) continue
            }
            fltr.add(entry)
        }
        return fltr
    }

    private fun removeEntry(url: String) {
        val rv = WebCache.getInstance().get(RECENTLY_VIEWED_URL)
        val recentlyViewed = if (rv.statusCode == 200) Utils.json2list(rv.stringValue) else JSONArray()
        // Only the first matching entry is removed, and the list is written back even when nothing
        // matched.
        for (i in 0 until recentlyViewed.size) {
            val entry = recentlyViewed.getJSONObject(i)
            if (entry[URL] as String? == url) {
                recentlyViewed.removeAt(i)
                break
            }
        }
        val b = recentlyViewed.toString().toByteArray()
        Localstorage.put(RECENTLY_VIEWED_URL, b)
    }

    fun addEntry(title: String, category: String?, url: String) {
        val entry = JSONObject()
        entry["title"] = title
        entry["category"] = category
        entry[URL] = url
        val rv = WebCache.getInstance().get(RECENTLY_VIEWED_URL)
        // The URL is moved to the front: any old entry with it is removed, and the new one is
        // inserted at index 0.
        val recentlyViewed = if (rv.statusCode == 200) Utils.json2list(rv.stringValue) else JSONArray()
        for (i in 0 until recentlyViewed.size) {
            if (url == recentlyViewed.getJSONObject(i)[URL] as String?) {
                recentlyViewed.removeAt(i)
                break
            }
        }
        recentlyViewed.add(0, entry)
        // Keeps at most 10 entries with the same category as the new one, with null categories
        // forming their own group; other categories are untouched.
        var num = 10
        val drop: MutableList<JSONObject> = ArrayList()
        for (e in recentlyViewed.toJSONList()) {
            val cat = e.optString("category", null)
            if (cat == null && category == null || category != null && category == cat) {
                // Post-decrement means the first ten entries in the group see num from 10 to 1, so
                // the eleventh and later are dropped.
                if (num-- <= 0) drop.add(e)
            }
        }
        recentlyViewed.removeAll(drop)
        val b = recentlyViewed.toString().toByteArray()
        Localstorage.put(RECENTLY_VIEWED_URL, b)
    }

    companion object {
        const val TAG = "history"
        const val URL = "url"
        /**
         * Marker URLs compared in getJumpState; they are not fetched there.
         */
        const val BACK_URL = "http://troposphere/history/back"
        const val CURRENT_URL = "http://troposphere/history/current"
        const val BACK_VIEW = "back_view"
        private const val CHANNEL = "channel"
        private const val DEFAULT_CHANNEL = "default"
        const val RECENTLY_VIEWED_URL = "http://localstorage/user/history/recently_viewed.json"
        /**
         * Returns null when the state has no transition map or the map has no type.
         */
        private fun getTransitionType(state: HashMap<String, Any>): String? {
            val trobj = state["transition"] as HashMap<String, Any>? ?: return null
            return trobj["type"] as String?
        }
    }
}
