/*
 * Holds the drug monograph configuration, filled from the paths named in its annotations. The
 * controller reads these URLs to queue downloads, and viewConfig builds the styling. Private
 * setters keep outside code from assigning the values.
 */
package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl
import org.jsonmap.JSONObject

class Mod(val controller: DrugMonographController) {
    /**
     * Unlike the optional entries marked with isOptional, the manufacturer and phone icon paths
     * carry no such flag.
     */
    @ConfigUrl(path = "manufacturer.manufacturer_button.icon_url")
    var manufacturerIconUrl: String? = null
        private set

    @ConfigUrl(isOptional = true, path = "field_ad.image")
    var adBackgroundUrl: String? = null
        private set

    @ConfigUrl(isOptional = true, path = "interactions_button.icon_url")
    var interactionsIconUrl: String? = null
        private set

    @ConfigUrl(path = "manufacturer.phone_button.icon_url")
    var phoneIconUrl: String? = null
        private set

    @ConfigString(isOptional = true, path = "interactions_button.url")
    var interactionsUrl: String? = null
        private set

    /**
     * A JSON map whose keys become "related_<key>" download requests in the controller.
     */
    @ConfigJSON(isOptional = true, path = "related_resources_icon_types")
    var relatedResources: JSONObject? = null
        private set

    @ConfigStruct(isOptional = true, path = "good_rx")
    var goodRx: GoodRxConfig? = null
        private set

    /**
     * Built during construction, so every style value is read from Config as soon as a Mod is
     * created.
     */
    val viewConfig: ViewConfig = ViewConfig(controller)
}
