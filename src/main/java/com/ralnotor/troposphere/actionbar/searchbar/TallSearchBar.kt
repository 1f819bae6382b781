/*
 * Tall search bar that puts a search card in the layout's search container below the toolbar and
 * switches between a tappable hint label and an editable field. Construction inflates the card,
 * wires its buttons and calls show, which attaches the card and, via
 * TallSearchBarExpandTransition, grows the toolbar area open. When the base class calls
 * show(provider) on focus outside modal mode, the toolbar fades out, the card slides up into its
 * place and a results overlay fades in; endSearch reverses this. clear shrinks or fades the
 * container, and onCleared resets it and sets cleared, so later endSearch calls skip the overlay
 * and toolbar animations.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.postDelayed

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.actionbar.ActionBarController
import com.ralnotor.troposphere.actionbar.R
import com.ralnotor.troposphere.actionbar.interfaces.SearchBar
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.utils.BindingAdapters
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.setMargin
import java.util.concurrent.atomic.AtomicReference

/**
 * Duration in milliseconds used by most transitions here and by TallSearchBarExpandTransition.
 */
internal const val TRANSITION_DURATION = 350L

// Largest height measured for the expanded search bar
internal var expandedHeight = 0

class TallSearchBar(actionBarController: ActionBarController) : SearchBar(actionBarController) {
    /**
     * The toolbar's parent; the cast requires a ViewGroup, and the background view is inflated
     * against it.
     */
    private val bgParent = controller.view.parent as ViewGroup
    /**
     * Container holding the search card; the transitions animate its top margin, scale and alpha.
     */
    internal val parent = controller.manager.layoutManager.mainFrame.findViewById<FrameLayout>(R.id.search_container)
    internal val toolbarParent = controller.manager.layoutManager.toolbarLayout
    private val toolbarBackgroundView = toolbarParent.findViewById<View>(R.id.toolbar_background)
    private val imageBackgroundView = toolbarParent.findViewById<View>(R.id.image_background)
    private val toolbar = controller.view
    private val centerContainerView = toolbarParent.findViewById<View>(R.id.center_container)
    /**
     * Set by the first expand without focus and never reset in this class, so the expand
     * transition is scheduled at most once per instance.
     */
    private var transitionStarted = false
    /**
     * True once show's translateTop finishes. clear reads it to choose restoreToolbar over the
     * shrink animation, and onCleared or the overlay fade-out sets it back to false.
     */
    private var expanded = false
    /**
     * Set by onCleared and never reset, so after a clear endSearch neither fades the overlay nor
     * slides the toolbar back.
     */
    private var cleared = false
    /**
     * Last hint chosen by setHint. The close button restores it, and endSearch shows it when the
     * field is empty.
     */
    private var hint: CharSequence? = null
    /**
     * Results overlay from the latest show(provider); endSearch and restoreToolbar fade it out.
     */
    private var overview: View? = null
    /**
     * Color filter applied to the back arrow when the action bar color is white.
     */
    private val substituteBarColor = 0xFF696969.toInt()

    /**
     * Child views of the card, each looked up once from root through a default argument; every id
     * must exist in tall_search_bar.
     */
    private data class Search(
        val root: View,
        val hint: TextView = root.findViewById(R.id.hint),
        val searchIcon: AppCompatImageView = root.findViewById(R.id.search_icon),
        val searchCloseButtonTall: ImageView = root.findViewById(R.id.search_close_button_tall),
        val searchBackButton: ImageView = root.findViewById(R.id.search_back_button),
        val searchView: EditText = root.findViewById(R.id.search_view),

        )

    /**
     * Inflated with parent for layout params but left detached; expand and collapse attach it.
     */
    private val searchBar = controller.layoutInflater.inflate(R.layout.tall_search_bar, parent, false)
    private val search = Search(searchBar)

    /**
     * Inflated but not attached here; endSearch only hides its bg_dark child.
     */
    val background = actionBarController.inflate<View>(R.layout.wide_search_background, bgParent, false)

    private var backArrow: Drawable?

