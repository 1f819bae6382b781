package com.ralnotor.troposphere.ads;

import android.content.res.Resources;

/** An ad slot's size in dp. A width of -1 means the full width of the container, known once it is measured. */
public class AdViewSize {
    private static final int FULL_WIDTH = -1;
    public int width;
    public int height;
    private final int requestedWidth;

    public AdViewSize(int width, int height) {
        this.width = requestedWidth = width;
        this.height = height;
    }

    /** Takes the container's width (px) as the width of a full-width slot. */
    public void onMeasure(int widthPx) {
        if (requestedWidth == FULL_WIDTH) width = Math.round(widthPx / Resources.getSystem().getDisplayMetrics().density);
    }
}
