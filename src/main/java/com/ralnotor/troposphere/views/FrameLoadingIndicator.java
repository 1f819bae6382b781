/*
 * Shows a progress indicator centred over this frame's content after a configured delay, and
 * swallows touches for as long as it is requested. showIndicator turns on touch blocking at once
 * and posts a delayed task that adds or raises the indicator only if the request still holds.
 * hideIndicator clears the request and hides the indicator on the main thread. The indicator is
 * inflated lazily, then sized as a square and centred during measure and layout.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.interfaces.LoadingIndicator;
import com.ralnotor.troposphere.utils.Config;

/**
 * A frame layout that can show a loading indicator over its content.
 *
 */
public class FrameLoadingIndicator extends FrameLayout implements
		View.OnTouchListener, LoadingIndicator {

	/**
	 * The config value is multiplied by 1000 to give the post delay in milliseconds, read once
	 * when the class loads.
	 */
	private static final int INDICATOR_DELAY = Config
			.getInt("indicator_delay") * 1000;

	private View indicator;
	private boolean showIndicator;
	/**
	 * While true, dispatchTouchEvent swallows every touch, even before the delayed indicator
	 * appears.
	 */
	private boolean blockTouch;
	/**
	 * Read only when the indicator is first inflated, so setSize must run before the first show or
	 * hide to have any effect.
	 */
	private int size = ViewGroup.LayoutParams.WRAP_CONTENT;

	private int htmlViewId;

	public FrameLoadingIndicator(Context context) {
		this(context, null);
	}

	public FrameLoadingIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FrameLoadingIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.FrameLoadingIndicator, defStyle, 0);
		showIndicator = a.getBoolean(
				R.styleable.FrameLoadingIndicator_show_indicator, false);
		// 0 means no linked view, and onFinishInflate then returns early.
		htmlViewId = a.getResourceId(
				R.styleable.FrameLoadingIndicator_html_view, 0);

		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if (htmlViewId == 0) return;

		View htmlView = findViewById(htmlViewId);

		if (htmlView instanceof HtmlView) {
			((HtmlView) htmlView).setIndicator(this);
		}
	}

	@Override
	public void showIndicator() {
		blockTouch = true;
		showIndicator = true;

		// Each call posts a new task without removing earlier ones; each task rechecks the flag,
		// so a hide before the delay ends keeps the indicator off.
		Runnable runnable = () -> {
			if (showIndicator) {
				// Only show if the indicator is still requested after the delay.
				View indicator = getIndicator();
				indicator.setVisibility(VISIBLE);
				// An indicator that is already a child is only raised above its siblings, because
				// adding a view that already has a parent throws.
				if (indicator.getParent() == FrameLoadingIndicator.this) {
					indicator.bringToFront();
				} else {
					addView(indicator);
				}
			}
		};

		postDelayed(runnable, INDICATOR_DELAY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true marks the event handled, so children never receive it while touches are
		// blocked.
		return blockTouch || super.dispatchTouchEvent(ev);
	}

	@Override
	public void hideIndicator() {
		showIndicator = false;
		// Off the main thread the view changes are posted instead, since views must be changed on
		// the UI thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			blockTouch = false;
			getIndicator().setVisibility(GONE);
		} else {
			post(new Runnable() {
				public void run() {
					blockTouch = false;
					getIndicator().setVisibility(GONE);
				}
			});
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Shows the indicator again on reattach if a show was requested but the indicator is not
		// in the hierarchy.
		if (showIndicator && getIndicator().getParent() == null) {
			showIndicator();
		}
	}

	private View getIndicator() {
		if (indicator == null) {
			// Inflating with this frame as root but not attached lets the layout's attributes
			// resolve; the params are then replaced by a square of the given size.
			indicator = LayoutInflater.from(getContext()).inflate(
					R.layout.indicator,
					this,
					false);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
			indicator.setLayoutParams(params);
			indicator.setOnTouchListener(this);
		}
		return indicator;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (indicator != null && indicator.getParent() == this) {
			// The square side is the smallest of the indicator's first measured sides and this
			// frame's sides.
			int spec = Math.min(indicator.getMeasuredHeight(), Math.min(indicator.getMeasuredWidth(), Math.min(getMeasuredWidth(), getMeasuredHeight())));
			spec = MeasureSpec.makeMeasureSpec(spec, MeasureSpec.EXACTLY);

			indicator.measure(spec, spec);
		}
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (indicator != null && indicator.getParent() == this) {
			int diameter = Math.min(indicator.getMeasuredHeight(), Math.min(indicator.getMeasuredWidth(), Math.min(getWidth(), getHeight())));
			// Centred by measured size: a 300 by 200 frame with a 48 pixel indicator gives top 76
			// and left 126.
			int indicatorTop = (bottom - top - indicator.getMeasuredHeight()) >> 1;
			int indicatorLeft = (right - left - indicator.getMeasuredWidth()) >> 1;
			indicator.layout(indicatorLeft, indicatorTop, indicatorLeft + diameter, indicatorTop + diameter);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// consume touch event
		return true;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
