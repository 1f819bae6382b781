/*
 * Builds a scrolling drug page from the JSON "fields" array of a drug object, with one row per
 * field type, and handles taps, links and inline ads on it. setData reads the saved expanded
 * state, then createFields dispatches on each field's type to a builder, and every builder styles
 * its text through setupTextView. initHolder registers a ViewHolder for each row that can animate.
 * onClick uses a text view's Int tag as an index into holders to run the expand or collapse
 * animation. Ad containers are kept by suffix and are loaded from showInlineAds whenever the
 * scroll position changes. Scroll position and expanded state go back to the controller's jump
 * state through saveHistoryState.
 */
package com.ralnotor.troposphere.views

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.children

import com.ralnotor.troposphere.ads.AdViewSize
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.drugmonograph.ViewConfig
import com.ralnotor.troposphere.drugmonograph.anim.CollapseAnimation
import com.ralnotor.troposphere.drugmonograph.anim.ExpandAnimation
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingImageBinding
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingPhoneBinding
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingTabletBinding
import com.ralnotor.troposphere.interfaces.OverdrawView
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.html.Html
import com.ralnotor.troposphere.utils.html.LinkMovementMethod
import com.ralnotor.troposphere.utils.html.MenuTagHandler

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

import kotlin.math.min

private const val DM_LINK_LIST_Y_OFFSET = 26

class DrugMonographView(context: Context) : ScrollView(context), LinkMovementMethod.TextViewLinkListener, OverdrawView, View.OnClickListener {

    private val inflater = LayoutInflater.from(context)
    /**
     * The hosting Context must implement DrugMonographController, or construction fails on this
     * cast.
     */
    private val controller = context as DrugMonographController
    private val viewConfig: ViewConfig = controller.mod.viewConfig
    /**
     * Filled by initHolder in field order. onClick and checkAnimatedItemVisibility index it with
     * the Int stored in a text view's tag.
     */
    internal val holders = ArrayList<ViewHolder>()
    internal val items: LinearLayout
    private val adLayout: LinearLayout
    /**
     * Keyed by ad_unit_suffix. A second field with the same suffix replaces the earlier container,
     * and only the last one is loaded or hidden after that.
     */
    private val mAdContainers = HashMap<String, AdContainer>()
    internal lateinit var fields: JSONArray
    private var baseUrl: String? = null
    /**
     * Starts true on tablets. onClick flips it after each animation starts.
     */
    internal var expanded: Boolean = false
    /**
     * Height given to the bottom overdraw item. It is stored so that addOverdrawView can apply it
     * when setBottomOverdraw ran before setData.
     */
    internal var overdraw: Int = 0
    /**
     * Set on the first ACTION_MOVE and never cleared here. Once the user has dragged,
     * checkAnimatedItemVisibility stops auto-scrolling.
     */
    private var moved: Boolean = false
    /**
     * Holder index of the row last tapped. It defaults to 0, so a size change before any tap
     * checks the first holder.
     */
    private var selectedAnimationItemId: Int = 0

    private var overdrawItem: OverdrawItem? = null

    private val movementMethod = LinkMovementMethod(this)
    internal var goodRxView: GoodRxView? = null

    init {
        // Inflating with this view as root makes the layout's children part of the ScrollView.
        // Both layouts must contain drug_items and ad_view for the lookups below.
        inflater.inflate(if (Utils.isTablet) R.layout.drugs_monograph_tablet else R.layout.drugs_monograph_phone, this)

        items = findViewById(R.id.drug_items)
        adLayout = findViewById(R.id.ad_view)

        if (Utils.isTablet) {
            items.background = null
        }
    }

    fun setData(drug: JSONObject, baseUrl: String) {
        // expanded must be read before createFields, because createFields uses it to decide
        // whether to expand the GoodRx view and show inline ads. baseUrl can be set afterwards,
        // since click handlers read it only when a click happens.
        expanded = getExpandedState()
        createFields(drug)
        this.baseUrl = baseUrl
        val scrollState = getScrollState()
        this.setVisibility(View.VISIBLE)
        // Content height is not known until layout, so restoring is deferred to the first
        // pre-draw. A saved scroll of 0 needs no restore.
        if (scrollState > 0) {
            OneShotPreDrawListener.add(this, ScrollRestorer(this, this, scrollState))
        }
        setBackgroundColor(viewConfig.optColor("background_color", "#ffe6e6e6"))
    }

