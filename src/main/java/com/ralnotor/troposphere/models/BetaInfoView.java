/*
 * A TextView that shows the label.beta_info HTML text in the footer's font. Links in the text are
 * passed to the NavigationManager when tapped.
 */
package com.ralnotor.troposphere.models;

import android.content.Context;
import android.widget.TextView;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.utils.html.LinkMovementMethod;

import org.jsonmap.JSONObject;

/** The drawer's "beta" footer: the lang label.beta_info text, its links opened through the NavigationManager. */
public class BetaInfoView extends TextView {

    public BetaInfoView(Context context, JSONObject footer, final NavigationManager navigationManager,
                        JSONObject lang) {
        super(context);
        int padding = Utils.dp2px(16);
        // The padding is 16dp at the sides and 8dp at the top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);
        // The font is not stateful, so the text keeps one colour when pressed or selected.
        new Font(footer.optJSONObject("font"), false).setFont(this);
        // A missing label gives empty text rather than an error.
        setText(Html.fromHtml(lang.searchString("label.beta_info", "")));
        setMovementMethod(new LinkMovementMethod(url -> navigationManager.handleUrl(url)));
    }
}
