/*
 * Holds the bookmark settings read from the configuration paths named in the annotations. The two
 * flags are optional and default to false. The two lateinit strings throw if read before they are
 * set.
 */
package com.ralnotor.troposphere.bookmarks

import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigString

/**
 * Backing Model for the Bookmarks mod.
 */
class Mod {
    @ConfigBoolean(defaultValue = false, isOptional = true, path = "online_mode")
    var onlineMode = false

    @ConfigString(path = "base_url")
    lateinit var bookmarksBaseUrl: String

    @ConfigString(path = "lang.unnamed_bookmark_title")
    lateinit var defaultTitle: String

    @ConfigBoolean(path = "send_to_device_data", defaultValue = false, isOptional = true)
    var sendToDeviceData = false
}
