/*
 * Draws a text badge over the top-right corner of an image button, after the button's own drawing.
 * The badge is an oval in the foreground color, then an oval in the background color inset by 1dp
 * to form a border, then the text centered in the foreground color. setBadgeConfig sets the colors
 * and setBadge sets the text; an empty or null badge draws nothing.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class BadgeButton extends AppCompatImageButton {
    private String badge;
    private int mBadgeBackground = Color.RED;
    private int mBadgeForeground = Color.WHITE;
    private final Paint paint;
    private final int badgeHeight;
    private final int badgePadding;
    private final int badgeEndMargin;
    private final int textTop;
    private final int mBorderPx;

    public BadgeButton(Context context) {
        this(context, null);
    }

    public BadgeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);

        // Sizes are fixed in dp: the badge is 15dp tall with 11dp bold text, and the text baseline
        // sits 4dp above the badge's bottom.
        badgeHeight = Utils.dp2px(15);
        badgePadding = Utils.dp2px(3);
        badgeEndMargin = Utils.dp2px(2);

        setAdjustViewBounds(true);

        paint.setTextSize(Utils.dp2px(11));
        textTop = badgeHeight - Utils.dp2px(4);
        mBorderPx = Utils.dp2px(1);
    }

    public void setBadgeConfig(JSONObject config){
        if (config == null) {
            return;
        }
        // Missing keys fall back to red and white, the same as the field defaults.
        mBadgeBackground = Utils.string2color(config.optString("background_color", "#ff0000"));
        mBadgeForeground = Utils.string2color(config.optString("foreground_color", "#ffffff"));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawBadge(canvas);
    }

    public void setBadge(String badgeStr) {
        badge = badgeStr;
        // postInvalidate can be called off the UI thread and schedules a redraw that picks up the
        // new text.
        postInvalidate();
    }

    private void drawBadge(Canvas canvas) {
        if (TextUtils.isEmpty(badge)) return;

        canvas.save();
        float textWidth = paint.measureText(badge);

        // The badge is never narrower than it is tall, so short text gives a circle. At density 1
        // with 3px padding, text 5px wide gives 15px, and text 20px wide gives 26px.
        float circleWidth = Math.max(badgeHeight, badgePadding + textWidth + badgePadding);

        // Placed against the canvas's right edge, 2dp in.
        float badgeLeftMargin = canvas.getWidth() - circleWidth - badgeEndMargin;

        paint.setColor(mBadgeForeground);
        RectF circleRect = new RectF(badgeLeftMargin, 0, badgeLeftMargin + circleWidth, badgeHeight);
        canvas.drawOval(circleRect, paint);

        paint.setColor(mBadgeBackground);
        circleRect = new RectF(badgeLeftMargin + mBorderPx, mBorderPx, circleRect.right - mBorderPx, badgeHeight - mBorderPx);
        canvas.drawOval(circleRect, paint);

        paint.setColor(mBadgeForeground);
        canvas.drawText(badge, badgeLeftMargin + (circleWidth - textWidth)/2, textTop, paint);
        canvas.restore();
    }

    public String getBadge() {
        return badge;
    }
}
