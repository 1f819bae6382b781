/*
 * Describes one search section, and the JSON constructor reads the required "title" and passes it
 * as the fallback for "placeholder".
 */
package com.ralnotor.troposphere.actionbar

import org.jsonmap.JSONObject

data class SearchSection (
    val id: String?,
    val title: String,
    val iconUrl: String?,
    val hint: String
){

    constructor(json: JSONObject) : this(json.optString("id", null),
            json.getString("title"),
            json.getUrl("icon_url", null),
            json.optString("placeholder", json.getString("title"))
    )
}
