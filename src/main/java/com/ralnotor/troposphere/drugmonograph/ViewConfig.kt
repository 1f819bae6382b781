/*
 * Reads the monograph's styling from Config once, at construction: colors, fonts, list
 * indentation, offsets, tablet margins and link underlining. Every path goes through
 * controller.getAddress before the lookup, and each lookup supplies its own fallback value.
 */
package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONObject

class ViewConfig(val controller: DrugMonographController) {
    /**
     * Looks up "<path>.android_font", so "field_link" reads "field_link.android_font"; the
     * fallback is null, and Font receives that null.
     */
    private fun getFont(path: String): Font {
        val fontData: JSONObject? = Config.opt(controller.getAddress("$path.android_font"), null)
        return Font(fontData, false)
    }

    /**
     * Fallbacks are color strings such as "#ffffffff", which Utils.string2color converts to an
     * Int.
     */
    fun optColor(path: String, defaultColor: String): Int {
        return Utils.string2color(Config.opt(controller.getAddress(path), defaultColor))
    }

    /**
     * These initializers run in declaration order and use only controller, which the constructor
     * sets before any of them run.
     */
    val contentColor: Int = optColor("content_background_color", "#ffffffff")
    val separatorColor: Int = optColor("separator_color", "#ffe6e6e6")

    val headingFont: Font = getFont("field_heading.heading")
    val headingRightLabelFont: Font = getFont("field_heading.right_label")
    val headingDescriptionFont: Font = getFont("field_heading.description")
    val fieldNameLabelFont: Font = getFont("field_name_label")
    val fieldDescriptionLabelFont: Font = getFont("field_description")
    val manufacturerPhoneButtonFont: Font = getFont("manufacturer.phone_button")
    val manufacturerUrlButtonFont: Font = getFont("manufacturer.manufacturer_button")
    val fieldLinkFont: Font = getFont("field_link")

    /**
     * The value is read as any Number and truncated, so a configured 10.5 becomes 10.
     */
    val listIntendation: Int =
            (Config.opt(controller.getAddress("field_description.list_indentation"), 10) as Number).toInt()

    val sublistIntendation: Int =
            (Config.opt(controller.getAddress("field_description.sublist_indentation"), 20) as Number).toInt()

    val leftPaneWidth: Int =
            (Config.opt(controller.getAddress("graphic_defines.left_pane_width"), 33) as Number).toInt()

    /**
     * optSize returns an Int directly, so these values need no Number cast.
     */
    val contentOffset: Int =
            Config.optSize(controller.getAddress("graphic_defines.content_offset"), 30)

    val fieldNameOffset: Int =
            Config.optSize(controller.getAddress("graphic_defines.field_name_offset"), 20)

    /**
     * Landscape and portrait margins are read separately, and both fall back to -1.
     */
    val contentMarginLandscape: Int = Config.optSize(
            controller.getAddress("graphic_defines.tablet.android_content_margin_landscape"), -1)

    val contentMarginPortrait: Int = Config.optSize(
            controller.getAddress("graphic_defines.tablet.android_content_margin_portrait"), -1)

    /**
     * Link underlining is on unless the config sets it otherwise.
     */
    val underlineUrls: Boolean = Config.opt(
            controller.getAddress("field_link.underline_urls"), true) as Boolean
}
