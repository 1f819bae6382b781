/*
 * Lays out exactly two children in a row: the second is right-aligned with a margin and centred
 * vertically, and the first sits to its left. collapseToIcon and expandFromIcon run 250 ms
 * animations between a wide bar and a narrow icon. Each frame they change the second child's
 * layout width and the first child's forced x in firstChildX, then request layout so onMeasure and
 * onLayout pick up the new values. A firstChildX of zero or below means no override.
 */
package com.ralnotor.troposphere.actionbar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ralnotor.troposphere.utils.Utils;

public class ExpandCollapseLayout extends ViewGroup {
    private static final String TAG = "exp_col";

    // Margin kept between the children and the edges of the layout
    private static final int BUTTON_MAX_MARGIN_DP = 8;
    /**
     * Pixel value of BUTTON_MAX_MARGIN_DP, set in onFinishInflate; zero until then.
     */
    private int margin;

    private View firstChild, secondChild;
    /**
     * Left edge forced on the first child during an animation; onLayout uses it only when above
     * zero, so -1 means the computed position applies.
     */
    private int firstChildX = -1;

    public ExpandCollapseLayout(Context context) {
        super(context);
    }

    public ExpandCollapseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandCollapseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onMeasure and onLayout use both children without null checks, so inflation fails early
        // when the count is not two.
        if (getChildCount() != 2)
            throw new IllegalArgumentException("There should be only 2 children");

        firstChild = getChildAt(0);
        secondChild = getChildAt(1);

        margin = Utils.dp2px(BUTTON_MAX_MARGIN_DP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        firstChild.measure(childWidthSpec, childHeightSpec);

        // A positive layout width, such as one set by the animations, becomes an exact width;
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall through to the full
        // available width.
        if (secondChild.getLayoutParams().width > 0) {
            secondChild.measure(MeasureSpec.makeMeasureSpec(
                    secondChild.getLayoutParams().width, MeasureSpec.EXACTLY), childHeightSpec);
        } else {
            secondChild.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
        }

        // The layout always takes the full size offered by the parent, whatever the spec mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int sw, sh;
        sw = secondChild.getMeasuredWidth();
        // Clamp the second child so a margin remains on both sides; for example, a 360px wide
        // layout with a 24px margin allows at most 312px.
        sw = Math.min(sw, (r - l) - margin - margin);
        sh = secondChild.getMeasuredHeight();

        // The right edge sits one margin from the layout's right side, and st centres vertically
        // by halving the spare height.
        int sl = (r-l) - sw - margin;
        int st = ((b - t) - sh) >> 1;

        secondChild.layout(sl, st, sl + sw, st + sh);

        int pw, ph;
        pw = firstChild.getMeasuredWidth();
        ph = firstChild.getMeasuredHeight();

        // Place the first child left of the second with two margins of spacing, but never further
        // right than one margin from the left edge. For example, width 360, sw 200, pw 48, margin
        // 24 gives 112, then 64 after the margins, capped to 24.
        int pl = getWidth() - sw - pw;

        pl = pl - margin - margin;
        if (pl > margin)
            pl = margin;

        int pt = ((b - t) - ph) >> 1;

        // During an animation the interpolated x replaces the computed one.
        if (firstChildX > 0) {
            pl = firstChildX;
        }

        firstChild.layout(pl, pt, pl + pw, pt + ph);
    }

    /**
     * Hides the toolbar and shows this layout. It then shrinks the second child from 200dp to 44dp
     * while moving the first child from the left margin toward the middle. When the animation
     * ends, the toolbar returns and searchBarView is hidden.
     */
    public void collapseToIcon(final View toolbar, final View searchBarView) {
        toolbar.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        setAlpha(1.0f);

        final int endWidth = Utils.dp2px(44);
        final int startWidth = Utils.dp2px(200);

        final int additionalWidth = startWidth - endWidth;
        // endWidth plus additionalWidth equals startWidth, so the animation begins at the wide
        // size.
        secondChild.getLayoutParams().width = endWidth + additionalWidth;

        final int firstStartX = margin;
        // The target x centres the first child in the width left after one margin, using
        // measurements from the last measure pass.
        final int firstEndX = (getMeasuredWidth() - margin - firstChild.getMeasuredWidth()) >> 1;
        firstChildX = firstStartX;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At interpolatedTime 0 the width is 200dp and at 1 it is 44dp; the int cast
                // truncates each step.
                secondChild.getLayoutParams().width = endWidth +
                        (int)(additionalWidth*(1f - interpolatedTime));

                firstChildX = firstStartX + (int)((firstEndX - firstStartX)*(interpolatedTime));
                // Without this, onMeasure and onLayout would not see the new width and x until
                // some other layout happened.
                requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setVisibility(View.VISIBLE);
                toolbar.setAlpha(1f);
                searchBarView.setVisibility(View.GONE);

                // Reset so that later layouts use the computed position instead of the last
                // animated x.
                firstChildX = -1;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(anim);
    }

    /**
     * Does the reverse of collapseToIcon: hides the given view, shows this layout and the first
     * child, and widens the second child from 44dp to 200dp while the first child slides from the
     * centre to the left margin.
     */
    public void expandFromIcon(final View view) {
        view.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        firstChild.setVisibility(View.VISIBLE);
        setAlpha(1.0f);

        final int startWidth = Utils.dp2px(44);
        final int endWidth = Utils.dp2px(200);

        final int additionalWidth = endWidth - startWidth;
        secondChild.getLayoutParams().width = startWidth;

        // The start x centres the first child in the full measured width, unlike collapseToIcon,
        // which subtracts a margin first.
        final int firstStartX = (getMeasuredWidth() - firstChild.getMeasuredWidth()) >> 1;
        final int firstEndX = margin;
        firstChildX = firstStartX;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                secondChild.getLayoutParams().width = startWidth +
                        (int)(additionalWidth*(interpolatedTime));

                // At time 0 this gives firstStartX, and at time 1 it gives firstEndX.
                firstChildX = firstEndX + (int)((firstStartX - firstEndX)*(1f - interpolatedTime));
                requestLayout();

                // Cleared in the last frame because layout runs after this call, so the final
                // frame is laid out with the computed position.
                if (interpolatedTime == 1f){
                    firstChildX = -1;
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(250);

        startAnimation(anim);
    }
}