    private fun getExpandedState(): Boolean {
        // Comparing with true turns a missing or null saved value into false on phones.
        return Utils.isTablet || true == controller.getJumpState().searchBoolean("drug_monograph.expanded")
    }

    private fun getScrollState(): Int {
        // A missing key gives 0, which makes setData skip the scroll restore.
        return controller.getJumpState().searchInt("drug_monograph.scroll")?.toInt() ?: 0
    }

    private fun createFields(drug: JSONObject) {
        fields = drug.getJSONArray("fields")
        val fieldsSize = fields.size
        var i = 0
        while (i < fieldsSize) {
            val field = fields.optJSONObject(i)
            // Null entries add neither a view nor a holder, so later field indices and holder
            // indices can differ.
            if (field == null) {
                i++
                continue
            }
            var v: View? = null
            // A type not listed below leaves v null, and nothing is added for that field.
            when (field.getString("type")) {
                "heading" -> {
                    v = createHeading(field, i)
                    initHolder(v, i)
                }

                "heading_image" -> v = createHeadingImage()
                "simple" -> {
                    val name = field.getString("name")
                    val description = field.getString("description")
                    // The null default separates plain rows (no key) from rows that host an inline
                    // ad.
                    val adUnitSuffix = field.optString("ad_unit_suffix", null)
                    //noinspection ConstantConditions
                    run {
                        if (adUnitSuffix == null) {
                            v = inflater.inflate(if (Utils.isTablet) R.layout.drug_monograph_item_tablet else R.layout.drug_monograph_item_phone, null)
                        } else {
                            v = inflater.inflate(if (Utils.isTablet) R.layout.drug_monograph_item_with_ad_tablet else R.layout.drug_monograph_item_with_ad_phone, null)
                            val adContainerView = v!!.findViewById<AdContainer>(R.id.ad_container)
                            val ad_background = controller.getAsyncState("ad_background")
                            if (ad_background != null) {
                                (adContainerView.parent as View).background = ad_background.value<Drawable?>()
                            }
                            // Both the big and the small ad size are 300x250, so this container
                            // requests one size either way.
                            adContainerView.setBigAdSize(AdViewSize(300, 250))
                            adContainerView.setSmallAdSize(AdViewSize(300, 250))
                            mAdContainers[adUnitSuffix] = adContainerView
                        }
                    }
                    setupTextView(v!!, R.id.drug_field_name, viewConfig.fieldNameLabelFont, name, null as String?)
                    // The field name is passed as the name so that setupTextView can choose a
                    // highlight colour for the description.
                    setupTextView(v!!, if (Utils.isTablet) R.id.drug_field else R.id.description, viewConfig.fieldDescriptionLabelFont, description, name)

                    initHolder(v, i)
                }

                "manufacturer" -> {
                    // The tag is holders.size, which is the index this row's holder receives in
                    // the next line. A tap on the name therefore maps to this row's own holder.
                    v = createManufacturer(field, holders.size)
                    initHolder(v, i)
                }

                "related_resources" -> {
                    v = createRelatedResources(field)
                    initHolder(v, i)
                }

                "good_rx" -> {
                    goodRxView = GoodRxView(controller)
                    goodRxView!!.setupView(this, field)
                    v = goodRxView
                    initHolder(v, i)
                }
            }
            if (v != null) {
                if (!Utils.isTablet) {
                    // Only phones paint rows with the content colour. Tablets keep the layout's
                    // background.
                    v.setBackgroundColor(controller.mod.viewConfig.contentColor)
                }
                if (v is DrugItemView) {
                    v.setLeftPaneWidth(viewConfig.leftPaneWidth)
                    v.setContentPaddingLandscape(viewConfig.contentMarginLandscape)
                    v.setContentPaddingPortrait(viewConfig.contentMarginPortrait)
                }
                items.addView(v)
            }
            i++
        }

        // Ad loading is posted so that it runs after layout. canLoadAd needs the containers'
        // positions and the view's height.
        if (expanded || Utils.isTablet) {
            goodRxView?.onExpand()
            post { showInlineAds(true) }
        }

        // Added after every field row so that the overdraw spacer stays at the bottom of the list.
        addOverdrawView()
    }

