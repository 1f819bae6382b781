/*
 * Drives the drug monograph screen. It builds a DrugMonographView, queues image downloads for the
 * URLs held in Mod plus an optional heading image and one image per related-resource key, and
 * hands the downloaded resources and baseUrl to the view. Cancelling saves the view's history
 * state and drops both the view and the resources, so later calls check view for null. Taps reach
 * processUrl in one of two ways: through the rendered interactions template, or through the tapped
 * view's tag resolved against baseUrl.
 */
package com.ralnotor.troposphere.drugmonograph

import android.content.Context
import android.view.View
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.views.DrugMonographView
import org.jsonmap.JSONObject

/**
 * Controller to display drug monographs
 */
@TroposphereController(cacheEnabled = true, mimeType = "application/x-drug-monograph+json")
class DrugMonographController(navManager: NavigationManager) : ModController<DrugMonographView, Mod>(navManager) {
    override fun createView() {
        view = DrugMonographView(this)
    }

    override fun onUseCachedView() {
        // If reusing cached view, just hide inline ads
        post { view.showInlineAds(false) }
    }

    override fun handleResources() {
        // Each URL is paired with a fixed key string; only the related-resource keys below are
        // built at runtime.
        addAsynchronousRequest(mod.manufacturerIconUrl, "url_icon")
        addAsynchronousRequest(mod.adBackgroundUrl, "ad_background")
        addAsynchronousRequest(mod.interactionsIconUrl, "interactions_icon")
        addAsynchronousRequest(mod.phoneIconUrl, "phone_icon")

        // The safe call means a missing good_rx section passes null URLs here instead of throwing.
        addAsynchronousRequest(mod.goodRx?.successTemplateUrl, "good_rx.successful_template")
        addAsynchronousRequest(mod.goodRx?.errorTemplateUrl, "good_rx.error_template")
        addAsynchronousRequest(mod.goodRx?.logoUrl, "good_rx.logo")
        addAsynchronousRequest(mod.goodRx?.viewCouponsImageUrl, "good_rx.view_coupons")
        addAsynchronousRequest(mod.goodRx?.shareImageUrl, "good_rx.share")

        // Only the first field is checked, and the literal comes first so a null type just fails
        // the match; a "heading_image" field gets its url resolved against baseUrl.
        val headingImage: String? = mResources.searchString("fields[0].type")
        if ("heading_image" == headingImage) {
            addAsynchronousRequest(mResources.getUrl("fields[0].url", baseUrl), "heading_image")
        }

        val relatedResources: JSONObject? = mod.relatedResources

        if (relatedResources != null) {
            // One request per key, named with a "related_" prefix, so a key "pdf" is queued as
            // "related_pdf" with its value mapped through Utils.getAlternativeResourceUrl.
            for (key in relatedResources.keys) {
                addAsynchronousRequest(Utils.getAlternativeResourceUrl(relatedResources[key]),
                        "related_$key")
            }
        }

        // Called only after every request above has been queued.
        downloadAdditionalResources()
    }

    override fun resourcesDownloaded() {
        // The superclass handling runs first, then the view receives the resources together with
        // baseUrl for resolving relative links.
        super.resourcesDownloaded()
        view.setData(mResources, baseUrl)
    }

    @Synchronized
    override fun cancelDownloadingResources() {
        // History state is saved before the view is nulled; the null checks in this class rely on
        // view and mResources being cleared here.
        super.cancelDownloadingResources()
        if (view != null) {
            view.saveHistoryState()
            view = null
            mResources = null
        }
    }

    /**
     * Runs on the "app.orientation_changed" notification and does nothing once the view has been
     * dropped.
     */
    @NotificationMethod("app.orientation_changed")
    fun onOrientationChanged() {
        if (view != null) {
            view.refreshAd()
        }
    }

    @Suppress("UNCHECKED_CAST") // mResources is a HashMap-backed JSONObject
    fun jumpToInteractions(source: View) {
        // The optional interactionsUrl is rendered as a template, using the downloaded resources
        // as its values, and the result is then navigated to.
        val resultUrl: String = renderTemplate(mod.interactionsUrl, mResources as HashMap<String, Any>)
        processUrl(resultUrl)
    }

    fun jumpToUrl(source: View) {
        // The tapped view's tag holds the target path; with no tag, the method returns without
        // navigating.
        val startPath: String = source.tag as String? ?: return
        val endPath: String = Utils.realUrl(startPath, baseUrl)

        processUrl(endPath)
    }

}
