/*
 * Builds, reuses and lays out the action-bar buttons for the left and right button arrays from the
 * mod. createButtons makes one BadgeButton per name and wires its icon through getBackground.
 * Icons are observable fields filled by asynchronous requests and combined with
 * ButtonIconSelector. invalidate rebuilds both containers from the metadata action items whenever
 * those items, the refresh counter or the search-bar icon blocking change. hideButton, showButton
 * and showSearch edit the action items and set them again, which relays out the bar through that
 * observer.
 */
package com.ralnotor.troposphere.actionbar.view

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ObservableField
import com.ralnotor.troposphere.actionbar.ActionBarController
import com.ralnotor.troposphere.actionbar.Mod
import com.ralnotor.troposphere.actionbar.R
import com.ralnotor.troposphere.actionbar.interfaces.SearchBar
import com.ralnotor.troposphere.cache.combine
import com.ralnotor.troposphere.cache.map
import com.ralnotor.troposphere.cache.observe
import com.ralnotor.troposphere.cache.request
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.dp
import com.ralnotor.troposphere.views.BadgeButton
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/*Android action buttons inflater/controller
* */

internal class Buttons(private val controller: ActionBarController, metadata: ObservableField<JSONObject>) {

    private val searchBarState : ObservableField<SearchBar?> = controller.searchBarState
    private val mod: Mod = controller.mod
    /**
     * The lambda supplies an empty JSONArray for the "action_bar.action_items" path in the
     * metadata.
     */
    private val actionItems = metadata.map("action_bar.action_items") { -> JSONArray() }
    /**
     * True only when a search bar exists that does not use an icon. In that case addButton drops
     * buttons that appear only because they are omnipresent.
     */
    private val iconsBlocked: ObservableField<Boolean?> = controller.searchBarState.map(IconsBlockedBySearchBar)

    private val leftContainer: ViewGroup = controller.view.findViewById(R.id.left_container)
    private val rightContainer: ViewGroup = controller.view.findViewById(R.id.right_container)

    /**
     * Keyed by button name and filled only in createButtons. Because a name's button is reused,
     * its click listener and badge observers are attached once.
     */
    var actionButtons: MutableMap<String, BadgeButton> = mutableMapOf()
    /**
     * Created lazily by badge(), so setBadge works even before a button with that name exists.
     */
    private val badges: MutableMap<String, ObservableField<String>> = mutableMapOf()

    private val icons: MutableMap<String, ObservableField<Drawable>> = mutableMapOf()
    /**
     * Keyed by name plus ITEM_EXTERNAL_SUFFIX and shared by setState and getBackground, so a state
     * set early is still seen when the icon is wired.
     */
    private val externalStates: MutableMap<String, ObservableField<ExternalState>> = mutableMapOf()

    /**
     * Incremented by refresh(). It triggers invalidate and is also an input to every icon combine.
     */
    private val refresh = ObservableField(0)
    /**
     * Bumped at the end of each invalidate. It is an input to every icon combine, so icons are
     * chosen again after each layout.
     */
    var state = ObservableField(0)
    var back = ObservableField<Drawable>()

    /**
     * Set once a search button is laid out and never reset in this class. searchButtonDict, by
     * contrast, is cleared on every invalidate.
     */
    var hasSearch = false
    var searchButtonDict: JSONObject? = null

    private val listener: View.OnClickListener = View.OnClickListener {
        // The tag holds the target URL. It is set in createButtons and may be overridden in
        // layoutButtons or showButton; a null tag does nothing.
        val url = it.tag as String?
        if (url != null) {
            controller.manager.handleUrl(url)
        }
    }

    /**
     * Set through setState. A null value means no override, which lets ButtonIconSelector use the
     * selected_condition or the state list.
     */
    enum class ExternalState {
        NORMAL, SELECTED
    }

    init {
        // Left and right arrays feed the same name-keyed button map, so a name in both shares one
        // view.
        mod.leftButtons.observe { createButtons(it) }
        mod.rightButtons.observe { createButtons(it) }
        actionItems.observe { invalidate() }
        refresh.observe { invalidate() }
        iconsBlocked.observe { invalidate() }
    }

