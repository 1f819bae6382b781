package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A {@link ListView} containing a "pinned header". A pinned header is a
 * {@link View} whose title is set by the
 * {@link PinnedHeaderAdapter#configurePinnedHeader(TextView, int)} method and
 * that is kept at the top of the list. As the user scrolls, the pinned header is
 * updated to reflect the current scroll state.
 *
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Adapter interface. The list adapter must implement this interface.
	 */
	public interface PinnedHeaderAdapter {

		/**
		 * Computes the desired state of the pinned header for the given
		 * position of the first visible list item.
		 */
		PinnedHeaderState getPinnedHeaderState(int position);

		/**
		 * Configures the pinned header view to match the first visible list
		 * item.
		 *
		 * @param header
		 *            pinned header title view.
		 * @return true if the header must not be drawn until the next layout.
		 */
		boolean configurePinnedHeader(TextView header, int position);

		enum PinnedHeaderState {
			/**
			 * Pinned header state: don't show the header.
			 */
			PINNED_HEADER_GONE,

			/**
			 * Pinned header state: show the header at the top of the list.
			 */
			PINNED_HEADER_VISIBLE,

			/**
			 * Pinned header state: show the header. If the header extends beyond
			 * the bottom of the first shown element, push it up and clip.
			 */
			PINNED_HEADER_PUSHED_UP
		}
	}

	private TextView mHeaderTitle;

	private int mHeaderViewHeight;
	private int mHeaderViewWidth;
	private boolean mHeaderReady;
	private View mHeaderView;
	private boolean mHeaderViewVisible;

	private PinnedHeaderAdapter mAdapter;

	public PinnedHeaderListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public void setPinnedHeaderView(View view, int titleId) {
		mHeaderView = view;

		// Disable vertical fading when the pinned header is present
		if (mHeaderView != null) {
			mHeaderTitle = view.findViewById(titleId);
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must implement PinnedHeaderAdapter, or this cast throws ClassCastException.
		mAdapter = (PinnedHeaderAdapter)adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mHeaderView != null) {
			// Multi-line is re-enabled before each measure so a wrapped title counts in the header
			// height.
			mHeaderTitle.setSingleLine(false);
			// The header is not a child of the list. It is measured, laid out and drawn by hand
			// here.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Ready is reset on every layout. configurePinnedHeader can clear it to hide the header
		// until the next layout.
		mHeaderReady = true;

		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			// The header state follows the first visible position after each layout.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void configureHeaderView(int position) {

		if (mHeaderView == null) {
			return;
		}

		PinnedHeaderAdapter.PinnedHeaderState state = mAdapter.getPinnedHeaderState(position);
		switch (state) {
		case PINNED_HEADER_GONE: {
			mHeaderViewVisible = false;
			break;
		}

		case PINNED_HEADER_VISIBLE: {
			if (mAdapter.configurePinnedHeader(mHeaderTitle, position)) {
				mHeaderReady = false;
			}
			// The header is only re-laid out when it has moved.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		}

		case PINNED_HEADER_PUSHED_UP: {
			// This state needs at least one visible child in the list.
			View firstView = getChildAt(0);
			int bottom = firstView.getBottom();
			int headerHeight = mHeaderView.getHeight();
			int y;
			// The header moves up by the overlap. A first item ending at 30 with a header of 50
			// gives y = -20, so the top 20 px are clipped.
			if (bottom < headerHeight) {
				y = (bottom - headerHeight);
			} else {
				y = 0;
			}
			if (mAdapter.configurePinnedHeader(mHeaderTitle, position)) {
				mHeaderReady = false;
			}
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight
						+ y);
			}
			mHeaderViewVisible = true;
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible && mHeaderReady) {
			// The header is drawn after the list items, so it sits over them.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
