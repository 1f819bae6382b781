/*
 * Drives the activity's action bar from per-page metadata JSON passed to setMetadata and from
 * defaults in the controller's Mod. Init looks up the bar's views, derives observable fields from
 * metadata paths, each combined with its Mod default, and attaches observers that write the
 * results into the views and window. Metadata wins over Mod where both are present, and an
 * external title beats metadata titles until the next setMetadata clears it.
 */
package com.ralnotor.troposphere.actionbar.view

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.ObservableField

import com.ralnotor.troposphere.actionbar.ActionBarController
import com.ralnotor.troposphere.actionbar.Mod
import com.ralnotor.troposphere.actionbar.R
import com.ralnotor.troposphere.actionbar.interfaces.SearchBar
import com.ralnotor.troposphere.cache.combine
import com.ralnotor.troposphere.cache.map
import com.ralnotor.troposphere.cache.observe
import com.ralnotor.troposphere.cache.observeFont
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.NotificationCenter.AppMessage
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.html.Html

import org.jsonmap.JSONObject

class ActionBarView(private val controller: ActionBarController) {

    private val searchBar: ObservableField<SearchBar?>
    private val mod: Mod = controller.mod
    private val activity = controller.activity
    private val view = controller.view
    private var baseUrl: String? = null
    /**
     * Current page metadata; every meta-derived field below reads from this one field.
     */
    private var metadata: ObservableField<JSONObject>

    val appBarLayout: View
    private val centerContainer: ViewGroup
    val mToolbarBackground: View
    private val titleView: TextView
    private val border: View
    private val showTitles: ObservableField<Boolean?>
    private val statusBarColor: ObservableField<Int?>

    val logoView: ImageView = ImageView(activity)
    private val toolBarParent = activity.findViewById<View>(R.id.toolbar_parent)
    private val searchContainer = activity.findViewById<View>(R.id.search_container)
    private val imageBackground = activity.findViewById<View>(R.id.image_background)

    internal val buttons: Buttons
    val searchImage: ObservableField<Drawable?>
    private val metaActionBarTitle: ObservableField<String?>
    private val metaPageTitle: ObservableField<String?>
    private val externalTitle: ObservableField<String?>
    private val title: ObservableField<String?>
    val logoImage: ObservableField<Drawable?>
    private val borderMap: ObservableField<JSONObject?>
    private val backgroundImage: ObservableField<Drawable?>
    private val backgroundImageMetadataUrl: ObservableField<String?>
    private val metadataBackgroundImage: ObservableField<Drawable?>
    private val metaBackgroundColor: ObservableField<String?>