    private fun createHeading(heading: JSONObject, tag: Int): View {
        // The interactions button is shown only on the first field, and only when an interactions
        // URL is set.
        val interactionsView = tag == 0 && !TextUtils.isEmpty(controller.mod.interactionsUrl)
        val v: View
        if (Utils.isTablet) {
            val binding = DrugMonographHeadingTabletBinding.inflate(controller.layoutInflater, items, false)
            binding.data = heading
            binding.handler = controller
            if (interactionsView) binding.interactions.visibility = View.VISIBLE
            v = binding.root
        } else {
            val binding = DrugMonographHeadingPhoneBinding.inflate(controller.layoutInflater, items, false)
            binding.data = heading
            binding.controller = controller
            if (interactionsView) binding.interactions.visibility = View.VISIBLE
            v = binding.root
        }

        // Heading
        setupTextView(v, R.id.name, viewConfig.headingFont, heading.getString("heading"), null as String?).tag = tag
        // Right Label
        val rightLabel = v.findViewById<TextView>(R.id.right)
        rightLabel.tag = tag
        val rightLabelText = heading.optString("right_label")
        if (TextUtils.isEmpty(rightLabelText)) {
            rightLabel.visibility = View.GONE
        } else {
            setupTextView(rightLabel, viewConfig.headingRightLabelFont, rightLabelText, null, null)
        }
        // Description
        val description = v.findViewById<TextView>(R.id.description)
        description.tag = tag
        val descriptionText = heading.optString("description")
        if (TextUtils.isEmpty(descriptionText)) {
            description.visibility = View.GONE
        } else {
            setupTextView(description, viewConfig.headingDescriptionFont, descriptionText, null, null)
        }

        if (Utils.isTablet) {
            // Passing -1 (never 0) means the divider is always coloured here, never hidden.
            setDividerColor(v, R.id.divider, -1)
        }
        return v
    }

    private fun createManufacturer(manufacturerInfo: JSONObject, tag: Int): View {
        val v = inflater.inflate(if (Utils.isTablet) R.layout.drug_monograph_manufacturer_item_tablet else R.layout.drug_monograph_manufacturer_item_phone, null)
        // Name
        setupTextView(v, R.id.drug_field_name, viewConfig.fieldNameLabelFont, Config.getString(controller.getAddress("lang.label.manufacturer")), null as String?)
        // Manufacturer
        setupTextView(v, R.id.manufacturer_name, viewConfig.fieldDescriptionLabelFont, manufacturerInfo.getString("name"), null as String?).tag = tag
        // The null default is used to tell a missing phone apart. When absent, the phone button
        // and its divider are hidden.
        val phone = manufacturerInfo.optString("phone", null)
        if (phone == null) {
            v.findViewById<View>(R.id.manufacturer_phone).visibility = View.GONE
            v.findViewById<View>(R.id.manufacturer_name_divider).visibility = View.GONE
        } else {
            val phone_tv = setupTextView(v, R.id.manufacturer_phone,
                    viewConfig.manufacturerPhoneButtonFont, phone, controller.getDrawable("phone_icon"))
            phone_tv.setOnClickListener {
                // Removes every non-digit, including a leading plus, so "1 (800) 555-0100" dials
                // as "18005550100".
                val phoneNumberWithoutSpaces = phone.replace("[^\\d]".toRegex(), "")
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumberWithoutSpaces"))
                NotificationCenter.postNotification("monograph.call_manufacturer",
                        "phone_number", phone, "title", controller.metadata["title"])
                // The notification is posted before launching the dialer. Any failure to start the
                // dial activity is swallowed, so the tap just does nothing.
                try {
                    context.startActivity(intent)
                } catch (ignored: Exception) {
                }
            }
            phone_tv.tag = tag
        }
        val url = manufacturerInfo.optString("url", null)
        if (url == null) {
            v.findViewById<View>(R.id.manufacturer_url).visibility = View.GONE
            v.findViewById<View>(R.id.manufacturer_phone_divider).visibility = View.GONE
        } else {
            setupTextView(v, R.id.manufacturer_url, viewConfig.manufacturerUrlButtonFont,
                Config.getString(controller.getAddress("lang.label.manufacturer_info")),
                controller.getDrawable("url_icon")).setOnClickListener { controller.processUrl(Utils.realUrl(url, baseUrl)) }
        }

        // Both dividers are coloured even when one of them was hidden above. Coloured dividers are
        // not made visible again.
        setDividerColor(v, R.id.manufacturer_name_divider, -1)
        setDividerColor(v, R.id.manufacturer_phone_divider, -1)
        return v
    }

