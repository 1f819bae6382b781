/*
 * Abstract base for an action-bar search field. Subclasses supply the layout and animations
 * through show, expand, collapse, setHint, clear and updateClearButtonVisibility, while this class
 * connects the EditText to a SearchManager.SearchProvider. Assigning provider runs initProvider,
 * which installs a text watcher, a focus listener and an editor-action listener. These send
 * typing, focus changes and IME actions to the provider and post NotificationCenter events.
 * searchView and searchIconView are lateinit, so a subclass must set them before provider is
 * assigned or before a section with an icon URL is applied. Losing focus runs endSearch and then
 * onSearchEnded.
 */
package com.ralnotor.troposphere.actionbar.interfaces

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.ralnotor.troposphere.actionbar.ActionBarController
import com.ralnotor.troposphere.actionbar.R
import com.ralnotor.troposphere.actionbar.SearchSection
import com.ralnotor.troposphere.actionbar.searchbar.SearchBarView
import com.ralnotor.troposphere.utils.BindingAdapters
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.SearchManager

abstract class SearchBar(val controller: ActionBarController) {
    /**
     * Opaque value that subclasses hand to the provider's startSearch, as TallSearchBar.show does.
     */
    var searchContext: Any? = null
    lateinit var searchIconView: ImageView
    var searchSection: SearchSection? = null
    lateinit var searchView: EditText
    /**
     * Every assignment calls onModeChanged, even one that repeats the current value.
     */
    var searchMode: String? = null
        set(value) {
            field = value
            onModeChanged()
        }
    var textListener: TextWatcher? = null

    /**
     * Any assignment, null included, re-runs initProvider, which replaces the earlier watcher and
     * reinstalls the focus and editor listeners, so searchView must already be initialized.
     */
    var provider: SearchManager.SearchProvider? = null
        set(value) {
            field = value
            initProvider()
        }

    open fun show() {}
    abstract fun show(provider: SearchManager.SearchProvider?)
    abstract fun expand(animate: Boolean, requestFocus: Boolean)
    abstract fun collapse(animate: Boolean)
    abstract fun setHint(hint: CharSequence?)
    open fun setIcon(icon: Drawable?) {}
    open fun setSearchIcon(searchIcon: Drawable?) {}
    open fun setLogoIcon(logo: Drawable?) {}
    fun setSoftInputMode(mode: Int) {
        controller.manager.layoutManager.setSoftInputMode(mode)
    }
    open fun onSearchEnded() {}
    /**
     * Stores the section, passes its id to the provider (null when section is null) and updates
     * the hint. A non-blank iconUrl loads into the search icon and clears its tint so the loaded
     * image keeps its own colors.
     */
    open fun setCurrentSection(section: SearchSection?) {
        searchSection = section
        provider?.setSection(section?.id)
        setHint(section?.hint)

        section?.iconUrl?.let { url ->
            if (url.isNotBlank()) {
                BindingAdapters.setImageUrl(searchIconView, url, false)
                searchIconView.imageTintList = null
            }
        }
    }
    open fun setBg(background: Drawable?) {}
    open fun getIconTintColor(context: Context?): Int {
        // context must be non-null; a null argument throws at the !!.
        return ContextCompat.getColor(context!!, R.color.action_bar)
    }
    open fun onModeChanged() {}
    open fun usesIcon(): Boolean = true
    open fun isIgnoringLogo(): Boolean = false
    open fun refresh() {}
    open fun setShowSectionFilter(showFilter: Boolean, filterIcon: String, listener: View.OnClickListener?) {}
    abstract fun clear()
    open fun onBackPressed(): Boolean = false

