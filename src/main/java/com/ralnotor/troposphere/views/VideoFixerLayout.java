package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/** Holds a full-screen video view centred on black, filling the screen (shown so on Amazon devices). */
public class VideoFixerLayout extends FrameLayout {

	public VideoFixerLayout(Context context, View video) {
		super(context);
		setBackgroundColor(Color.BLACK);
		addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}
}
