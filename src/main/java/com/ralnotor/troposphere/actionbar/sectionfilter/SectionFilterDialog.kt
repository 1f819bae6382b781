package com.ralnotor.troposphere.actionbar.sectionfilter

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.ralnotor.troposphere.actionbar.R
import com.ralnotor.troposphere.actionbar.SearchSection
import com.ralnotor.troposphere.actionbar.databinding.FilterDialogBinding
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.setMargin

/**
 * Displaying popup dialog with [sections] to choose one
 * @param context
 * @param sections list of filtering [SearchSection]
 * @param source the view that is used in positioning dialog window relative to it. Usually the view is the source of showing dialog.
 * @param listener - a listener to track selection
 */
class SectionFilterDialog(
    context: Context,
    private val sections: List<SearchSection>,
    private val source: View,
    private val listener: OnSectionSelectedListener
) : Dialog(context, R.style.ModalView), OnSectionSelectedListener {
    private val binding: FilterDialogBinding = FilterDialogBinding.inflate(LayoutInflater.from(context))

    fun showSections() {
        window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
        // The dialog listens to its own rows, so it can close itself after forwarding a choice.
        val adapter = FilterAdapter(sections, this)
        binding.sectionList.adapter = adapter
        binding.dismissListener = this

        // Places the panel 8dp below the bottom edge of the source view.
        val top = absoluteTop(source) + source.height + Utils.dp2px(8)

        binding.sectionLayout.apply {
            setMargin(top = top)
            alpha = 0.1f
            // Pivot at the top edge, so the panel unfolds downward from just under the source.
            pivotY = 0f
            scaleY = 0.1f
            animate().alpha(1f).scaleY(1f)
        }
        setContentView(binding.root)
        super.show()
    }

    /**
     * Forwards the choice first, then animates out.
     */
    override fun onSectionSelected(section: SearchSection) {
        listener.onSectionSelected(section)
        hideWithAnimation()
    }

    /**
     * Sums top and translationY up the parent chain. It stops at main_frame, of which only its
     * translationY counts, or at the root.
     */
    private fun absoluteTop(view: View): Int {
        //if we reached the main frame
        if (view.id == R.id.main_frame) return view.translationY.toInt()
        //if we reached a view that has no parent - the root view
        if (view.parent !is View) return view.translationY.toInt()
        return when (val parent = view.parent as? View) {
            null -> view.translationY.toInt()
            else -> view.top + absoluteTop(parent) + view.translationY.toInt()
        }
    }

    fun hideWithAnimation() {
        // Dismisses only after the collapse animation ends, so the animation stays visible.
        binding.sectionLayout.animate().alpha(0.1f).scaleY(0.1f).withEndAction {
            dismiss()
        }
    }
}