    open fun initProvider() {
        // Reapplies the current section so a newly assigned provider starts filtered the same way
        // as the old one.
        provider?.setSection(searchSection?.id)

        searchView.apply {
            // Item background of the provider depends on the search animation type
            if (controller.mod.searchAnimationType == "hide") {
                provider?.setItemBackgroundColor(Color.TRANSPARENT)
            } else {
                provider?.setItemBackgroundColor(Color.WHITE)
            }

            // Captured here so the listeners below keep using the provider that was current when
            // they were installed, even if provider changes later.
            val searchProvider = provider
            val searchView = searchView
            // Removes the watcher from the previous initProvider call so repeated assignments do
            // not stack watchers and report each edit twice.
            textListener?.let { removeTextChangedListener(it) }
            textListener = object : TextWatcher {
                // Starts false, so the first change to empty text posts search.clear; afterwards
                // it posts only on a non-empty to empty transition, e.g. typing "ab" and deleting
                // both letters posts once.
                private var lastTextEmpty = false

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    lastTextEmpty = if (TextUtils.isEmpty(s)) {
                        if (!lastTextEmpty) {
                            NotificationCenter.postNotification("search.clear")
                        }
                        true
                    } else {
                        false
                    }

                    // Detached while the provider handles the text, so edits the provider makes to
                    // the field do not re-enter this watcher.
                    searchView.removeTextChangedListener(this)
                    searchProvider?.textChanged(s.toString())
                    searchView.addTextChangedListener(this)

                    updateClearButtonVisibility()
                }

                override fun afterTextChanged(s: Editable?) {}
            }
            addTextChangedListener(textListener)

            // In modal mode, gaining focus only records focus state and copies it to
            // focusStateOnModalShow without calling show. Outside modal mode, gaining focus opens
            // the search and posts the navigation notifications. Losing focus ends the search in
            // both modes, and only the non-modal branch posts search.cancel.
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (controller.manager.layoutManager.isModalMode) {
                    if (hasFocus) {
                        controller.focusState = true
                        controller.focusStateOnModalShow = controller.focusState
                    } else {
                        endSearch(searchProvider)
                        onSearchEnded()
                    }
                } else {
                    controller.focusState = hasFocus
                    if (hasFocus) {
                        show(searchProvider)
                        NotificationCenter.postNotification("navigation_bar.index")
                        NotificationCenter.postNotification("search.view")
                    } else {
                        NotificationCenter.postNotification("search.cancel")
                        endSearch(searchProvider)
                        onSearchEnded()
                    }
                }
            }

            setOnEditorActionListener { _, actionId, event ->
                if (searchProvider == null) {
                    return@setOnEditorActionListener false
                }

                // Search and unspecified actions run the query and Done only hides the keyboard;
                // any other action still searches when its event is an Enter key.
                when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH,
                    EditorInfo.IME_ACTION_UNSPECIFIED -> {
                        searchProvider.search(searchView.text.toString())
                        return@setOnEditorActionListener true
                    }
                    EditorInfo.IME_ACTION_DONE -> {
                        controller.manager.layoutManager.hideKeyboard()
                        return@setOnEditorActionListener true
                    }
                }

                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchProvider.search(searchView.text.toString())
                    return@setOnEditorActionListener true
                }

                return@setOnEditorActionListener false
            }
        }
    }

    /**
     * Sets the text with the watcher detached, so the provider receives one search call instead of
     * a textChanged call as well, then moves the cursor to the end; provider must be non-null or
     * the !! throws.
     */
    fun search(term: String) {
        val listener = textListener
        searchView.removeTextChangedListener(listener)
        searchView.setText(term)
        searchView.addTextChangedListener(listener)
        searchView.setSelection(term.length)

        updateClearButtonVisibility()

        provider!!.search(term)
    }

    /**
     * Unlike search, keeps the watcher attached, so clearing sends textChanged("") to the provider
     * and may post search.clear.
     */
    fun clearText() {
        searchView.setText("")
    }

    abstract fun updateClearButtonVisibility()

    fun hasFocus(): Boolean {
        return searchView.hasFocus()
    }

    /**
     * Order: the back handler returns to the manager, the keyboard is hidden, the overlay is
     * removed, content is restored only in hide mode, and then the bar collapses before the
     * provider ends its search.
     */
    open fun endSearch(provider: SearchManager.SearchProvider?) {
        controller.activity.setBackHandler(controller.manager)
        SearchBarView.hideInputMethod(searchView)
        controller.manager.layoutManager.clearOverlay()
        if (controller.mod.searchAnimationType == "hide") {
            controller.manager.layoutManager.restoreContentWithAnimation()
        }
        // The switch back to adjust-resize runs 150 ms later instead of at the same moment the
        // keyboard hide is requested.
        controller.postDelayed({ setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }, 150)
        collapse(true)
        provider?.endSearch()
    }
}