    init {
        // Emptying the field fires the base watcher, so the provider also sees the empty text.
        search.searchCloseButtonTall.setOnClickListener {
            search.searchView.setText("")
            search.hint.hint = hint
            search.searchView.hint = hint
        }

        // Tapping the label swaps it for the editable field and expands with focus, which shows
        // the keyboard.
        search.hint.setOnClickListener {
            search.hint.visibility = View.GONE
            search.searchView.visibility = View.VISIBLE
            expand(true, true)
        }

        val placeholderFont = controller.mod.searchSubview.placeholderFont
        if (placeholderFont != null) {
            search.searchView.setHintTextColor(placeholderFont.textColor)
            search.hint.setTextColor(placeholderFont.textColor)
        }

        search.searchBackButton.setOnClickListener {
            collapse(true)
        }

        // These base lateinit views must be set before anything assigns provider and triggers
        // initProvider.
        searchIconView = search.searchIcon
        // Stays hidden until the delayed expand scheduled by show reveals it.
        search.root.visibility = View.GONE
        searchView = search.searchView

        show()
        // Tint the back arrow when the action bar color is white
        backArrow = if (ContextCompat.getColor(controller, R.color.action_bar) == Color.WHITE) {
            ContextCompat.getDrawable(BaseApp.instance, R.drawable.ic_arrow_back_24dp)!!.apply {
                colorFilter = PorterDuffColorFilter(substituteBarColor, PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            controller.backArrow
        }

        // update(true) styles the card as active, so a border appears whenever a border color is
        // configured.
        val card = search.root.findViewById<CardView>(R.id.parent_card)
        if (card != null) {
            card.update(true)
        }
    }

    /**
     * Attaches the card and schedules the unfocused expand, then pushes the container down one
     * action bar height so it sits below the toolbar.
     */
    override fun show() {
        expand(true, false)
        parent.setMargin(top = actionBarHeight)
    }

    /**
     * The current section's hint wins over the argument; e.g. with a section hint "Shops",
     * setHint("Search") still stores "Shops". When the field has text, that text is shown as the
     * hint instead.
     */
    override fun setHint(hint: CharSequence?) {
        var defaultHint = searchSection?.hint ?: hint
        this.hint = defaultHint
        val currentSearchText = search.searchView.text.toString()
        if (currentSearchText.isEmpty()) {
            search.searchView.hint = defaultHint
            search.hint.hint = defaultHint
        } else {
            search.searchView.hint = currentSearchText
            search.hint.hint = currentSearchText
        }
    }

    /**
     * Reattaches the card to parent only when it has no parent, e.g. after onCleared; a card
     * already in parent or in another container stays put. Then it shows the label and hides the
     * field.
     */
    override fun collapse(animate: Boolean) {
        hideKeyboard()

        if (parent != search.root.parent) {
            parent.removeView(search.root)

            if (search.root.parent == null) {
                parent.addView(search.root)
            }
        }

        search.hint.visibility = View.VISIBLE
        search.searchView.visibility = View.GONE
    }

    /**
     * Called by the base watcher after each text change and by search.
     */
    override fun updateClearButtonVisibility() {
        if (search.searchView.text.isEmpty()) {
            search.searchCloseButtonTall.visibility = View.GONE
        } else {
            search.searchCloseButtonTall.visibility = View.VISIBLE
        }
    }

    /**
     * First moves the card into parent from wherever it is. With requestFocus it shows the field,
     * focuses it, opens the keyboard and makes the controller the back handler, but never starts
     * the transition. Without focus, only the first call schedules the reveal and expandSearchBar
     * 50 ms later.
     */
    override fun expand(animate: Boolean, requestFocus: Boolean) {
        if (search.root.parent != parent) {
            LayoutManager.clearParentView(search.root)
            parent.addView(search.root)
        }

        if (requestFocus) {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            search.hint.visibility = View.GONE
            search.searchView.visibility = View.VISIBLE
            search.searchView.requestFocus()
            showKeyboard()
            controller.activity.setBackHandler(controller)
        }

        if (transitionStarted) {
            return
        }

        if (!requestFocus) {
            transitionStarted = true
            parent.postDelayed(50) {
                search.root.visibility = View.VISIBLE
                // Pivot at the right edge, using the width measured by the time the delayed block
                // runs.
                parent.pivotX = parent.measuredWidth.toFloat()
                expandSearchBar()
            }
        }
    }

    /**
     * Cancels any running height animator and toolbar animation, then runs the expand transition
     * just before the next draw. inAnimation starts true, so the height animator drives toolbar
     * height until the scale animation ends.
     */
    private fun expandSearchBar() {
        animator?.cancel()
        toolbarParent.animate().cancel()
        val inAnimation = AtomicReference<Boolean?>(true)
        // Runs the toolbar transition right before the next draw
        OneShotPreDrawListener.add(
            toolbarParent,
            TallSearchBarExpandTransition(toolbarParent, this, inAnimation)
        )
    }

    /**
     * Height animator stored by TallSearchBarExpandTransition so that expandSearchBar can cancel
     * it.
     */
    internal var animator: ValueAnimator? = null

    /**
     * After 25 ms, an expanded bar fades the toolbar back through restoreToolbar. Otherwise the
     * toolbar height animates down to one action bar height while the container shrinks and fades.
     * Both paths end in onCleared.
     */
    override fun clear() {
        search.root.pivotX = parent.measuredWidth.toFloat()
        (parent.parent as ViewGroup).layoutAnimation = null
        parent.postDelayed(25) {
            if (expanded) {
                restoreToolbar()
            } else {
                collapseSearchBar()
                parent.animate()
                    .setDuration(TRANSITION_DURATION)
                    .scaleY(0.1f)
                    .alpha(.1f)
                    .withEndAction {
                        onCleared()
                    }
            }
        }
    }

    /**
     * Resets the container's margin, scale and alpha to defaults, removes the overlay, detaches
     * the card and lets toolbarParent wrap its content again.
     */
    private fun onCleared() {
        cleared = true
        parent.setMargin(top = 0)
        parent.scaleY = 1.0f
        parent.alpha = 1.0f
        controller.manager.layoutManager.clearOverlay()
        LayoutManager.clearParentView(search.root)
        toolbarParent.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        expanded = false
    }

    /**
     * Shows the toolbar views and fades them to full alpha; parent fades with the default
     * duration, and its end action runs onCleared.
     */
    private fun restoreToolbar() {
        toolbar.visibility = View.VISIBLE
        toolbarBackgroundView.visibility = View.VISIBLE
        imageBackgroundView.visibility = View.VISIBLE
        centerContainerView.visibility = View.VISIBLE

        toolbar.animate()
            .setDuration(TRANSITION_DURATION)
            .alpha(1.0f)
        toolbarBackgroundView.animate()
            .alpha(1.0f)
            .setDuration(TRANSITION_DURATION)
        imageBackgroundView.animate()
            .alpha(1.0f)
            .setDuration(TRANSITION_DURATION)
        centerContainerView.animate()
            .alpha(1.0f)
            .setDuration(TRANSITION_DURATION)
        parent.animate().alpha(.1f).withEndAction {
            onCleared()
        }
        overview?.animate()?.alpha(.1f)?.setDuration(TRANSITION_DURATION)
    }

    /**
     * Writes the height back through layoutParams so the view requests a new layout; the view must
     * already have layout params.
     */
    internal fun View.setHeight(height: Int) {
        val layoutParams = layoutParams
        layoutParams.height = height
        this.layoutParams = layoutParams
    }

    /**
     * Animates toolbarParent from its current height down to one action bar height, e.g. 400 to
     * 168 px over 350 ms.
     */
    private fun collapseSearchBar() {
        ValueAnimator.ofInt(toolbarParent.height, actionBarHeight)
            .apply {
                addUpdateListener {
                    toolbarParent.setHeight(it.animatedValue as Int)
                }
                duration = TRANSITION_DURATION
                start()
            }
    }

    /**
     * Reverse of translateTop: shows and fades in the toolbar views while the container's top
     * margin grows from 0 to one action bar height. Both lambdas share animating, so margin
     * updates stop once the toolbar fade ends and endAction has run.
     */
    private fun translateBottom(endAction: (() -> Unit)? = null): ValueAnimator {
        toolbar.visibility = View.VISIBLE
        toolbarBackgroundView.visibility = View.VISIBLE
        imageBackgroundView.visibility = View.VISIBLE
        centerContainerView.visibility = View.VISIBLE

        var animating = true
        toolbar.animate()
            .alpha(1.0f)
            .setDuration(TRANSITION_DURATION)
            .withEndAction {
                endAction?.invoke()
                animating = false
            }
        toolbarBackgroundView.animate()
            .alpha(1.0f)
            .setDuration(TRANSITION_DURATION)
        imageBackgroundView.animate()
            .alpha(1.0f)
            .setDuration(TRANSITION_DURATION)
        centerContainerView.animate()
            .alpha(1.0f)
            .setDuration(TRANSITION_DURATION)

        return ValueAnimator.ofInt(0, actionBarHeight).apply {
            addUpdateListener {
                if (animating) {
                    parent.setMargin(top = it.animatedValue as Int)
                }
            }
            duration = TRANSITION_DURATION
            start()
        }
    }

    /**
     * Consumes Back only while the card is detached from every parent; collapse then reattaches it
     * to parent.
     */
    override fun onBackPressed(): Boolean {
        if (search.root.parent == null) {
            collapse(false)
            return true
        }
        return false
    }

    private fun hideKeyboard() {
        val imm =
            controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(searchView?.windowToken, 0)
    }

    /**
     * Focuses the field now, then after 350 ms focuses it again and asks for the soft input.
     */
    private fun showKeyboard() {
        search.searchView.requestFocus()
        // Retry focus and show the keyboard after a delay
        controller.postDelayed({
            searchView?.requestFocus()
            val imm = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchView, 0)
        }, 350)
    }

    /**
     * Builds a new results overlay on each call, starts the provider into its results container
     * and passes it the current text. The overlay is placed one action bar height below the navbar
     * at alpha 0. It fades in only after translateTop ends, which is also when expanded becomes
     * true.
     */
    override fun show(provider: SearchManager.SearchProvider?) {
        controller.activity.setBackHandler(controller)
        val overlayLayout = controller.manager.layoutManager.overlayLayout
        val wideOverlay = controller.inflate(R.layout.wide_search_results, overlayLayout, false) as FrameLayout
        val results = wideOverlay.findViewById<ViewGroup>(R.id.results)

        if (provider != null) {
            provider.startSearch(results, searchContext, searchView)
            provider.textChanged(searchView?.text.toString())
        }

        // In hide mode the page content is hidden and the overlay's dark backdrop is removed.
        if (controller.mod.searchAnimationType == "hide") {
            controller.manager.layoutManager.hideContentWithAnimation()
            wideOverlay.findViewById<View>(R.id.dark_bg).background = null
        }

        val top = actionBarHeight
        controller.manager.layoutManager.setOverlay(wideOverlay, LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, top)
        wideOverlay.alpha = 0.0f

        overlayLayout.elevation = controller.actionBarView.appBarLayout.elevation

        // A tap on the results container outside its items collapses the bar.
        results.setOnClickListener {
            collapse(true)
        }

        controller.forceFocusOnSearch = false
        showKeyboard()
        translateTop {
            expanded = true
            fadeInView(wideOverlay)
        }
        search.searchBackButton.visibility = View.VISIBLE
        search.searchIcon.animate().alpha(0.0f).setDuration(TRANSITION_DURATION)
        search.searchBackButton.animate().alpha(1.0f).setDuration(TRANSITION_DURATION)
        overview = wideOverlay
    }

    /**
     * Fades the toolbar views to 0.2 alpha and hides them when the toolbar fade ends, then runs
     * endAction. Meanwhile the container's top margin shrinks from one action bar height to 0,
     * moving the card into the toolbar's place.
     */
    private fun translateTop(endAction: (() -> Unit)? = null) {
        toolbar.animate()
            .alpha(0.2f)
            .setDuration(TRANSITION_DURATION)
            .withEndAction {
                toolbar.visibility = View.INVISIBLE
                toolbarBackgroundView.visibility = View.INVISIBLE
                imageBackgroundView.visibility = View.INVISIBLE
                centerContainerView.visibility = View.INVISIBLE
                endAction?.invoke()
            }
        toolbarBackgroundView.animate().alpha(0.2f)
        imageBackgroundView.animate().alpha(0.2f)
        centerContainerView.animate().alpha(0.2f)

        ValueAnimator.ofInt(actionBarHeight, 0)
            .apply {
                addUpdateListener {
                    parent.setMargin(top = it.animatedValue as Int)
                }
                duration = TRANSITION_DURATION
                start()
            }
    }

    /**
     * Read from the theme's actionBarSize on each access, truncated to whole pixels and 0 when
     * undefined; e.g. 56 dp at density 3 gives 168.
     */
    internal val actionBarHeight: Int get() {
        controller.theme.obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
            .run {
                val height = this.getDimension(0, 0f).toInt()
                recycle()
                return height
            }
    }

    /**
     * Starts from alpha 0.2 and scaleY 0 with a top pivot, so the view unfolds downward to full
     * size.
     */
    private fun fadeInView(view: View): ViewPropertyAnimator {
        view.pivotY = 0f
        view.visibility = View.VISIBLE
        return view.animate().apply {
            view.alpha = 0.2f
            view.scaleY = 0.0f
            alpha(1.0f).scaleY(1.0f).duration = TRANSITION_DURATION
        }
    }

    /**
     * Slides the view down one action bar height while it fades and shrinks, and runs endAction
     * when done.
     */
    private fun fadeOutView(view: View, endAction: (() -> Unit)?): ViewPropertyAnimator {
        return view.animate()
            .apply {
                translationY(actionBarHeight.toFloat())
                alpha(0.2f)
                scaleY(0.2f)
                duration = TRANSITION_DURATION
                withEndAction {
                    endAction?.invoke()
                }
            }
    }

    /**
     * Overrides the base version and never calls collapse. It swaps the field back for the label,
     * ends the provider search and shows the typed text as the hint if there is any. Unless
     * cleared, it fades out the overlay, clearing it at the end, and slides the toolbar back
     * through translateBottom.
     */
    override fun endSearch(provider: SearchManager.SearchProvider?) {
        search.hint.visibility = View.VISIBLE
        search.searchView.visibility = View.GONE
        controller.activity.setBackHandler(controller.manager)
        hideKeyboard()

        // Only the dark layer of the background view is hidden here.
        background.findViewById<View>(R.id.bg_dark).visibility = View.GONE

        provider?.endSearch()
        val currentSearchText = search.searchView.text.toString()
        if (currentSearchText.isEmpty()) {
            search.hint.hint = hint
        } else {
            search.hint.hint = currentSearchText
        }

        if (!cleared) {
            overview?.let {
                fadeOutView(it) {
                    controller.manager.layoutManager.clearOverlay()
                    expanded = false
                }
            }
        }

        if (controller.mod.searchAnimationType == "hide") {
            controller.manager.layoutManager.restoreContentWithAnimation()
        }

        search.searchIcon.animate().alpha(1.0f).setDuration(TRANSITION_DURATION)
        search.searchBackButton.animate().alpha(0.0f).setDuration(TRANSITION_DURATION).withEndAction { }
        controller.postDelayed({
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }, 150)

        if (cleared) {
            return
        }

        translateBottom()
    }

    /**
     * A null icon leaves the current image; otherwise the tint is removed so the drawable's own
     * colors show.
     */
    override fun setIcon(icon: Drawable?) {
        icon?.let {
            search.searchIcon.setImageDrawable(icon)
            search.searchIcon.imageTintList = null
        }
    }

    override fun setSearchIcon(searchIcon: Drawable?) {
        search.searchIcon.setImageDrawable(searchIcon)
    }

    override fun setShowSectionFilter(showFilter: Boolean, filterIcon: String, listener: View.OnClickListener?) {
        // Returns without change when the layout has no filter section; otherwise toggles it, sets
        // the listener and loads filterIcon into the button.
        val layout = search.root.findViewById<View>(R.id.section_filter_layout) ?: return
        layout.visibility = if (showFilter) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.section_filter_button).setOnClickListener(listener)
        val filterButton = search.root.findViewById<ImageView>(R.id.section_filter_button) ?: return
        BindingAdapters.setImageUrl(filterButton, filterIcon, false)
    }

    override fun usesIcon(): Boolean {
        return false
    }
}
