/*
 * Holds the action bar's settings, with each field tied by an annotation to a config path and its
 * optional flag and default stated on that annotation. Fields wrapped in ObservableField let
 * data-bound views react when a value is set later. Plain vars and lateinit vars hold a single
 * value that nothing observes. The search settings sit in the nested SearchSubview struct.
 */
package com.ralnotor.troposphere.actionbar

import androidx.databinding.ObservableField

import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigColor
import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.interfaces.ConfigInteger
import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl
import com.ralnotor.troposphere.utils.Font

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

class Mod {

    @ConfigArray(isOptional = true, path = "left_buttons")
    val leftButtons = ObservableField<JSONArray>()

    @ConfigArray(isOptional = true, path = "right_buttons")
    val rightButtons = ObservableField<JSONArray>()

    /**
     * This field is lateinit and not marked optional, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    @ConfigStruct(path = "search_subview")
    lateinit var searchSubview: SearchSubview

    @ConfigJSON(isOptional = true, path = "navigation_subview.border")
    val configBorder = ObservableField<JSONObject>()

    @ConfigString(isOptional = true, path = "default_search_mode")
    var defaultSearchMode: String? = null

    /**
     * The "dim" default exists only on the annotation, so this lateinit property stays unassigned
     * until a value is written to it.
     */
    @ConfigString(defaultValue = "dim", isOptional = true, path = "search_animation_type")
    lateinit var searchAnimationType: String

    @ConfigColor(path = "navigation_subview.background_color")
    val backgroundColor = ObservableField<Int>()

    @ConfigColor(defaultValue = "#000000", isOptional = true, path = "android_status_bar_color")
    val statusBarColor = ObservableField<Int>()

    @ConfigBoolean(defaultValue = true, isOptional = true, path = "show_titles")
    var mShowTitles: Boolean = false

    @ConfigBoolean(isOptional = true, path = "navigation_subview.drop_shadow")
    var dropShadow: Boolean = false

    @ConfigFont(isOptional = true, path = "navigation_subview.title_font")
    val titleFont = ObservableField<Font>()

    @ConfigUrl(isOptional = true, path = "navigation_subview.background_image.url")
    val backgroundImageUrl = ObservableField<String>()

    @ConfigUrl(isOptional = true, path = "navigation_subview.logo.icon")
    val logoImageUrl = ObservableField<String>()

    /**
     * This is the only field here with nullIfMissing, and an ObservableField that was never set
     * returns null from get().
     */
    @ConfigString(isOptional = true, nullIfMissing = true, path = "navigation_subview.logo.tint")
    val logoTintColor = ObservableField<String>()

    @ConfigJSON(isOptional = true, path = "search_at_startup.criteria")
    var startupCriteria: JSONObject? = null

    /**
     * The annotation carries a multiplier of 1000 and a default of -1, while the Int itself starts
     * at 0 until a value is written.
     */
    @ConfigInteger(defaultValue = -1, isOptional = true, multiplier = 1000, path = "search_at_startup.hide_time")
    var searchHideTime: Int = 0

    @ConfigJSON(isOptional = true, path = "badge")
    val badgeConfig = ObservableField<JSONObject>()
}
