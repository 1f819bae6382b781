/*
 * Text view that paints a round or pill-shaped badge behind its own text and draws nothing at all
 * when the text is empty. Its outline is the same two-oval border used by BadgeButton, and
 * onMeasure widens it to at least its height. setBadgeConfig sets the colors and an optional font,
 * and setBadge sets the text.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class BadgeText  extends AppCompatTextView  {
    private int mBadgeBackground = Color.RED;
    private int mBadgeForeground = Color.WHITE;
    private Paint paint;
    private int mBorderPx;

    public BadgeText(Context context) {
        this(context, null);
    }

    public BadgeText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
        mBorderPx = Utils.dp2px(1);
    }

    /**
     * The foreground color is used both as the text color and as the border ring; the font is
     * applied only when a "font" object is present.
     */
    public void setBadgeConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        mBadgeBackground = Utils.string2color(config.optString("background_color", "#ff0000"));
        mBadgeForeground = Utils.string2color(config.optString("foreground_color", "#ffffff"));
        setTextColor(mBadgeForeground);

        JSONObject fontConfig = config.optJSONObject("font");
        if (fontConfig == null) {
            return;
        }

        Font tmpFont = new Font(fontConfig, false);
        tmpFont.setFont(this);
    }

    @Override
    public void draw(Canvas canvas) {
        // Empty text skips the background as well as the text, but the view still keeps its
        // measured space.
        if (TextUtils.isEmpty(getText())) return;
        drawBackground(canvas);
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A view narrower than it is tall is measured again as an exact square of its height, so
        // 10×20 becomes 20×20 and single characters sit in a circle.
        if (getMeasuredWidth() < getMeasuredHeight()) {
            int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, widthSpec);
        }
    }

    public void setBadge(String badge) {
        setText(badge);
        postInvalidate();
    }

    private void drawBackground(Canvas canvas) {
        // The border comes from painting a full-size oval and then an oval inset by 1dp on every
        // side over it.
        canvas.save();

        paint.setColor(mBadgeForeground);
        RectF circleRect = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawOval(circleRect, paint);


        paint.setColor(mBadgeBackground);
        circleRect = new RectF(mBorderPx, mBorderPx, getWidth() - mBorderPx, getHeight() - mBorderPx);
        canvas.drawOval(circleRect, paint);

        canvas.restore();
    }
}
