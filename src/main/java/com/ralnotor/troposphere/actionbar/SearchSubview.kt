/*
 * Groups the action bar's search field settings, with each field bound by an annotation to a
 * config path and carrying its own default. Only the search icon URL and the background color are
 * ObservableFields that can notify bound views, and the rest are plain values. The section filter
 * is a further nested struct and may be absent.
 */
package com.ralnotor.troposphere.actionbar

import androidx.databinding.ObservableField

import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigColor
import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.interfaces.ConfigInteger
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl
import com.ralnotor.troposphere.utils.Font

class SearchSubview {

    /**
     * Every path here repeats the "search_subview" prefix that Mod already gives this struct.
     */
    @ConfigUrl(isOptional = true, path = "search_subview.search_field_icon")
    val searchImageUrl = ObservableField<String>()

    /**
     * This field is nullable and optional, so callers must handle a search bar that has no section
     * filter.
     */
    @ConfigStruct(isOptional = true, path = "search_subview.section_filter")
    var sectionFilter: SectionFilter? = null

    @ConfigFont(isOptional = true, path = "search_subview.placeholder_font")
    var placeholderFont: Font? = null

    /**
     * This field is lateinit despite its annotation default, so reading it before a value is
     * written throws.
     */
    @ConfigString(defaultValue = "always", isOptional = true, path = "search_subview.search_field_border_mode")
    lateinit var borderMode: String

    @ConfigString(defaultValue = "left", isOptional = true, path = "search_subview.search_field_icon_position")
    lateinit var iconLocation: String

    @ConfigInteger(defaultValue = 40, isOptional = true, path = "search_subview.search_field_height")
    var searchFieldHeight =  40

    @ConfigBoolean(defaultValue = false, isOptional = true, path = "search_subview.search_field_drop_shaddow")
    var shadowEnabled = true

    @ConfigColor(defaultValue = "#00000000", isOptional = true, path = "search_subview.search_field_border_color")
    var searchFieldBorderColor = 0x00000000

    @ConfigColor(defaultValue = "#ffffff", isOptional = true, path = "search_subview.search_field_background_color")
    val backgroundColor = ObservableField<Int>()

    @ConfigInteger(defaultValue = 0, isOptional = true, path = "search_subview.search_field_corner_radius")
    var searchFieldCornerRadius = 0
}