    init {
        searchBar = controller.searchBarState
        appBarLayout = activity.findViewById<View>(R.id.app_bar_layout)
            .apply { visibility = View.VISIBLE }

        mToolbarBackground = activity.findViewById<View>(R.id.toolbar_background)
        centerContainer = appBarLayout.findViewById(R.id.center_container)
        titleView = view.findViewById<TextView>(R.id.title)
            .apply { observeFont(mod.titleFont) }

        border = appBarLayout.findViewById(R.id.toolbar_border)

        metadata = ObservableField()
        buttons = Buttons(controller, metadata)

        searchImage = mod.searchSubview.searchImageUrl.observe()

        showTitles = metadata.map("action_bar.show_title", mod.mShowTitles)
        metaActionBarTitle = metadata.map("action_bar.title", null)
        metaPageTitle = metadata.map("title", null)
        externalTitle = ObservableField()
        title = showTitles.combine(
            metaActionBarTitle,
            metaPageTitle,
            externalTitle
        ) { showTitle, metaActionBarTitle, metaPageTitle, externalTitle ->
            when (showTitle) {
                // Order is external title, then action_bar.title, then page title; a false or null
                // showTitle hides the title. Example: metadata {"title":"Home"} with showTitle
                // true and no other titles gives "Home".
                true -> externalTitle ?: metaActionBarTitle ?: metaPageTitle
                else -> null
            }
        }

        statusBarColor = metadata.map<String>("action_bar.navigation_bar_color", null).combine(
            mod.statusBarColor
        ) { color, default ->
            when {
                // A missing or empty navigation_bar_color falls back to the Mod status bar colour;
                // otherwise the string is parsed.
                color.isNullOrEmpty() -> default
                else -> Utils.string2color(color)
            }
        }



        logoImage = mod.logoImageUrl.observe().combine(
            metadata.map("action_bar.hide_logo", false),
            searchBar
        ) { image, hide, searchBar ->
            when {
                // The logo is dropped when metadata sets hide_logo or the current search bar
                // ignores the logo; a null search bar does not hide it.
                hide == true || searchBar?.let { it.isIgnoringLogo() } == true -> null
                else -> image
            }
        }

        // Metadata border config replaces the Mod config as a whole; their keys are not merged.
        borderMap = mod.configBorder.combine(
            metadata.map("action_bar.border", null)
        ) { config, metadataConfig ->
            metadataConfig ?: config
        }

        backgroundImage = mod.backgroundImageUrl.observe()
        // The URL is resolved against baseUrl, which is why setMetadata assigns baseUrl before
        // metadata.
        backgroundImageMetadataUrl = metadata.map("action_bar.background_image.url") { it: Any? ->
            Utils.getAlternativeResourceUrl(it, baseUrl)
        }
        metadataBackgroundImage = backgroundImageMetadataUrl.observe()
        metaBackgroundColor = metadata.map("action_bar.background_color", null)

        borderMap.observe { showBorder(it) }

        if (controller.manager.layoutManager.usesAppBackground)
            appBarLayout.background = null

        logoImage.combine(
            mod.logoTintColor
        ) { logo, tint ->
            logo.tint(tint)
            if (logo == null) {
                logoView.visibility = View.GONE
            } else {
                if (logoView.parent == null)
                    centerContainer.addView(logoView)
                logoView.visibility = View.VISIBLE
                // Clearing first makes the ImageView take the drawable again even when the same
                // instance comes back with a new tint.
                logoView.setImageDrawable(null)
                logoView.setImageDrawable(logo.tint(tint))
            }
        }

        // A null colour leaves the window's current status bar colour in place.
        statusBarColor.observe { color ->
            color?.let { activity.window.statusBarColor = it }
        }

        title.observe { title ->
            titleView.text = Html.fromHtml(title ?: "")
        }
        if (controller.mod.dropShadow)
            // The 15dp elevation is set from a task posted to the main looper one millisecond
            // later, not directly in init.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    val elevation = Utils.dp2px(15)
                    appBarLayout.elevation = elevation.toFloat()
                },
                1
            )

        backgroundImage.combine(
            backgroundImageMetadataUrl,
            metadataBackgroundImage,
            metaBackgroundColor,
            mod.backgroundColor
        ) { image, imageUrl, metadataImage, metadataColor, modColor ->
            val color = metadataColor?.let { Utils.string2color(it) } ?: modColor
            // Priority: metadata image drawable, then a metadata image URL with no drawable
            // (colour only, current image kept), then metadata colour (image cleared), then Mod
            // image, else Mod colour (image cleared). Example: metadata background_color "#000000"
            // with a Mod image but no metadata image takes the third branch, giving a plain black
            // bar.
            when {
                metadataImage != null -> {
                    setBackground(metadataImage)
                    setBackgroundColor(color, false)
                }
                imageUrl != null -> {
                    setBackgroundColor(color, false)
                }
                metadataColor != null -> {
                    setBackgroundColor(color, true)
                }
                image != null -> {
                    setBackground(image)
                    setBackgroundColor(color, false)
                }
                else -> {
                    setBackgroundColor(color, true)
                }
            }
        }
        // Registers this instance so annotated methods such as setTitle receive their messages.
        NotificationCenter.bind(this)
    }

    private fun showBorder(map: JSONObject?) {

        // No border config from either Mod or metadata hides the border.
        if (map == null) {
            border.visibility = View.GONE
            return
        }

        border.visibility = View.VISIBLE

        // Height and padding default to 0 and colour to white; padding becomes equal left and
        // right margins.
        val height = map.searchDpx("height", 0)
        val padding = map.searchDpx("padding", 0)
        val color = Utils.string2color(map.optString("color", "#ffffff"))

        border.setBackgroundColor(color)
        val layoutParams = border.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.height = height
        layoutParams.setMargins(padding, 0, padding, 0)
        // Reassigning the params makes the view request a new layout with the changed height and
        // margins.
        border.layoutParams = layoutParams
    }

    fun setMetadata(baseUrl: String?, metadata: JSONObject?) {
        // A new page drops any externally set title, so metadata titles apply again.
        externalTitle.set(null)
        this.baseUrl = baseUrl
        this.metadata.set(metadata)
    }

    private fun setBackground(background: Drawable?) {
        imageBackground?.background = background
    }


    /**
     * With an app-wide background, toolbar parent and search container are cleared on every call,
     * even for a null colour; a null colour then changes nothing else.
     */
    private fun setBackgroundColor(color: Int?, clearImage: Boolean) {
        if (controller.manager.layoutManager.usesAppBackground) {
            toolBarParent.background = null
            searchContainer.background = null
        }
        if (color == null) return
        if (clearImage)
            imageBackground?.background = null
        mToolbarBackground.setBackgroundColor(color)
    }

    @NotificationMethod(messages = ["nav_bar.set_title"])
    fun setTitle(message: AppMessage) {
        // The title from the message's extra data overrides metadata titles until the next
        // setMetadata.
        externalTitle.set(message.extra.search("title"))
    }

    fun setExternalTitle(s: String?) {
        externalTitle.set(s)
    }
}

/**
 * A null drawable or null colour returns the receiver unchanged; otherwise the colour string is
 * parsed and passed to the Int overload.
 */
fun Drawable?.tint(color: String?): Drawable? =
    if (this == null || color == null) this else tint(Utils.string2color(color))


/**
 * Mutates and returns the same drawable: SRC_ATOP paints the colour only where the drawable has
 * pixels, keeping its shape and alpha.
 */
fun Drawable.tint(color: Int): Drawable = apply {
    setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))
}
