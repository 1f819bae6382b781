/*
 * Wraps one row of a drug monograph list. The constructor finds the row's title, description and
 * name subviews and pads them from the controller's view config, with different offsets on tablets
 * and phones. On phones, rows without a name view become collapsible: their views send clicks to
 * the monograph view and are tagged with this holder's id. The two save methods record the row's
 * measured heights and tops, so they only give real values after a layout pass.
 */
package com.ralnotor.troposphere.views

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.drugmonograph.ViewConfig
import com.ralnotor.troposphere.utils.Utils

class ViewHolder(view: View, monographView: DrugMonographView) {

    var title: TextView? = null
    internal var expand: ImageButton? = null
    internal var animate: Boolean = false
    internal var field: Int = 0
    var description: View? = null
    var view: View
    private val viewConfig: ViewConfig
    internal var descriptionExpandedHeight: Int = 0
    internal var viewExpandedHeight: Int = 0
    internal var top: Int = 0
    internal var viewExpandedTop: Int = 0
    var viewCollapsedTop: Int = 0
    var viewCollapsedHeight: Int = 0

    init {
        this.view = view
        // Casts the row's context to DrugMonographController, so inflating with any other context
        // throws ClassCastException.
        viewConfig = (view.context as DrugMonographController).mod.viewConfig
        // Five dp converted to pixels, used as the narrow inner padding on tablets.
        val p = Utils.dp2px(5f)
        title = view.findViewById<TextView>(R.id.drug_field_name)

        if (title != null) {
            if (Utils.isTablet) {
                title!!.setPadding(p, title!!.paddingTop, viewConfig.contentOffset, title!!.paddingBottom)
            } else {
                title!!.setPadding(
                    viewConfig.fieldNameOffset,
                    title!!.paddingTop,
                    viewConfig.fieldNameOffset,
                    title!!.paddingBottom
                )
            }
        }

        // Prefers expand_area over description, so in expandable rows the padded and hidden view
        // is the whole expand area.
        description = view.findViewById(R.id.expand_area)
        if (description == null) {
            description = view.findViewById(R.id.description)
        }

        if (description != null) {
            if (Utils.isTablet) {
                description!!.setPadding(
                    viewConfig.contentOffset, description!!.paddingTop,
                    p, description!!.paddingBottom
                )
            } else {
                description!!.setPadding(
                    viewConfig.contentOffset, description!!.paddingTop,
                    viewConfig.contentOffset, description!!.paddingBottom
                )
            }
        }

        val name = view.findViewById<View>(R.id.name)

        // Rows without a name view are field rows, and both branches dereference description and
        // title with !!, so such a row must contain title and either expand_area or description.
        if (name == null) {
            if (Utils.isTablet) {
                val parent = description!!.parent as ViewGroup
                parent.setBackgroundColor(viewConfig.contentColor)
            } else {
                animate = true
                expand = view.findViewById<ImageButton>(R.id.expand)
                if (expand != null) {
                    val rlp = expand!!.layoutParams as ViewGroup.MarginLayoutParams
                    rlp.rightMargin = viewConfig.fieldNameOffset
                    expand!!.layoutParams = rlp
                    expand!!.setOnClickListener(monographView)
                }

                title!!.setOnClickListener(monographView)

                val parent = title!!.parent as ViewGroup
                parent.setOnClickListener(monographView)
                view.setOnClickListener(monographView)

                // The id equals the current holders count, so it matches this holder's index in
                // holders only if the holder is appended right after construction.
                val holderId = monographView.holders.size
                parent.tag = holderId
                view.tag = holderId
                expand?.tag = holderId
                title!!.tag = holderId
                description!!.tag = holderId
                // Visibility and the arrow rotation of 180 degrees follow the shared expanded
                // flag, so a new row starts in the same state as the rest.
                description!!.visibility = if (monographView.expanded) View.VISIBLE else View.GONE

                if (monographView.expanded) {
                    expand?.rotation = 180f
                }
            }
        } else {
            // Rows with a name view: on tablets the name gets 5 dp left padding and the right view
            // a 5 dp margin; on phones both use the field name offset.
            val right = view.findViewById<View>(R.id.right)
            if (Utils.isTablet) {
                name.setPadding(p, name.paddingTop, name.paddingRight, name.paddingBottom)
                if (right != null) {
                    val rlp = right.layoutParams as ViewGroup.MarginLayoutParams
                    rlp.rightMargin = p
                    right.layoutParams = rlp
                }
            } else {
                name.setPadding(
                    viewConfig.fieldNameOffset,
                    name.paddingTop,
                    viewConfig.fieldNameOffset,
                    name.paddingBottom
                )

                if (right != null) {
                    val rlp = right.layoutParams as ViewGroup.MarginLayoutParams
                    rlp.rightMargin = viewConfig.fieldNameOffset
                    right.layoutParams = rlp
                }
            }
        }
    }

    /**
     * The description height is read only for animated rows, because description may be null in
     * other rows.
     */
    internal fun saveExpandedSizes() {
        if (animate) {
            descriptionExpandedHeight = description!!.measuredHeight
        }
        viewExpandedHeight = view.measuredHeight
        viewExpandedTop = view.top
    }

    /**
     * Collapsed counterpart of saveExpandedSizes; it records only the row's own top and height,
     * not the description's.
     */
    internal fun saveNormalSizes() {
        viewCollapsedTop = view.top
        viewCollapsedHeight = view.measuredHeight
    }
}
