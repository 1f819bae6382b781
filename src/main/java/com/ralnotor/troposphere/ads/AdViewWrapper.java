/*
 * Holds an ad view together with its layout width and an untyped parameter array, so a handler can
 * keep per-ad state alongside the view it created.
 */
package com.ralnotor.troposphere.ads;

import android.view.View;

public class AdViewWrapper<T extends View> {

    private T adView;
    /**
     * Zero until setLayoutWidthPx is called.
     */
    private int layoutWidthPx;
    /**
     * Null until setParams is called, which stores the varargs array itself.
     */
    private Object[] params;

    public AdViewWrapper(T adView) {
        this.adView = adView;
    }

    public void setVisibility(int visibility) {
        adView.setVisibility(visibility);
    }

    public T getAdView() {
        return adView;
    }

    public int getLayoutWidthPx() {
        return layoutWidthPx;
    }

    public Object[] getParams() {
        return params;
    }

    public void setAdView(T adView) {
        this.adView = adView;
    }

    public void setLayoutWidthPx(int layoutWidthPx) {
        this.layoutWidthPx = layoutWidthPx;
    }

    public void setParams(Object... params) {
        this.params = params;
    }
}