    private fun createRelatedResources(info: JSONObject): View {
        val v = inflater.inflate(if (Utils.isTablet) R.layout.drug_monograph_related_resources_tablet else R.layout.drug_monograph_related_resources_phone, null)

        setupTextView(v, R.id.drug_field_name, viewConfig.fieldNameLabelFont, info.getString("name"), null as String?)

        // This local shadows the items field. Resource rows go into this row's own description
        // container.
        val items = v.findViewById<ViewGroup>(R.id.description)
        items.removeAllViews()
        for (item in info.getJSONArray("items").toJSONList()) {
            // The same resource item layout is used on phones and tablets.
            val itemView = inflater.inflate(R.layout.drug_monograph_related_resource_tablet, items, false)
            val itemViewTv = setupTextView(itemView, R.id.resource_link, viewConfig.manufacturerUrlButtonFont, item.optString("name"), controller.getDrawable("related_" + item.optString("icon_type")))
            // The URL is kept in the tag and read back on click, so an item without a URL does
            // nothing when tapped.
            itemViewTv.tag = item.opt("url")
            itemViewTv.setOnClickListener { v ->
                val url = v.tag
                if (null != url) {
                    controller.processUrl(Utils.getAlternativeResourceUrl(url, baseUrl))
                }
            }
            items.addView(itemView)
            setDividerColor(itemView, R.id.divider, -1)
        }

        return v
    }

    private fun createHeadingImage(): View {
        val binding = DrugMonographHeadingImageBinding.inflate(controller.layoutInflater)
        return binding.root
    }

    private fun addOverdrawView() {

        // The spacer is inflated with this view as parent for its layout params, but it is added
        // to items.
        overdrawItem = controller.layoutInflater.inflate(R.layout.overdraw_item, this, false) as OverdrawItem

        overdrawItem?.setLayoutHeight(overdraw)
        this.overdrawItem?.setBackgroundColor(viewConfig.optColor("background_color", "#ffe6e6e6"))
        this.items.addView(this.overdrawItem)
    }

    /**
     * The overloads differ only in the type of the last argument. Callers write null as String? to
     * pick this one over the Drawable version.
     */
    internal fun setupTextView(parentView: View, viewId: Int, font: Font, text: String, name: String?): View {
        val tv = parentView.findViewById<TextView>(viewId)
        return setupTextView(tv!!, font, text, null, name)
    }

    private fun setupTextView(parentView: View, viewId: Int, font: Font, text: String, left: Drawable?): View {
        val tv = parentView.findViewById<TextView>(viewId)
        return setupTextView(tv!!, font, text, left, null)
    }

    private fun setupTextView(tv: TextView, font: Font, text: String, left: Drawable?, name: String?): View {
        // The text is parsed as HTML, with list and sublist indentation taken from viewConfig.
        val html = Html.fromHtml(text, null, MenuTagHandler(viewConfig.listIntendation, viewConfig.sublistIntendation)) as Spannable
        font.setFont(tv)
        // A nonzero highlight is passed only for descriptions of fields named "Also" or "Other
        // Indications". Every other field gets 0.
        val highLightColor = if (name != null && (name == "Also" || name == "Other Indications")) 26 else 0
        // Use a stateful copy of the font when the text contains styled links
        val tvFont = if (Utils.styleUrls(html, highLightColor, viewConfig.fieldLinkFont, this.viewConfig.underlineUrls)) {
            // A new Font is built from the given one, so forcing it stateful leaves the shared
            // viewConfig font used by other views unchanged.
            val statefulFont = Font(font)
            statefulFont.forceStateful()
            statefulFont
        } else {
            font
        }
        tvFont.setFont(tv)
        tv.text = html
        left?.let { tv.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null) }
        // Text whose HTML holds links gets the link movement method, which reports taps through
        // linkClicked. Such views get no click listener, so tapping them does not expand or
        // collapse. On phones, other text views become click targets for onClick.
        if (text.contains("href=")) {
            tv.movementMethod = movementMethod
        } else if (!Utils.isTablet) {
            tv.setOnClickListener(this)
        }

