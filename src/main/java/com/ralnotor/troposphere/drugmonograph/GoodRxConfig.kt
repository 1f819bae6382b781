/*
 * Holds the good_rx configuration: three image URLs read through ConfigUrl and two template
 * addresses read as plain strings, all lateinit, so reading one before it is set throws.
 */
package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigUrl

class GoodRxConfig {
    @ConfigUrl(path = "good_rx.logo_image")
    lateinit var logoUrl: String

    @ConfigUrl(path = "good_rx.view_coupons_icon_url")
    lateinit var viewCouponsImageUrl: String

    @ConfigUrl(path = "good_rx.share_icon_url")
    lateinit var shareImageUrl: String

    @ConfigString(path = "good_rx.success_template_url")
    lateinit var successTemplateUrl: String

    @ConfigString(path = "good_rx.error_template_url")
    lateinit var errorTemplateUrl: String
}
