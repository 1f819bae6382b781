/*
 * Builds a search bar inside the layout manager's search container and switches it between a
 * collapsed card, an expanded input row with a background card, and the toolbar, using visibility,
 * alpha and width animations. The constructor inflates the expanded layout into a frame, wires the
 * back and close buttons, places the search icon on the configured side and leaves the bar hidden.
 * expand and collapse swap the toolbar and the bar. In search mode, collapse instead shrinks the
 * card, which reverses the growth that starts when the collapsed card is tapped. Every transition
 * writes animationStart, and isAnimating uses it to block the next transition for 500 ms. show
 * inflates the results overlay, hands it to the search provider and animates it in.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener

import com.ralnotor.troposphere.actionbar.ActionBarController
import com.ralnotor.troposphere.actionbar.R
import com.ralnotor.troposphere.actionbar.interfaces.SearchBar
import com.ralnotor.troposphere.actionbar.view.ExpandCollapseLayout
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.utils.AnimUtils
import com.ralnotor.troposphere.utils.BindingAdapters
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils

class SearchBarView
    (actionBarController: ActionBarController) : SearchBar(actionBarController) {

    // Taken from the controller's view. collapse and onModeChanged dereference it with !!, so they
    // require it to be set.
    private val toolbar: Toolbar?
    private val parent: ViewGroup
    // Root frame added to search_container. Its visibility is the overall shown or hidden state
    // that expand and onModeChanged check.
    internal val view: FrameLayout
    // Expanded input row. expand treats the bar as already expanded only when both this row and
    // view are VISIBLE.
    private val mExpanded: View
    private val mBackButtonView: View
    private val mClearButtonView: View
    // Collapsed layout. It is also the view that morphs to and from the toolbar icon when the
    // search mode flips.
    internal val mCollapsed: ExpandCollapseLayout
    private val logoIcon: ImageView
    private val collapsedHint: TextView
    // Card whose width is animated between EXPANDED_VIEW_WIDTH dp and the full width. Tapping it
    // starts expansion.
    private val mCollapsedBar: CardView
    // Background card. It is shown, hidden and faded in step with mExpanded.
    private val backgroundView: View

    // Starts at 0, so isAnimating is false from the start: the current time is far more than 500
    // ms past zero.
    internal var animationStart: Long = 0

    // Results overlay inflated by show. While it still has a parent, show returns early, so no
    // second copy is inflated. collapse scales its results view down to zero.
    internal var overview: View? = null
    // Optional view that takes focus whenever the search field has to give it up.
    internal val focusFixer: View?

    private val leftCollapsedSearchIconView: View
    private val rightCollapsedSearchIconView: View
    private val collapsedBackButtonView: View
    private val leftSearchIconView: ImageView
    private val rightSearchIconView: ImageView

    // True only while searchMode equals "search". It changes what the back and close buttons and
    // collapse do.
    private var isSearchMode: Boolean = false

    // 0 when the layout has no view with id simple, otherwise dp2px(1).
    internal val overlayMargin: Int

    // Stays true once any mode change has been to search. From then on, refresh clears the frame's
    // background.
    private var isTransparent: Boolean = false

    // The frame must exist and be added to its parent before inflating, because the layout is
    // inflated into it and every later findViewById searches it.
    init {
        this.toolbar = actionBarController.view
        this.parent = controller.manager.layoutManager.findViewById(R.id.search_container) as ViewGroup
        this.view = createView()
        parent.addView(view)
        LayoutInflater.from(controller).inflate(R.layout.search_bar_expanded, view)
        mExpanded = view.findViewById(R.id.search_box_expanded)
        searchView = view.findViewById(R.id.search_view)
        mBackButtonView = view.findViewById(R.id.search_back_button)
        mClearButtonView = view.findViewById(R.id.search_close_button)

        // If there is text, the button only clears it. If the field is empty, outside search mode
        // the bar collapses with animation; in search mode nothing happens.
        view.findViewById<View>(R.id.search_close_button).setOnClickListener {
            if (TextUtils.isEmpty(searchView.text)) {
                if (!isSearchMode) {
                    collapse(true)
                }
            } else {
                searchView.text = null
            }
        }

        // In search mode the bar shrinks back to the collapsed card; otherwise it collapses fully
        // and the toolbar returns.
        mBackButtonView.setOnClickListener {
            if (isSearchMode) {
                animateExpandedToCollapsed()
            } else {
                collapse(true)
            }
        }

        mCollapsed = view.findViewById(R.id.search_box_collapsed)
        logoIcon = view.findViewById(R.id.icon_collapsed)
        collapsedHint = view.findViewById(R.id.text_collapsed)

        // When a placeholder font is configured, its color is applied to both the expanded hint
        // and the collapsed hint.
        val placeHolderFont = controller.mod.searchSubview.placeholderFont
        if (placeHolderFont != null) {
            searchView.setHintTextColor(placeHolderFont.textColor)
            collapsedHint.setTextColor(placeHolderFont.textColor)
        }
        mCollapsedBar = view.findViewById(R.id.collapsed_bar)
        backgroundView = view.findViewById(R.id.parent_card)
        focusFixer = view.findViewById(R.id.barFocusFixer)
        // simple is true when the inflated layout lacks R.id.simple; that case gives an
        // overlayMargin of 0.
        val simple = view.findViewById<View>(R.id.simple) == null
        mCollapsedBar.update(false)
        overlayMargin = if (simple) 0 else Utils.dp2px(1)

        mCollapsedBar.setOnClickListener { animateCollapsedToExpanded() }

        val searchIconParentLeft = view.findViewById<ViewGroup>(R.id.search_icon_parent_left)
        val searchIconParentRight = view.findViewById<ViewGroup>(R.id.search_icon_parent_right)
        leftCollapsedSearchIconView = mCollapsedBar.findViewById(R.id.search_icon_collapsed_left)
        rightCollapsedSearchIconView = mCollapsedBar.findViewById(R.id.search_icon_collapsed_right)
        collapsedBackButtonView = mCollapsedBar.findViewById(R.id.search_back_button_collapsed)
        leftSearchIconView = searchIconParentLeft.findViewById(R.id.search_icon)
        rightSearchIconView = searchIconParentRight.findViewById(R.id.search_icon)
        // Only the exact string "right" selects the right-hand icons. Any other value, null
        // included, selects the left ones. The collapsed icon on the unused side is hidden.
        if (controller.mod.searchSubview.iconLocation == "right") {
            searchIconView = rightSearchIconView
            leftCollapsedSearchIconView.visibility = View.GONE
        } else {
            searchIconView = leftSearchIconView
            rightCollapsedSearchIconView.visibility = View.GONE
        }
        // The active icon is shown, but the whole bar starts GONE until expand or a mode change
        // reveals it.
        searchIconView.visibility = View.VISIBLE
        view.visibility = View.GONE
        refresh()
        val parentCard = view.findViewById<CardView>(R.id.parent_card)
        if (parentCard != null) {
            parentCard.update(true)
        }

    }

    private fun createView(): FrameLayout {
        return SearchBarFrame(this, controller)
    }

    // Sets the drawable on the active expanded icon and on the collapsed icon of the configured
    // side, and makes that collapsed icon visible.
    override fun setSearchIcon(searchIcon: Drawable?) {
        searchIconView.setImageDrawable(searchIcon)
        if (controller.mod.searchSubview.iconLocation == "right") {
            val collapsedSearchIcon = mCollapsedBar.findViewById<ImageView>(R.id.search_icon_collapsed_right)
            collapsedSearchIcon.setImageDrawable(searchIcon)
            collapsedSearchIcon.visibility = View.VISIBLE
        } else {
            val collapsedSearchIcon = mCollapsedBar.findViewById<ImageView>(R.id.search_icon_collapsed_left)
            collapsedSearchIcon?.setImageDrawable(searchIcon)
            collapsedSearchIcon.visibility = View.VISIBLE
        }
    }

    override fun setLogoIcon(logo: Drawable?) {
        logoIcon.setImageDrawable(logo)
    }

    // The views are switched only when the search flag actually flips. refresh runs on every call.
    override fun onModeChanged() {
        val searchMode = "search" == searchMode
        isTransparent = isTransparent || searchMode
        val wasSearchMode = isSearchMode
        isSearchMode = searchMode

        if (wasSearchMode != searchMode) {
            // Leaving search mode: the collapsed layout is shown, the expanded parts and the
            // toolbar are hidden, and the collapsed layout morphs into the toolbar.
            if (wasSearchMode && !searchMode) {
                setVisible()

                mCollapsed.visibility = View.VISIBLE
                mExpanded.visibility = View.GONE
                backgroundView.visibility = View.GONE
                toolbar!!.visibility = View.GONE
                mCollapsed.collapseToIcon(toolbar, view)
            } else if (!wasSearchMode && searchMode) {
                setVisible()
                view.visibility = View.VISIBLE
                mCollapsed.visibility = View.VISIBLE
                mExpanded.visibility = View.GONE
                backgroundView.visibility = View.GONE
                mCollapsed.expandFromIcon(toolbar)
            } else {
                if (view.visibility == View.GONE) {
                    return
                }
                collapse(true)
            }
        }

        refresh()
    }

    private fun setVisible() {
        view.alpha = 1f
        view.visibility = View.VISIBLE
    }

    // GONE when the text is null or empty, VISIBLE otherwise.
    override fun updateClearButtonVisibility() {
        mClearButtonView.visibility = if (TextUtils.isEmpty(searchView.text)) View.GONE else View.VISIBLE
    }


    // The public form always fades the toolbar out while expanding.
    override fun expand(animate: Boolean, requestFocus: Boolean) {
        expand(animate, requestFocus, toolbar)
    }

    private fun expand(animate: Boolean, requestFocus: Boolean, fadeOut: View?) {
        // Ignored for 500 ms after the last transition started.
        if (isAnimating) return
        searchView.isFocusable = true
        searchView.isFocusableInTouchMode = true
        // Already expanded, so only focus changes. Setting animationStart to -1 leaves the next
        // transition unblocked. now minus 400 keeps isAnimating true for 100 more ms.
        if (view.visibility == View.VISIBLE && mExpanded.visibility == View.VISIBLE) {
            //search bar already showing in expanded form
            if (requestFocus) {
                animationStart = -1
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                searchView.requestFocus()
            } else {
                animationStart = System.currentTimeMillis() - 400
                searchView.clearFocus()
                focusFixer?.requestFocus()
            }
            return
        }

        // With no search section, the back button fades from 0.2 to 1. With a left icon, the icon
        // fades to 0.2 and then becomes INVISIBLE, so it keeps its space.
        if (searchSection == null) {
            mBackButtonView.visibility = View.VISIBLE
            mBackButtonView.alpha = .2f
            mBackButtonView.animate().alpha(1f)
            if (controller.mod.searchSubview.iconLocation == "left") {
                searchIconView.animate().alpha(.2f).withEndAction { searchIconView.visibility = View.INVISIBLE }
            }
        }


        mExpanded.visibility = View.VISIBLE
        mExpanded.alpha = 1f

        backgroundView.visibility = View.VISIBLE
        backgroundView.alpha = 1f

        mCollapsed.visibility = View.GONE

        val parent = view.parent as View?
        parent?.visibility = View.VISIBLE

        view.visibility = View.VISIBLE

        // When animated, the container fades from 0.2 to 1 and fadeOut fades to 0.1 before being
        // set GONE.
        if (animate) {

            if (parent != null) {
                parent.visibility = View.VISIBLE
                parent.alpha = .2f
                parent.animate().alpha(1f)
            }

            if (fadeOut != null) {
                fadeOut.alpha = 1f
                fadeOut.animate().alpha(.1f).withEndAction { fadeOut.visibility = View.GONE }
            }
        } else {
            // The non-animated path requires fadeOut to be non-null.
            fadeOut!!.visibility = View.GONE

            parent?.alpha = 1f
        }
        // With focus, the window pans instead of resizing and the field takes focus. Without it,
        // the keyboard is hidden, the field is disabled and re-enabled 200 ms later, and the
        // layout manager's overlay is cleared.
        if (requestFocus) {
            animationStart = -1
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            searchView.visibility = View.VISIBLE
            searchView.requestFocus()
        } else {
            focusFixer?.requestFocus()

            hideInputMethod(searchView)

            animationStart = System.currentTimeMillis() - 400

            searchView.clearFocus()
            searchView.isEnabled = false
            view.postDelayed({ searchView.isEnabled = true }, 200L)

            controller.manager.layoutManager.clearOverlay()
        }
    }

    // Clearing focusability here is undone by expand, which sets it again.
    override fun collapse(animate: Boolean) {
        if (isAnimating) return
        searchView.isFocusable = false
        searchView.isFocusableInTouchMode = false
        // In search mode there is no toolbar swap: the collapsed form is shown and the shrink
        // animation runs.
        if (isSearchMode) {
            mCollapsed.visibility = View.VISIBLE
            mCollapsed.alpha = 1f

            mExpanded.visibility = View.GONE
            backgroundView.visibility = View.GONE
            animateExpandedToCollapsed()
            return
        }

        toolbar!!.visibility = View.VISIBLE
        toolbar.alpha = 1f

        // The results view shrinks vertically. The container fades to 0, then its alpha is
        // restored to 1 while the frame is set GONE, so the next expand starts opaque. The toolbar
        // fades in from 0.1.
        if (animate) {

            animationStart = System.currentTimeMillis()

            val overlay = overview
            val parent = view.parent as View?
            if (overlay != null) {
                val results = overlay.findViewById<View>(R.id.results)
                if (results != null) {
                    results.animate()?.scaleY(0f)
                }
            }

            if (parent != null) {
                parent.animate().alpha(0f).withEndAction {
                    parent.alpha = 1f
                    view.visibility = View.GONE
                }
            }

            toolbar.visibility = View.VISIBLE
            toolbar.alpha = .1f
            toolbar.animate()?.alpha(1f)

        } else {
            mExpanded.visibility = View.GONE
            backgroundView.visibility = View.GONE
            view.visibility = View.GONE
        }

        // Mirrors the fades in expand: with no search section, the back button fades out and hides
        // while the search icon fades back in.
        searchIconView.visibility = View.VISIBLE
        if (searchSection == null) {
            mBackButtonView.alpha = 1f
            mBackButtonView.animate().alpha(.2f).withEndAction { mBackButtonView.visibility = View.GONE }
            searchIconView.alpha = .2f
            searchIconView.animate().alpha(1f)
        }

        hideInputMethod(view)
    }

    // One hint is shared by the collapsed label and the search field.
    override fun setHint(hint: CharSequence?) {
        collapsedHint.text = hint
        searchView.hint = hint
    }

    // Example: if dp2px(200) is 525 and dp2px(16) is 42 on a view 1080 px wide, dx is 513. At
    // interpolatedTime 0.5 the width is 525 + 256 = 781.
    private fun animateCollapsedToExpanded() {
        if (isAnimating) {
            return
        }
        animationStart = System.currentTimeMillis()

        val startWidth = Utils.dp2px(EXPANDED_VIEW_WIDTH)

        logoIcon.visibility = View.VISIBLE
        logoIcon.alpha = 1f

        mCollapsedBar.alpha = 1f
        collapsedBackButtonView.visibility = View.VISIBLE
        collapsedBackButtonView.alpha = .2f
        collapsedBackButtonView.animate().alpha(1f)
        if (leftCollapsedSearchIconView.visibility == View.VISIBLE) {
            leftCollapsedSearchIconView.animate().alpha(.2f).withEndAction { leftCollapsedSearchIconView.visibility = View.GONE }
        }

        mBackButtonView.visibility = View.VISIBLE
        mBackButtonView.alpha = 1f

        leftSearchIconView.visibility = View.GONE
        mCollapsedBar.visibility = View.VISIBLE
        mCollapsedBar.layoutParams.width = startWidth
        searchView.isFocusable = true
        searchView.isFocusableInTouchMode = true

        //total width minus collapsed bar width and collapsed bar margin (16)
        val dx = view.width - startWidth - Utils.dp2px(16)


        // Changes the layout width on each frame and requests layout so it takes effect.
        // willChangeBounds returning true marks this animation as resizing the view.
        val growAnim = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                mCollapsedBar.layoutParams.width = startWidth + (dx * interpolatedTime).toInt()
                // The logo stays until the card reaches full width.
                if (interpolatedTime == 1f) {
                    logoIcon.visibility = View.GONE
                }
                mCollapsedBar.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        growAnim.duration = ANIMATION_DURATION.toLong()
        growAnim.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            // The expanded row and background fade in only after the width growth ends, so content
            // never appears on a half-grown card.
            override fun onAnimationEnd(animation: Animation) {
                AnimUtils.fadeIn(mExpanded, FADE_ANIMATION_DURATION, 0, ExpandAnimationEndCallback(this@SearchBarView))
                AnimUtils.fadeIn(backgroundView, FADE_ANIMATION_DURATION, 0, NoOpAnimationCallback())
            }

        })
        this.mCollapsedBar.startAnimation(growAnim)
    }

    // Runs in reverse: the card is first set to full width, the expanded row and background fade
    // out over 150 ms, and only then does the 250 ms shrink start. That is 400 ms in all, inside
    // the 500 ms lock.
    private fun animateExpandedToCollapsed() {
        if (isAnimating) {
            return
        }
        animationStart = System.currentTimeMillis()

        val startWidth = Utils.dp2px(EXPANDED_VIEW_WIDTH)
        val rightMargin = Utils.dp2px(16)

        val dx = view.width - startWidth - rightMargin

        mCollapsedBar.layoutParams.width = startWidth + dx
        mCollapsedBar.alpha = 1f
        mCollapsedBar.visibility = View.VISIBLE

        mCollapsedBar.findViewById<View>(R.id.search_back_button_collapsed).visibility = View.GONE
        mBackButtonView.visibility = View.GONE
        searchIconView.visibility = View.VISIBLE
        if (controller.mod.searchSubview.iconLocation == "left") {
            leftCollapsedSearchIconView.visibility = View.VISIBLE
            leftCollapsedSearchIconView.alpha = 1f
        }

        // Width goes from startWidth + dx down to startWidth. The last frame sets exactly
        // startWidth.
        val shrinkAnim = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                mCollapsedBar.layoutParams.width = startWidth + (dx * (1 - interpolatedTime)).toInt()
                if (interpolatedTime == 1f) {
                    mCollapsedBar.layoutParams.width = startWidth
                }
                mCollapsedBar.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        leftSearchIconView.visibility = View.GONE
        shrinkAnim.duration = ANIMATION_DURATION.toLong()
        mCollapsed.visibility = View.VISIBLE

        mExpanded.visibility = View.VISIBLE
        backgroundView.visibility = View.VISIBLE
        AnimUtils.fadeOut(mExpanded, FADE_ANIMATION_DURATION, object : AnimUtils.AnimationCallback() {
            override fun onAnimationEnd() {
                logoIcon.visibility = View.VISIBLE
                mCollapsedBar.startAnimation(shrinkAnim)
            }
        })
        AnimUtils.fadeOut(backgroundView, FADE_ANIMATION_DURATION, NoOpAnimationCallback())
    }

    // True for 500 ms after animationStart. Example: with animationStart = now - 400 it stays true
    // for 100 ms; with -1 it is false.
    private val isAnimating: Boolean
        get() = animationStart + 500 > System.currentTimeMillis()

    override fun onSearchEnded() {

    }

    override fun clear() {
        LayoutManager.clearParentView(view)
    }

    // Returns early while a results overlay is still attached, so repeated calls don't stack
    // overlays.
    override fun show(provider: SearchManager.SearchProvider?) {
        if (overview != null && overview!!.parent != null) {
            return
        }
        // Registers the controller as back handler, then shows the keyboard for the search field.
        controller.activity.setBackHandler(controller)

        showInputMethod(searchView)

        val overlay: ViewGroup = controller.manager.layoutManager.overlayLayout
        overview = controller.inflate(R.layout.wide_search_results, overlay, false)
        val results = overview!!.findViewById<ViewGroup>(R.id.results)
        // The provider gets the results container first and then the field's current text, so
        // existing input is searched at once.
        provider?.startSearch(results, searchContext, searchView)

        provider?.textChanged(searchView.text.toString())

        overlay.elevation = 0f
        // Tapping the results container, outside any child that handles the click, collapses the
        // bar.
        results.setOnClickListener { collapse(true) }

        controller.forceFocusOnSearch = false

        val darkBg = overview!!.findViewById<View>(R.id.dark_bg)
        // With the "hide" animation type, content is hidden with its own animation and the
        // overlay's dark background is removed; otherwise that dark background stays and fades in
        // below.
        if ("hide" == controller.mod.searchAnimationType) {
            controller.manager.layoutManager.hideContentWithAnimation()
            darkBg.background = null
        }
        val ownDarkBg = view.findViewById<View>(R.id.dark_bg)
        fadeInView(ownDarkBg)

        // Results grow downward from their top edge, from scaleY 0 to 1.
        results.pivotY = 0f
        results.scaleY = 0f
        results.animate().scaleY(1f)
        fadeInView(darkBg!!)
        // SearchOverlayPlacer runs once, just before the frame's next draw, when layout has been
        // measured.
        OneShotPreDrawListener.add(view, SearchOverlayPlacer(view, this))
    }

    // Makes the view visible and fades it from 0.2 to full opacity.
    private fun fadeInView(view: View) {
        view.visibility = View.VISIBLE
        view.alpha = .2f
        view.animate().alpha(1f)
    }

    // Text uses the resource color, or white when dark mode is active. An expanded row that is a
    // CardView always gets a white card background.
    override fun refresh() {
        var color = ContextCompat.getColor(controller, R.color.searchbox_text_color)
        if (LayoutManager.isDarkModeActive()) {
            color = Color.WHITE
        }

        if (mExpanded is CardView) {
            mExpanded.setCardBackgroundColor(Color.WHITE)
        }

        if (isTransparent) {
            view.setBackgroundColor(Color.TRANSPARENT)
        }
        searchView.setTextColor(color)
    }

    // Backgrounds are ignored by this implementation.
    override fun setBg(background: Drawable?) {}

    // Does nothing if the layout has no filter container. The listener is set even when the filter
    // is hidden. The icon is loaded from filterIcon through BindingAdapters.setImageUrl.
    override fun setShowSectionFilter(showFilter: Boolean, filterIcon: String, listener: View.OnClickListener?) {
        val filterContainer = view.findViewById<View>(R.id.section_filter_layout) ?: return
        filterContainer.visibility = if (showFilter) View.VISIBLE else View.GONE
        filterContainer.findViewById<View>(R.id.section_filter_button).setOnClickListener(listener)

        val filterButton = view.findViewById<ImageView>(R.id.section_filter_button) ?: return
        BindingAdapters.setImageUrl(filterButton, filterIcon, false)
    }

    // Durations are in milliseconds. EXPANDED_VIEW_WIDTH is in dp and passed through Utils.dp2px.
    companion object {
        const val ANIMATION_DURATION = 250
        const val FADE_ANIMATION_DURATION = 150
        const val EXPANDED_VIEW_WIDTH = 200

        /**
         * Requests the soft keyboard for the given view with no flags.
         */
        fun showInputMethod(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, 0)
        }

        /**
         * Hides the keyboard using the window token of the given view.
         */
        @JvmStatic
        fun hideInputMethod(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