        return tv
    }

    private fun setDividerColor(parentView: View?, viewId: Int, fieldId: Int) {
        // When fieldId is 0 on a tablet, the view R.id.divider is hidden, not the viewId passed
        // in.
        if (Utils.isTablet && fieldId == 0) {
            parentView!!.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            val divider = parentView!!.findViewById<View>(viewId)
            divider.setBackgroundColor(this.viewConfig.separatorColor)
        }
    }

    private fun initHolder(view: View?, i: Int) {
        setDividerColor(view, R.id.divider, i)
        // Requires a non-null view. Each call appends one holder, so the holder index equals the
        // number of holders created before it.
        val holder = ViewHolder(view!!, this)
        holder.field = i
        holders.add(holder)
    }

    fun showInlineAds(updateVisibility: Boolean) {
        for (adSuffix in mAdContainers.keys) {
            val adContainer = mAdContainers[adSuffix]
            // Only calls with true reveal containers. Scroll-driven calls leave containers hidden
            // by hideInlineAds invisible, so canLoadAd skips them.
            if (updateVisibility && adContainer != null) {
                adContainer.visibility = View.VISIBLE
            }
            if (!canLoadAd(adContainer!!)) {
                continue
            }
            val adData = JSONObject()
            // Without jump resources, the whole loop stops, not just this container.
            val jumpResources = controller.getJumpResources() ?: return
            val adTags = jumpResources.searchJSONObject("meta.ad.tags")
            if (adTags != null) {
                adData["tags"] = adTags
            }
            // An empty suffix falls back to the suffix in the page's ad metadata.
            if (TextUtils.isEmpty(adSuffix))
                adData["ad_unit_suffix"] = jumpResources.search("meta.ad.ad_unit_suffix")
            else
                adData["ad_unit_suffix"] = adSuffix
            // Once metadata is set, canLoadAd rejects this container, so each container loads once
            // until hideInlineAds clears it.
            adContainer.setMetadata(adData)
            adContainer.setPos(301, false)
            controller.logf("loading ad: %s", adData)
        }
    }

    private fun canLoadAd(adContainer: AdContainer): Boolean {
        if (adContainer.visibility != View.VISIBLE || adContainer.getMetadata() != null)
            return false
        val top = getTop(adContainer)
        val bottom = top + adContainer.height
        val y1 = scrollY
        val y2 = y1 + height
        // The first clause is true when the container's top lies inside the visible rows, and the
        // second when its bottom does. With scrollY 1000 and height 800, the window is 1001..1799.
        // A container from 900 to 1150 passes on its bottom edge. One from 900 to 2000 fails,
        // because neither edge is inside.
        return y1 + 1 <= y2 - 1 && top <= y2 - 1 && y1 + 1 <= top
                || y1 + 1 <= y2 - 1 && bottom <= y2 - 1 && y1 + 1 <= bottom
    }

    private fun getTop(v: View): Int {
        // Adds the top offsets of each parent up to this view, giving a position in scroll-content
        // coordinates. The view must be a descendant of this ScrollView.
        return (if (v.parent as View != this) getTop(v.parent as View) else 0) + v.top
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Passes false, so scrolling only loads ads that are already visible and never reveals
        // hidden ones.
        showInlineAds(false)
    }

    internal fun hideInlineAds() {
        for (adSuffix in mAdContainers.keys) {
            // Clearing metadata makes the container loadable again. INVISIBLE keeps its space, so
            // the layout does not jump.
            mAdContainers[adSuffix]!!.setMetadata(null)
            mAdContainers[adSuffix]!!.visibility = View.INVISIBLE
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only a height change: keep the animated item in view
        if (oldw == w) {
            // Posted so that the check runs after the new size has been laid out. Tablets and
            // pages with no holders skip it.
            post {
                if (!Utils.isTablet && !holders.isEmpty()) {
                    checkAnimatedItemVisibility()
                }
            }
        }
    }

    private fun checkAnimatedItemVisibility() {
        if (moved) {
            return
        }
        if (isEnabled && selectedAnimationItemId >= 0) {
            val holder = holders[selectedAnimationItemId]
            val visibleStart = this.scrollY
            val visibleEnd = visibleStart + this.measuredHeight
            val animatedStart = holder.view.top
            val animatedEnd = animatedStart + holder.view.measuredHeight
            // Nothing is done when the row's bottom is already inside the visible area.
            if (visibleEnd >= animatedEnd) {
                return
            }
            // Scrolls until the visible bottom sits at the row's top plus the smaller of half the
            // viewport or the row height. With a viewport of 1000, a row at 900 and a row height
            // of 400, this gives scrollTo 300, so the row's bottom at 1300 lines up with the
            // viewport's bottom.
            this.scrollTo(0, animatedStart + min(this.measuredHeight shr 1, holder.view.measuredHeight) - this.measuredHeight)
        }
    }

    override fun linkClicked(url: String) {
        // Notification links are posted first and stripped of their fragment, then resolved
        // against baseUrl and handed to the controller.
        controller.processUrl(Utils.realUrl(tryToSendNotification(url), baseUrl))
    }

    private fun tryToSendNotification(url: String): String {
        // Only URLs whose fragment, without parameters, is "notification" are handled here. Others
        // are returned unchanged.
        if ("notification" != Utils.getFragmentWithoutParams(url)) {
            return url
        }

        val parameters = Utils.decodeParameters(Utils.getFragment(url))
        val appMessage = parameters["app_message"]
        val stringParams = parameters["params"]
        // app_message is posted on its own, or with params parsed as a JSON object when params is
        // present.
        if (stringParams == null) NotificationCenter.postNotification(appMessage)
        else NotificationCenter.postNotification(appMessage, JSONObject(stringParams))
        // Returns the URL without its fragment, cut at the first '#'.
        return url.substring(0, url.indexOf('#'))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_MOVE) moved = true
        return super.dispatchTouchEvent(ev)
    }

    fun saveHistoryState() {
        val historyState = controller.getJumpState()
        // The existing drug_monograph object is updated, so other keys in it are kept. These keys
        // match the paths that getExpandedState and getScrollState read.
        val drugMonographState = historyState.optJSONObject("drug_monograph") ?: JSONObject()
        drugMonographState["scroll"] = this.scrollY
        drugMonographState["expanded"] = this.expanded
        historyState["drug_monograph"] = drugMonographState
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The ad is rebuilt on every attach, to match onDetachedFromWindow tearing the ad layout
        // down.
        refreshAd()
    }

    override fun setBottomOverdraw(bottomOverdraw: Int) {
        overdraw = bottomOverdraw
        overdrawItem?.setLayoutHeight(bottomOverdraw)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Walks the ad layout and destroys any HtmlView, then empties each group. An HtmlView's
        // own children are not walked.
        destroyView(adLayout)
        adLayout.removeAllViews()
    }

    private fun destroyView(view: View) {
        if (view is HtmlView) {
            view.destroy()
        } else if (view is ViewGroup) {
            for (v in view.children) {
                destroyView(v)
            }
            view.removeAllViews()
        }
    }

    fun refreshAd() {
        // Clearing first stops repeated attaches from stacking ad views. Without a handler or an
        // ad view, the layout stays empty.
        adLayout.removeAllViews()
        val adHandler = controller.manager.adHandler
        if (adHandler != null) {
            val adView = adHandler.getAdView(null, null, 0) ?: return
            adView.getAdView()?.let {
                adLayout.addView(it)
            }
        }
    }

    override fun onClick(v: View) {
        // Only text views given a tag (headings and manufacturer names) react. The tag must be an
        // Int index into holders.
        if (v.tag == null) return

        selectedAnimationItemId = v.tag as Int
        val holderTouched = holders[selectedAnimationItemId]
        // disabled animation behavior on text view click
        if (!holderTouched.animate || !isEnabled) return

        // The animation is chosen from the current state before expanded is flipped, so taps
        // alternate between collapse and expand.
        if (expanded) {
            CollapseAnimation(this, selectedAnimationItemId).start()
        } else {
            ExpandAnimation(this, selectedAnimationItemId).start()
        }
        expanded = !expanded
        // An ad load is requested half a second after each toggle, whichever direction it went.
        postDelayed({ NotificationCenter.postNotification("google_ads.load") }, 500)
    }
}
