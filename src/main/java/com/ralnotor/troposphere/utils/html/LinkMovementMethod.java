/*
 * Sends a tapped link's URL to a listener. On finger-up, the touch point becomes a character
 * offset in the text layout, and the first URL span covering that offset goes to the listener,
 * which consumes the event. Any other touch gets the platform's usual link handling.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/** Passes a tapped link's URL to a listener instead of opening it. */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

	public interface TextViewLinkListener {
		void linkClicked(String url);
	}

	private final TextViewLinkListener listener;

	public LinkMovementMethod(TextViewLinkListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Layout layout = widget.getLayout();
			// Padding is subtracted and scroll added so that x and y are in the layout's own
			// coordinates.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
			if (links.length > 0) {
				listener.linkClicked(links[0].getURL());
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
