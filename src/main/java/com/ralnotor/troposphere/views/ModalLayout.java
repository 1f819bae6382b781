package com.ralnotor.troposphere.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.views.tropo.TropoSize;

import org.jsonmap.JSONObject;

/**
 * The type Modal layout.
 */
public class ModalLayout extends FrameLoadingIndicator implements View.OnTouchListener {

    /** A reference to the Activity this view is a container of. */
    private Activity mActivity;

    /** The padding on the top. */
    private TropoSize mPaddingTop;

    /** The padding on the bottom. */
    private TropoSize mPaddingBottom;

    /** The padding on the left. */
    private TropoSize mPaddingLeft;

    /** The padding on the right. */
    private TropoSize mPaddingRight;

    /** True when the available height is less than the largest height seen for this width (keyboard shown). */
    private boolean hasKeyboard;

    /** The fraction of the height kept free at the top when the keyboard is shown. */
    private float TOP_PADDING = 0.05f;

    /** Stores the maximum height seen for each available width. */
    private SparseIntArray maxHeight = new SparseIntArray(2);

    /** Cached rectangle to store the window frame used to calculate the maximum height */
    private Rect windowFrame = new Rect();

    /** Whether to block touch or not */
    private boolean blockTouch = true;

    /**
     * A constructor for this view.
     *
     * @param context the context this view is being presented in, and the activity this view is
     *                attached to.
     * @param attrs the attribute set passed from the presenter.
     */
    public ModalLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A constructor for this view.
     *
     * @param context the context this view is being presented in, and the activity this view is
     *                attached to.
     */
    public ModalLayout(Context context) {
        this(context, null, 0);
    }

    /**
     * Retrieves reference to Activity and reads the percentage size attributes.
     *  @param context the context this view is contained in.
     * @param attrs  the attribute set for this view.
     * @param defStyle the style of this view.
     */
    public ModalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // An Activity is needed to read the window's visible display frame. A BaseController
        // supplies its activity; any other context throws.
        if (context instanceof Activity) {
            mActivity = (Activity)context;
        }
        else if (context instanceof BaseController) {
            mActivity = ((BaseController)context).getActivity();
        }
        else {
            throw new IllegalStateException("Unable to find reference to activity");
        }

