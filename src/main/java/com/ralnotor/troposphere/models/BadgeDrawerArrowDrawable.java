/*
 * Draws the drawer toggle icon and, while text is non-empty, a filled circle badge holding that
 * text at the icon's top-right corner. setText stores the text and requests a redraw; draw paints
 * the arrow first and then the badge over it. Badge colours are read from Config on each draw.
 */
package com.ralnotor.troposphere.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
    private final Paint backgroundPaint;
    private final Paint textPaint;
    private String text;

    public BadgeDrawerArrowDrawable(Context context) {
        super(context);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The label is 9dp high, which fits inside the 7dp-radius circle drawn in draw.
        textPaint.setTextSize(Utils.dp2px(9));
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Null or empty text leaves only the arrow icon.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        backgroundPaint.setColor(Config.optColor("basement_menu.badge.background_color", "#ff0000"));
        textPaint.setColor(Config.optColor("basement_menu.badge.foreground_color", "#ffffff"));
        Rect bounds = getBounds();
        float radius = Utils.dp2px(7);
        // The centre sits half a radius inside the top-right corner. With a 7dp radius that is
        // 3.5dp in from each edge, so the circle reaches 3.5dp past the right and top bounds.
        float x = bounds.right - radius / 2;
        float y = bounds.top + radius / 2;
        canvas.drawCircle(x, y, radius, backgroundPaint);
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyphs are centred vertically on y.
        canvas.drawText(text, x, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
