/*
 * Holds the filter's icon URL and its SearchSection list, and both are required lateinit fields,
 * so reading either before assignment throws.
 */
package com.ralnotor.troposphere.actionbar

import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigUrl

class SectionFilter {

    @ConfigUrl(path = "search_subview.section_filter.icon_url")
    lateinit var iconUrl: String

    @ConfigArray(classType = SearchSection::class, path = "search_subview.section_filter.sections")
    lateinit var sections: List<SearchSection>
}
