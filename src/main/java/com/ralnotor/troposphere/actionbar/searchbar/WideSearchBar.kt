/*
 * Runs a search bar that sits in the activity's wide_search_container rather than in the toolbar,
 * swapping between a tappable label and an inflated edit field. show() places whichever one fits
 * the current text and inserts a background view behind the toolbar. expand and collapse swap the
 * two, show or hide the keyboard and animate the drawer toggle between its drawer icon and a back
 * arrow. show(provider) then opens a results overlay below the toolbar and hands it to the
 * provider, and endSearch removes it and returns back handling to the manager.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.actionbar.ActionBarController
import com.ralnotor.troposphere.actionbar.R
import com.ralnotor.troposphere.actionbar.databinding.WideSearchEditBinding
import com.ralnotor.troposphere.actionbar.interfaces.SearchBar
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils

class WideSearchBar(actionBarController: ActionBarController) : SearchBar(actionBarController) {

    /**
     * Grey used both to tint the back arrow on a white bar and as the value getIconTintColor
     * reports.
     */
    private val substituteBarColor: Int = 0xFF696969.toInt()
    private val parent: ViewGroup
    private val bgParent: ViewGroup

    private val background: View
    private val searchLabel: TextView
    private val editTextBinding: WideSearchEditBinding
    private var overview: View? = null

    val backArrow: Drawable?

    override fun isIgnoringLogo() = true

    init {
        editTextBinding = WideSearchEditBinding.inflate(controller.layoutInflater)

        bgParent = actionBarController.actionBarView.mToolbarBackground as ViewGroup
        // The container is looked up in the activity, so its layout must already hold
        // wide_search_container when this bar is constructed.
        parent = actionBarController.activity.findViewById<View>(R.id.wide_search_container) as ViewGroup

        // Inflated with attachToRoot false, so the label gets layout params from parent but is
        // only added later by show() or collapse().
        searchLabel = actionBarController.inflate(R.layout.wide_search_label, parent, false) as TextView
        searchLabel.setOnClickListener { expand(true, true) }

        editTextBinding.searchCloseButton.setOnClickListener { searchView.setText("") }

        // Assigned before show() below, because show may call expand, which works on this same
        // field.
        searchView = editTextBinding.searchView
        val font = controller.mod.searchSubview.placeholderFont
        if (font != null) {
            searchView.setHintTextColor(font.textColor)
        }

        parent.background = null

        background = actionBarController.inflate(R.layout.wide_search_background, bgParent, false)

        // show() runs during construction, before backArrow is set; the expand animation only
        // reads backArrow when it ends, 250 ms later.
        show()

        // On a white action bar the default arrow would be invisible, so tint it grey
        var drawable: Drawable?
        if (ContextCompat.getColor(controller, R.color.action_bar) == Color.WHITE) {
            drawable = ContextCompat.getDrawable(BaseApp.instance, R.drawable.ic_arrow_back_24dp)
            drawable!!.colorFilter = PorterDuffColorFilter(substituteBarColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            drawable = controller.backArrow
        }
        backArrow = drawable
    }

    override fun show() {
        // Both views are detached from any earlier parent first, because addView throws for a view
        // that still has a parent.
        LayoutManager.clearParentView(background)
        LayoutManager.clearParentView(searchLabel)
        // Text left from an earlier search, such as "abc", makes show expand without focus, so the
        // field stays visible but the keyboard does not open.
        if (TextUtils.isEmpty(editTextBinding.searchView.text)) {
            parent.addView(searchLabel)
        } else {
            expand(true, false)
        }
        // Index 0 places the background beneath the toolbar background's other children.
        bgParent.addView(background, 0)
        controller.actionBarView.logoView.visibility = View.GONE
    }

    override fun setHint(hint: CharSequence?) {
        searchLabel.text = hint
        editTextBinding.searchView.hint = hint
    }

    override fun collapse(animate: Boolean) {
        hideKeyboard()

        // The keyboard is hidden before the field is removed, since hideKeyboard needs the field's
        // window token, which a detached view no longer has.
        parent.removeView(editTextBinding.root)
        // The guard keeps the label from being added twice when it is already showing.
        if (searchLabel.parent == null)
            parent.addView(searchLabel)
        animateDrawer(false)
    }

    override fun updateClearButtonVisibility() {
        val length = editTextBinding.searchView.text.length
        // Set visibility of clear button
        if (length == 0)
            editTextBinding.searchCloseButton.visibility = View.GONE
        else
            editTextBinding.searchCloseButton.visibility = View.VISIBLE
    }

    override fun expand(animate: Boolean, requestFocus: Boolean) {
        parent.removeView(searchLabel)
        // Repeated expand calls leave an already attached field in place instead of removing and
        // re-adding it.
        if (editTextBinding.root.parent != parent) {
            LayoutManager.clearParentView(editTextBinding.root)
            parent.addView(editTextBinding.root)
        }
        if (requestFocus) {
            editTextBinding.searchView.requestFocus()
            showKeyboard()
        }
        animateDrawer(true)
        // While expanded, back presses go to the controller.
        controller.activity.setBackHandler(controller)
    }

    private fun animateDrawer(expand: Boolean) {
        // Without a drawer toggle there is no slide animation and no arrow swap.
        val toggle = controller.manager.layoutManager.drawerToggle ?: return
        val drawerLayout = controller.manager.layoutManager.drawerLayout

        val animator: ValueAnimator
        // Driving onDrawerSlide from 0 to 1 morphs the drawer icon toward an arrow, as if the
        // drawer were opening; 1 to 0 reverses this.
        if (expand) {
            animator = ValueAnimator.ofFloat(0f, 1f)
        } else {
            animator = ValueAnimator.ofFloat(1f, 0f)
        }
        animator.addUpdateListener { valueAnimator ->
            val slideOffset = valueAnimator.animatedValue as Float
            toggle.onDrawerSlide(drawerLayout, slideOffset)
        }
        animator.interpolator = DecelerateInterpolator()
        animator.duration = 250

        // On expand, the custom backArrow replaces the indicator only after the animation ends. On
        // collapse, the drawer indicator comes back at once, before the reverse animation runs.
        if (expand)
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    toggle.isDrawerIndicatorEnabled = false
                    val supportActionBar = controller.activity.supportActionBar
                    if (supportActionBar != null)
                        supportActionBar.setHomeAsUpIndicator(backArrow)
                }
            })
        else toggle.isDrawerIndicatorEnabled = true
        animator.start()
    }

    /**
     * Detaches all three views and leaves the hint and the typed text as they are.
     */
    override fun clear() {
        LayoutManager.clearParentView(searchLabel)
        LayoutManager.clearParentView(editTextBinding.root)
        LayoutManager.clearParentView(background)
    }

    /**
     * A detached label means the edit field is showing, so the bar collapses and consumes the
     * press. Otherwise it returns false and the press is not handled here.
     */
    override fun onBackPressed(): Boolean {
        if (searchLabel.parent == null) {
            collapse(false)

            return true
        }
        return false
    }

    private fun hideKeyboard() {
        val imm = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(searchView.windowToken, 0)
    }

    private fun showKeyboard() {
        // The label takes focus first. The delayed post then refocuses the field and asks for the
        // keyboard once the newly added field has had time to attach.
        searchLabel.requestFocus()
        controller.postDelayed({
            searchView.requestFocus()
            val imm = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchView, 0)
        }, 50)
    }

    override fun show(provider: SearchManager.SearchProvider?) {
        controller.activity.setBackHandler(controller)
        val root = controller.manager.layoutManager.overlayLayout
        val container = controller.inflate(R.layout.wide_search_results, root, false) as FrameLayout
        val overlay = container.findViewById<ViewGroup>(R.id.results)

        if (provider != null) {
            provider.startSearch(overlay, searchContext, searchView)
            // Sends the current query at once, so results match text that was already typed.
            provider.textChanged(searchView.text.toString())
        }

        val toolbarHeight = controller.manager.layoutManager.toolbarLayout.measuredHeight

        // With a toolbar measured at 168 px and 1 dp equal to 3 px, the overlay is offset by 165
        // px. If the toolbar has not been measured yet, its height reads as 0.
        controller.manager.layoutManager.setOverlay(container, LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, toolbarHeight - Utils.dp2px(1))
        // The overlay root gets the app bar's elevation.
        root.elevation = controller.actionBarView.appBarLayout.elevation

        // Tapping the results area collapses the bar.
        overlay.setOnClickListener { collapse(true) }

        controller.forceFocusOnSearch = false

        val bgDark = container.findViewById<View>(R.id.dark_bg)!!

        fadeInView(bgDark)
        showKeyboard()

        overview = container

        // With the "hide" animation type, the page content is hidden and the overlay's dark
        // backdrop is removed.
        if (controller.mod.searchAnimationType == "hide") {
            controller.manager.layoutManager.hideContentWithAnimation()
            bgDark.background = null
        }
    }

    private fun fadeInView(view: View): ViewPropertyAnimator {
        view.visibility = View.VISIBLE
        view.alpha = 0.2f
        return view.animate().alpha(1f)
    }

    override fun endSearch(provider: SearchManager.SearchProvider?) {
        // Back handling returns to the manager, undoing the controller handler set by expand and
        // show.
        controller.activity.setBackHandler(controller.manager)
        hideKeyboard()

        // This hides bg_dark inside the toolbar background view, which is a different view from
        // the overlay's dark_bg.
        background.findViewById<View>(R.id.bg_dark).visibility = View.GONE

        provider?.endSearch()

        controller.manager.layoutManager.clearOverlay()

        if (controller.mod.searchAnimationType == "hide") {
            controller.manager.layoutManager.restoreContentWithAnimation()
        }
    }

    /**
     * Ignores the context and always returns the fixed grey.
     */
    override fun getIconTintColor(context: Context?): Int {
        return substituteBarColor
    }

    override fun usesIcon(): Boolean {
        return false
    }
}
