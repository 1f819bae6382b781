/*
 * Lays out one or two child views inside side margins that grow so the content band stays within
 * MAX_WIDTH. onMeasure works out the margin and the content width and writes the margin into the
 * children's padding. With two children it also splits the content by the leftPaneWidth percentage
 * into fixed child widths, and onLayout places the children from those measured widths. An
 * orientation content padding of zero or more replaces the computed margin, and any other child
 * count makes measuring throw.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.Utils;

/**
 * A layout container that <b>must</b> contain 1 or 2 children.
 * With 2 children they are laid out as a left and a right pane.
 * With only one child it takes the whole width.
 */
public class DrugItemView extends ViewGroup {
    /**
     * Both are pixel values fixed when the class loads; MIN_MARGIN is larger on tablets.
     */
    private static final int MAX_WIDTH = Utils.dp2px(600);
    private static final int MIN_MARGIN = Utils.dp2px(Utils.isTablet() ? 24 : 16);

    /**
     * -1 means unset; zero or more replaces the computed side margin in the matching orientation.
     */
    private int contentPaddingLandscape = -1;
    private int contentPaddingPortrait = -1;
    /**
     * Percentage of the content width, not of the full width, given to the first child.
     */
    private int leftPaneWidth = 33;

    public DrugItemView(Context context) {
        super(context);
    }

    public DrugItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //is called when view hierarchy measure itself and children

        int children = getChildCount(); //ask view how many children it has

        if (children >= 1 && children <= 2) {
            // Subtraction binds before the shift, so this halves the excess over MAX_WIDTH.
            // Example: width 1000 and MAX_WIDTH 600 give 200 per side and content 600; width 400
            // gives -100, so a MIN_MARGIN of 16 wins and content is 368.
            int width = MeasureSpec.getSize(widthMeasureSpec), //absolute measurement of view width (get width)
                    maxWidth = width - MAX_WIDTH >> 1, //half of the width exceeding MAX_WIDTH
                    diff = Math.max(maxWidth, MIN_MARGIN), //side margin is never less than MIN_MARGIN
                    contentWidth = width - diff * 2,
                    horizontalPadding;

            // The shift rounds down, so an odd excess leaves one extra pixel: width 1001 gives
            // margin 200 and content 601, which is clipped back to 600.
            if (contentWidth > MAX_WIDTH) {
                contentWidth = MAX_WIDTH;
            }

            horizontalPadding = diff;

            // An override computes the content width from the full width alone, so the MAX_WIDTH
            // cap no longer applies.
            if (this.contentPaddingLandscape >= 0 && LayoutManager.isLandscape()) {
                diff = this.contentPaddingLandscape;
                contentWidth = width - diff * 2;
                horizontalPadding = diff;
            } else if (this.contentPaddingPortrait >= 0 && LayoutManager.isPortrait()) {
                diff = this.contentPaddingPortrait;
                contentWidth = width - diff * 2;
                horizontalPadding = diff;
            }

            // The single child takes the margin as its own side padding and is measured with this
            // view's specs, and this view adopts the child's size.
            if (children == 1) {
                View child = this.getChildAt(0);
                child.setPadding(horizontalPadding, child.getPaddingTop(), horizontalPadding, child.getPaddingBottom());
                child.measure(widthMeasureSpec, heightMeasureSpec);

                this.setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
            } else {
                // Example: content 600, margin 200 and leftPaneWidth 33 give 198 and 402, then 398
                // and 602 with the outer margins, which sum to the full width of 1000.
                int leftWidth = leftPaneWidth * contentWidth / 100;
                int rightWidth = contentWidth - leftWidth;
                rightWidth = rightWidth + horizontalPadding;
                leftWidth = leftWidth + horizontalPadding;

                View leftChild = this.getChildAt(0);
                ViewGroup.LayoutParams params = leftChild.getLayoutParams();

                // Padding is rewritten only when the width changes; the inner edge is zero and the
                // outer edge holds the margin.
                if (params.width != leftWidth) {
                    params.width = leftWidth;
                    leftChild.setLayoutParams(params);
                    leftChild.setPadding(horizontalPadding, leftChild.getPaddingTop(), 0, leftChild.getPaddingBottom());
                }

                View rightChild = this.getChildAt(1);
                params = rightChild.getLayoutParams();

                if (params.width != rightWidth) {
                    params.width = rightWidth;
                    rightChild.setLayoutParams(params);
                    rightChild.setPadding(0, rightChild.getPaddingTop(), horizontalPadding, rightChild.getPaddingBottom());
                }

                // Widths are forced exactly while the height spec passes through unchanged, and
                // the taller child sets this view's height.
                leftChild.measure(MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                rightChild.measure(MeasureSpec.makeMeasureSpec(rightWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

                int height = Math.max(leftChild.getMeasuredHeight(), rightChild.getMeasuredHeight());
                this.setMeasuredDimension(width, height);
            }

        } else {
            throw new IllegalStateException("Incorrect child count (should be 1 or 2).");
        }
    }

    @Override
    /**
     * Position children (one full-width child or 2 columns)
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The second child starts where the first child's measured width ends and runs to the
        // right edge.
        int width = r - l,
                height = b - t;
        View leftChild = this.getChildAt(0);

        if (this.getChildCount() == 1) {
            leftChild.layout(0, 0, width, height);
        } else {
            leftChild.layout(0, 0, leftChild.getMeasuredWidth(), height);
            View rightChild = this.getChildAt(1);
            rightChild.layout(leftChild.getMeasuredWidth(), 0, width, height);
        }
    }

    /**
     * The setters only store values and request no layout, so they take effect on the next measure
     * pass.
     */
    public void setContentPaddingLandscape(int contentPadding) {
        contentPaddingLandscape = contentPadding;
    }

    public void setContentPaddingPortrait(int contentPadding) {
        contentPaddingPortrait = contentPadding;
    }

    public void setLeftPaneWidth(int size) {
        leftPaneWidth = size;
    }
}