        // This view also handles its own touches. onTouch returns blockTouch, which defaults to
        // true, so touches reaching this view are consumed.
        this.setOnTouchListener(this);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ModalLayout, defStyle, 0);
        // Both attributes default to 0, which leaves the paddings unset.
        this.setPercentageHeight(a
                .getInt(
                        R.styleable.ModalLayout_percentage_height,
                        0
                )
        );
        this.setPercentageWidth(a
                .getInt(
                        R.styleable.ModalLayout_percentage_width,
                        0
                )
        );

        a.recycle();
    }


    @Override
    /**
     * Override the measure of this view so that the container can have fixed padding.
     * If no paddings, go with original measurements.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = this.getChildCount();
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Only left and top are checked. Without them the FrameLayout measure is used.
        if (mPaddingLeft == null && mPaddingTop == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        //measure this view based on its size passed from parent
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Content height comes from the tallest height seen at this width, so the content keeps
        // its size when the keyboard shrinks the view.
        int maxAvailableHeight = calculateMaxHeight(availableWidth, availableHeight);


        int childWidth = availableWidth;
        if (mPaddingLeft != null && mPaddingRight != null)
            childWidth = childWidth - (mPaddingLeft.calculateSize(availableWidth) + mPaddingRight.calculateSize(availableWidth));
        int childHeight = maxAvailableHeight;
        if (mPaddingTop != null && mPaddingBottom != null)
            childHeight = childHeight - (mPaddingTop.calculateSize(childHeight) + mPaddingBottom.calculateSize(childHeight));

        // A keyboard is assumed whenever the current height is below the stored maximum for this
        // width.
        hasKeyboard = availableHeight < maxHeight.get(availableWidth);
        if (this.hasKeyboard) {
            // A TOP_PADDING fraction of the visible height stays free. At 600 px that is 30, so
            // the child is capped at 570.
            int topPadding = (int)(availableHeight * TOP_PADDING);
            if (topPadding + childHeight > availableHeight) {
                childHeight = availableHeight - topPadding;
            }
        }


        //calculate children size and measure them
        getChildAt(0).measure(View.MeasureSpec.makeMeasureSpec(
                childWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(
                childHeight, View.MeasureSpec.EXACTLY
            )
        );

        //measure this view
        this.setMeasuredDimension(availableWidth, availableHeight);
    }


    /**
     * Returns the largest height seen for this width and records it. The value never decreases,
     * and each width (for example portrait and landscape) keeps its own maximum.
     */
    private int calculateMaxHeight(int availableWidth, int availableHeight) {
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(this.windowFrame);
        int max = Math.max(windowFrame.height(), availableHeight);
        // The current height only counts if its aspect matches the orientation, so a size left
        // over from the other orientation is ignored.
        if (isSizeMatchingOrientation()){
            max = Math.max(this.getHeight(), max);
        }
        // The default of -1 makes sure the first value seen is always stored.
        int storedHeight = maxHeight.get(availableWidth, -1);
        if (max > storedHeight) {
            maxHeight.put(availableWidth, max);
        } else {
            max = storedHeight;
        }
        return max;
    }

    private boolean isSizeMatchingOrientation() {
        return (LayoutManager.isPortrait() ? this.getHeight() > this.getWidth() : this.getHeight() < this.getWidth());
    }


    @Override
    /**
     * Override the layout of this view so that the container can have fixed padding.
     * If no paddings, go with original layout proceedure.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPaddingLeft == null && mPaddingTop == null)
        {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        //position children
        int parentWidth = r - l;
        int parentHeight = b - t;

        // Reads the value stored during measure. SparseIntArray.get returns 0 if this width has no
        // entry.
        int maxAvailableHeight = maxHeight.get(parentWidth);
        int childHeight = maxAvailableHeight;

        int offsetX = 0;
        int offsetY = 0;
        if (mPaddingLeft != null && mPaddingRight != null)
        {
            offsetX = mPaddingLeft.calculateSize(parentWidth);
            parentWidth = parentWidth -
                    (mPaddingLeft.calculateSize(parentWidth) + mPaddingRight.calculateSize(parentWidth));
        }

        if (mPaddingTop != null && mPaddingBottom != null)
        {
            childHeight = maxAvailableHeight -
                    (mPaddingTop.calculateSize(maxAvailableHeight) + mPaddingBottom.calculateSize(maxAvailableHeight));
            offsetY = mPaddingTop.calculateSize(maxAvailableHeight); //It is intentional that maxAvailableHeight is used, not childHeight
        }

        if (hasKeyboard) {
            int topPadding = (int)(parentHeight * TOP_PADDING);
            if (topPadding + childHeight > parentHeight) {
                childHeight = parentHeight - topPadding;
            }
            // The child is shifted up so its bottom stays inside the visible height.
            if (offsetY + childHeight > parentHeight) {
                offsetY = parentHeight - childHeight;
            }
        }

        if (getChildCount() > 0) {
            // Only the first child is laid out.
            getChildAt(0).layout(offsetX, offsetY, offsetX + parentWidth, offsetY + childHeight);
        }
    }

    /**
     * Calculates top and bottom padding based on a percentage height for the content.
     *
     * @param contentPercentHeight the percent of the view the content should consume.
     *                             No change occurs if argument is 0 (the default).
     */
    public void setPercentageHeight(int contentPercentHeight) {
        if (contentPercentHeight == 0) return;
        // Integer division splits what is left evenly. 80 gives "10%" per side, and 75 gives
        // "12%".
        int contentPaddingPercentage = (100 - contentPercentHeight) / 2;
        // Top and bottom share one TropoSize instance.
        mPaddingTop = mPaddingBottom = new TropoSize(contentPaddingPercentage + "%");
    }

    /**
     * Calculates left and right padding based on a percentage width for the content.
     *
     * @param contentPercentWidth the percent of the view the content should consume.
     *                            No change occurs if argument is 0 (the default).
     */
    public void setPercentageWidth(int contentPercentWidth) {
        if (contentPercentWidth == 0) return;
        int contentPaddingPercentage = (100 - contentPercentWidth) / 2;
        mPaddingRight = mPaddingLeft = new TropoSize(contentPaddingPercentage + "%");
    }

    /**
     * Sets the paddings from the "top", "bottom", "left" and "right" values of a JSON object.
     *
     * @param jsonArgs the Json args to parse.
     */
    public void setPaddings(JSONObject jsonArgs) {
        // All four keys are read, and each one replaces any percentage padding set earlier.
        mPaddingTop = new TropoSize(jsonArgs.getString("top"));
        mPaddingBottom = new TropoSize(jsonArgs.getString("bottom"));
        mPaddingLeft = new TropoSize(jsonArgs.getString("left"));
        mPaddingRight = new TropoSize(jsonArgs.getString("right"));
    }

    /**
     * Determines whether touch events on this view are consumed.
     */
    @Override
    public boolean onTouch (View view, MotionEvent event) {
        return blockTouch;
    }

    public void setBlockTouch(boolean blockTouch) { this.blockTouch = blockTouch; }
}
