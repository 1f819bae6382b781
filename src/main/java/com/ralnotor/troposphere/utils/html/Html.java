package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;

/** HTML to styled text, as android.text.Html does it, null taken as "". */
public class Html {

	public interface ImageGetter extends android.text.Html.ImageGetter {
	}

	public static Spanned fromHtml(String source) {
		return fromHtml(source, null, null);
	}

	/** With a tag handler, the list tags ul, ol and li reach it as menu_ul, menu_ol and menu_li instead of being laid out here. */
	public static Spanned fromHtml(String source, ImageGetter imageGetter, android.text.Html.TagHandler tagHandler) {
		if (source == null) source = "";
		if (tagHandler != null) source = source.replaceAll("(?i)<(/?)(ul|ol|li)\\b", "<$1menu_$2");
		return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
	}
}
