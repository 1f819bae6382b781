package com.ralnotor.troposphere.utils;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralnotor.troposphere.BaseApp;

import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * A text style from config JSON: "name" (a font file in assets/fonts/, or a family such as "sans-serif-medium"),
 * "size" (dp, or a dpx string), "color" and "color_selected" (pressed or selected, for stateful fonts).
 * What the JSON leaves out, setFont leaves as the TextView has it.
 */
public class Font {
	private static final HashMap<String, Typeface> typefaces = new HashMap<>();
	private final Typeface typeface;
	private final int height;
	private final Integer color, colorSelected;
	private boolean stateful;

	public Font(JSONObject json) {
		this(json, true);
	}

	public Font(JSONObject json, boolean stateful) {
		if (json == null) json = new JSONObject();
		Object size = json.opt("size");
		typeface = loadTypeface(json.optString("name", null));
		height = size instanceof String ? Utils.dpxString2px((String) size) : size instanceof Number ? Utils.dp2px(((Number) size).floatValue()) : 0;
		color = json.has("color") ? Utils.string2color(json.getString("color")) : null;
		colorSelected = json.has("color_selected") ? Integer.valueOf(Utils.string2color(json.getString("color_selected"))) : color;
		this.stateful = stateful;
	}

	public Font(Font font) {
		typeface = font.typeface;
		height = font.height;
		color = font.color;
		colorSelected = font.colorSelected;
		stateful = font.stateful;
	}

	private static synchronized Typeface loadTypeface(String name) {
		if (name == null) return null;
		Typeface typeface = typefaces.get(name);
		if (typeface == null) {
			typeface = name.contains(".") ? Typeface.createFromAsset(BaseApp.getInstance().getAssets(), "fonts/" + name)
					: Typeface.create(name, Typeface.NORMAL);
			typefaces.put(name, typeface);
		}
		return typeface;
	}

	public void forceStateful() {
		stateful = true;
	}

	public void setFont(TextView tv) {
		if (typeface != null) tv.setTypeface(typeface);
		if (height > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
		if (color == null) return;
		if (stateful) {
			tv.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}},
					new int[]{colorSelected, colorSelected, color}));
		} else {
			tv.setTextColor(color);
		}
	}

	/** The text colour, black when the JSON gives none. */
	public int getTextColor() {
		return color == null ? 0xff000000 : color;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	/** The text size in px, 0 when the JSON gives none. */
	public int getHeight() {
		return height;
	}
}
