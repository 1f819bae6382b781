package com.ralnotor.troposphere.utils.html;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.ralnotor.troposphere.utils.Utils;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;

/**
 * Lays out lists (see Html.fromHtml): each item on its own line with a bullet, or its number in an ol, indented by
 * listIndent dp, or sublistIndent dp in a nested list.
 */
public class MenuTagHandler implements android.text.Html.TagHandler {
	private final int listIndent, sublistIndent;
	private final ArrayDeque<int[]> lists = new ArrayDeque<>(); // per open list: the next number, 0 for bullets
	private int itemStart = -1, itemIndent;

	public MenuTagHandler(int listIndent, int sublistIndent) {
		this.listIndent = Utils.dp2px(listIndent);
		this.sublistIndent = Utils.dp2px(sublistIndent);
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		boolean item = tag.equals("menu_li");
		if (!item && !tag.equals("menu_ul") && !tag.equals("menu_ol")) return;
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') output.append('\n');
		// an item's indent runs to the end of its own line(s), up to a nested list or its end
		if (itemStart >= 0 && itemStart < output.length()) {
			output.setSpan(new LeadingMarginSpan.Standard(itemIndent), itemStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		itemStart = -1;
		if (!opening) {
			if (!item) lists.poll();
		} else if (!item) {
			lists.push(new int[]{tag.equals("menu_ol") ? 1 : 0});
		} else {
			int[] list = lists.peek();
			itemStart = output.length();
			itemIndent = lists.size() > 1 ? sublistIndent : listIndent;
			output.append(list != null && list[0] > 0 ? list[0]++ + ". " : "\u2022 ");
		}
	}
}