    /**
     * A null array is ignored, and every entry must have a "name".
     */
    private fun createButtons(buttons: JSONArray?) {
        buttons ?: return
        for (buttonJson in buttons.toJSONList().filterNotNull()) {
            val name = buttonJson.getString("name")
            when (name) {
                "back" -> buttonJson.getBackground { back.set(it) }
                "menu" -> continue // 'menu' buttons get no action button
            }

            // A view is created only for a name not seen before, which is what limits the
            // observers below to one per button.
            val button = actionButtons.getOrPut(name) {
                BadgeButton(controller, null, R.attr.toolbarNavigationButtonStyle).also { button ->
                    button.setOnClickListener(listener)

                    badge(name).observe { button.badge = it }
                    mod.badgeConfig.observe { button.setBadgeConfig(it) }
                }
            }
            buttonJson.getBackground { button.setImageDrawable(it) }

            // This is the default URL. layoutButtons replaces it with the action item's "url" when
            // one is given.
            button.tag = Utils.realUrl(buttonJson.optString("url"))
        }
    }

    /**
     * The icon fields are keyed by the button name plus a suffix, so calls for the same name share
     * and update the same fields. The two requests fill them asynchronously, and each fill reruns
     * the combine.
     */
    private fun JSONObject.getBackground(callback: (Drawable?) -> Unit) {
        val name = getString("name")

        // Loading original and selected button icons
        val imageNormalUrl = getUrl("image_normal_state", null)
        val imageSelectedUrl = getUrl("image_selected_state", null)

        val normalIcon = icons.getOrPut(name + ITEM_NORMAL_SUFFIX) { ObservableField() }
        val selectedIcon = icons.getOrPut(name + ITEM_SELECTED_SUFFIX) { ObservableField() }
        val externalState = externalStates.getOrPut(name + ITEM_EXTERNAL_SUFFIX) { ObservableField() }
        val tint = optString("tint", null)

        imageNormalUrl?.let {
            // Setting default icon if we have one
            request(it) { normalIcon.set(it.value as Drawable?) }
        }
        imageSelectedUrl?.let {
            // Setting selected icon if we have one
            request(it) { selectedIcon.set(it.value as Drawable?) }
        }

        // The argument order matches ButtonIconSelector: external state, normal icon, selected
        // icon, refresh counter, layout counter.
        externalState.combine(normalIcon, selectedIcon, refresh, state, ButtonIconSelector(this, tint, callback))
    }

    fun refresh() {
        refresh.increase()
    }

    private fun invalidate() {
        searchButtonDict = null
        // With no search bar, focus counts as false.
        val hasFocus = searchBarState.get()?.hasFocus() ?: false
        layoutButtons(mod.leftButtons.get(), leftContainer, hasFocus)
        layoutButtons(mod.rightButtons.get(), rightContainer, hasFocus)
        // A 16dp left inset is used only when there are left buttons, the device is not a tablet,
        // no back arrow is shown and there is no drawer layout. For example, a phone with one left
        // button and no drawer gets 16dp; a tablet gets 0.
        leftContainer.setPadding(
            if (mod.leftButtons.get()?.isNotEmpty() == true && !Utils.isTablet && !controller.showBackArrow
                && controller.manager.layoutManager.drawerLayout == null) {
                16.dp()
            } else {
                0
            }, 0, 0, 0)

        controller.setHomeUpIcon()

        state.increase()
    }

    private fun layoutButtons(buttons: JSONArray?, container: ViewGroup, hasFocus: Boolean) {
        // The container is emptied first so that each layout re-adds buttons in array order.
        // Entries with no created view, such as "menu", are skipped.
        container.removeAllViews()
        buttons?.let {
            (0 until it.size).forEach {
                val buttonDict = buttons.optJSONObject(it) ?: return@forEach
                val name = buttonDict.getString("name")

                actionButtons[name]?.let { buttonView ->
                    var url = Utils.realUrl(buttonDict.optString("url"))

                    val isOmnipresent = buttonDict.optBoolean("is_omnipresent")
                    var isVisible = false
                    var isHide = false
                    var item: JSONObject? = null

                    // The first action item with this name decides visibility and url
                    (actionItems.get() ?: emptyList<Any>()).firstOrNull {
                        when (it) {
                            is JSONObject -> it.getString("name") == name
                            else -> it == name
                        }
                    }?.let { found ->
                        isVisible = true
                        item = found as? JSONObject
                        item?.let {
                            val visText = it.optString("visibility_criteria", null)
                            isVisible = visText?.let { it ->
                                Environment.env.searchBoolean(it, false)!!
                            } ?: true

                            isHide = it.optBoolean("hidden")

                            url = it.optString("url", url)
                        }
                    }

                    var button: BadgeButton? = buttonView
                    // Non-hidden names starting with "search" are replaced by the view
                    // controller.showSearch returns, even when no action item matched, in which
                    // case item is null. If it returns null, nothing is added.
                    if (!isHide && name.startsWith("search")) {
                        searchButtonDict = item
                        hasSearch = true
                        button = controller.showSearch(item, buttonDict, name, hasFocus)
                    }
                    // An omnipresent button shows without a matching action item, but "hidden"
                    // still wins. For example, ["share"] shows share, while
                    // {"name":"share","hidden":true} shows nothing.
                    if (!isHide && (isVisible || isOmnipresent) && button != null) {
                        button.tag = url
                        // Android throws when adding a view that already has a parent, so views
                        // already placed are left where they are.
                        if (button.parent == null) {
                            addButton(container, button, isVisible)
                        }
                    }
                }
            }
        }
    }

