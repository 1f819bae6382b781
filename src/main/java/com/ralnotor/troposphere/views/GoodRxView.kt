/*
 * Shows GoodRx drug prices as one expandable field of a drug monograph. setupView must run first,
 * because it stores the parent, the field JSON and the drug name. The first onExpand starts an
 * asynchronous cache request, and the `state` field stops duplicate requests. On success, the
 * response JSON is extended with a currency lambda and the field data, rendered through a
 * configured Mustache template into the price text, and the coupon and share buttons are shown. On
 * failure, an error template is rendered and the state returns to idle, so a later expand retries.
 */
package com.ralnotor.troposphere.views

import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.drugmonograph.ViewConfig
import com.ralnotor.troposphere.utils.Utils

import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template

import org.jsonmap.JSONObject

import java.io.Writer
import java.text.NumberFormat
import java.util.Locale

internal const val STATE_IDLE = 0
internal const val STATE_REQUEST_STARTED = 1
internal const val STATE_REQUEST_FINISHED = 2

// Formats a numeric template fragment as US dollars; non-numeric text is written unchanged
internal val currencyFormatter = object : Mustache.Lambda {
    // One formatter is shared by every call. Its fraction digits are forced to 2, so the fragment
    // "1234.5" is written as "$1,234.50".
    private val format = NumberFormat.getInstance(Locale.US)

    override fun execute(frag: Template.Fragment, out: Writer) {
        val text = frag.execute()
        try {
            val value = text.toFloat()
            format.maximumFractionDigits = 2
            format.minimumFractionDigits = 2
            out.write("\$" + format.format(value.toDouble()))
        } catch (e: NumberFormatException) {
            out.write(text)
        }
    }
}

class GoodRxView constructor(val controller: DrugMonographController) : FrameLayout(controller), WebCache.AsyncRequestListener {

    private lateinit var fieldData: JSONObject
    private lateinit var parent: DrugMonographView
    /**
     * Moves from IDLE to REQUEST_STARTED in startRequest, then to REQUEST_FINISHED on success or
     * back to IDLE on failure.
     */
    private var state = STATE_IDLE
    private lateinit var drugName: String

    private val logo: ImageView
    private val price: TextView
    private val indicator: FrameLoadingIndicator
    private var viewCouponsButton: CenterAlignButton
    private var shareButton: CenterAlignButton
    /**
     * Read through the controller on each access, so later changes to the config are picked up.
     */
    private val viewConfig: ViewConfig
        get() = controller.mod.viewConfig
    /**
     * Assigned only on tablets, so every use is guarded by the same Utils.isTablet() check.
     */
    private lateinit var drugView: DrugItemView

    init {
        val layout = if (Utils.isTablet()) R.layout.drug_monograph_item_goodrx_tablet else R.layout.drug_monograph_item_goodrx_phone
        controller.layoutInflater.inflate(layout, this, true)
        logo = findViewById(R.id.logo)
        logo.setImageDrawable(controller.getDrawable("good_rx.logo"))
        price = findViewById(R.id.price)
        indicator = findViewById(R.id.indicator)
        viewCouponsButton = findViewById(R.id.view_coupons)
        shareButton = findViewById(R.id.share)

        if (Utils.isTablet()) {
            drugView = findViewById(R.id.drug_item)
        }
    }

    fun setupView(parent: DrugMonographView, field: JSONObject): View {
        this.parent = parent
        this.fieldData = field
        // Throws if the field has no "drug_name"; startRequest needs this value.
        this.drugName = field.getString("drug_name")!!

        // Labels the field with its "name", using the configured field-name font.
        parent.setupTextView(this, R.id.drug_field_name, viewConfig.fieldNameLabelFont, field.getString("name")!!, null)

        if (Utils.isTablet()) {
            drugView.setLeftPaneWidth(viewConfig.leftPaneWidth)
            drugView.setContentPaddingLandscape(viewConfig.contentMarginLandscape)
            drugView.setContentPaddingPortrait(viewConfig.contentMarginPortrait)
        }

        // Returns this view so the caller can insert it into the monograph.
        return this
    }

    fun onExpand() {
        // Only the idle state starts a request, so expanding again while a request is pending or
        // after success does nothing.
        if (state == STATE_IDLE) startRequest()
    }

    private fun startRequest() {
        state = STATE_REQUEST_STARTED
        // The drug name goes into the action URL as the "drug_name" parameter.
        val url = Utils.createActionUrl("goodrx", "get_drug_prices", "drug_name", drugName)

        val request = CacheRequest(url, this)
        request.tag = controller.tag
        request.execute()
    }

    /**
     * Both callbacks hide the loading indicator. This one also renders the price text and enables
     * the buttons.
     */
    override fun requestFinished(response: CacheResponse) {
        indicator.hideIndicator()
        state = STATE_REQUEST_FINISHED

        val template = controller.getAsyncState("good_rx.successful_template").value<String>()

        val data = response.getJSONResources()!!
        // The success template can use the {{#currency_us}} … {{/currency_us}} section to format a
        // price, and can read this field's JSON under field_data.
        data.put("currency_us", currencyFormatter)
        data.put("field_data", this.fieldData)

        val text = controller.renderTemplate(template, data)

        parent.setupTextView(this, R.id.price, viewConfig.fieldDescriptionLabelFont, text!!, null)
        // Starts the price fully transparent and animates it to opaque, so the price fades in.
        price.alpha = 0.0f
        price.animate().alpha(1.0f)


        val typeFace = Typeface.create(controller.mod.viewConfig.fieldDescriptionLabelFont.typeface, Typeface.BOLD)
        // The coupons button opens this URL directly. The share button wraps it in a
        // "shareactions" action URL.
        val url = data.searchString("data.url")

        viewCouponsButton.typeface = typeFace
        // CenterAlignButton keeps only this left drawable and resizes it to iconSize.
        viewCouponsButton.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("good_rx.view_coupons"), null, null, null)
        viewCouponsButton.setOnClickListener { controller.processUrl(url) }
        viewCouponsButton.visibility = VISIBLE

        shareButton.typeface = typeFace
        shareButton.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("good_rx.share"), null, null, null)
        val shareUrl = Utils.createActionUrl("shareactions", "share", "url", url)
        shareButton.setOnClickListener { controller.processUrl(shareUrl) }
        shareButton.visibility = VISIBLE
    }

    override fun requestFailed(response: CacheResponse) {
        indicator.hideIndicator()
        // Going back to idle lets the next onExpand send the request again.
        state = STATE_IDLE

        val template = controller.getAsyncState("good_rx.error_template").value<String>()
        // Unlike the success path, this is passed to the error template even when it is null.
        val data = response.getJSONResources()
        val text = controller.renderTemplate(template, data)

        parent.setupTextView(this, R.id.price, viewConfig.fieldDescriptionLabelFont, text!!, null)
    }
}