    private fun addButton(container: ViewGroup, view: BadgeButton, forceVisibility: Boolean) {
        // When the search bar blocks icons, only buttons listed in the action items are added.
        if (iconsBlocked.get() == true && !forceVisibility) return
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setBadge(name: String, text: String?) {
        // The observer attached in createButtons copies the text onto the button's badge.
        badge(name).set(text)
    }

    private fun badge(name: String) = badges.getOrPut(name) { ObservableField() }

    fun hideButton(name: String) {
        val actionItems = actionItems.get() ?: JSONArray()
        var isMarked = false
        // An object entry is marked hidden in place. A plain string entry is removed, and since
        // isMarked stays false, it is re-added below as {"name","hidden":true}. Wrapping the
        // result in a new JSONArray makes the set count as a change.
        for (button in actionItems) {
            if (button is JSONObject && button.getString("name") == name) {
                button["hidden"] = true
                isMarked = true
                break
            } else if (button == name) {
                actionItems.remove(button)
                break
            }
        }
        if (!isMarked) {
            // An absent name is appended as a hidden object.
            actionItems.add(JSONObject("name", name, "hidden", true))
        }
        this.actionItems.set(JSONArray(actionItems))
    }

    fun setState(name: String, state: String) {
        // Only the exact string "image_selected_state" selects; any other string gives NORMAL.
        val stateTag = if (state == ITEM_SELECTED_SUFFIX) ExternalState.SELECTED else ExternalState.NORMAL
        externalStates.getOrPut(name + ITEM_EXTERNAL_SUFFIX) { ObservableField() }.set(stateTag)
    }

    fun showButton(name: String, actionUrl: String?) {
        // Nothing changes unless a button with this name was created; a non-null URL is applied to
        // the view at once.
        val actionButton = actionButtons[name] ?: return
        if (actionUrl != null) {
            actionButton.tag = actionUrl
        }
        val actionItems = actionItems.get() ?: JSONArray()
        var isShown = false
        for (button in actionItems) {
            if (button is JSONObject && button.getString("name") == name) {
                // Removing "hidden" leaves any existing "url" on the entry. A plain string entry,
                // or no entry at all, becomes {"name","url":actionUrl}.
                button.remove("hidden")
                isShown = true
                break
            }  else if (button == name) {
                actionItems.remove(button)
                break
            }
        }
        if (!isShown) {
            actionItems.add(JSONObject("name", name, "url", actionUrl))
        }
        this.actionItems.set(JSONArray(actionItems))
    }

    fun showSearch(name: String?) {
        // Same edit as hideButton but with hidden set to false, so a search entry that was hidden
        // becomes laid out again.
        actionButtons[name] ?: return
        val actionItems = actionItems.get() ?: JSONArray()
        var isMarked = false
        for (button in actionItems) {
            if (button is JSONObject && button.getString("name") == name) {
                button["hidden"] = false
                isMarked = true
                break
            } else if (button == name) {
                actionItems.remove(button)
                break
            }
        }
        if (!isMarked) {
            actionItems.add(JSONObject("name", name, "hidden", false))
        }
        this.actionItems.set(JSONArray(actionItems))
    }

    companion object {
        /**
         * These suffixes form the icon and state map keys. ITEM_SELECTED_SUFFIX is also the state
         * string that setState recognises.
         */
        private const val ITEM_NORMAL_SUFFIX = "image_normal_state"
        private const val ITEM_SELECTED_SUFFIX = "image_selected_state"
        private const val ITEM_EXTERNAL_SUFFIX = "image_external_state"
    }
}

/**
 * A null value counts as 0. ObservableField.set notifies only when the value differs, and
 * incrementing always gives a new value, so observers always fire.
 */
fun ObservableField<Int>.increase() {
    set((get() ?: 0) + 1)
}
