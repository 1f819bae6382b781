/*
 * Hosts a single ad view inside a horizontal LinearLayout, obtained from an AdHandler and
 * described by a JSON metadata object. Two flags gate requests: adRequested marks a scheduled,
 * running or shown ad, and allowAdRequest is cleared when the app exits or goes to the background
 * and set again when it returns. ensureAdRequested posts requestAd after 500 ms, and the handler
 * answers through onAdLoadSuccess or onAdLoadFail, which swap the child view and start a timed
 * refresh guarded by refreshToken. When both a small and a big size are set, onMeasure fixes the
 * height itself.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.AdStaticDelegate;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONObject;

public class AdContainer extends LinearLayout implements AdLoadListener {

    /**
     * Shared by every container; told each time an ad view is shown or taken away.
     */
    private static AdStaticDelegate staticDelegate;

    private Refresh refreshInstance;
    private int bottomPadding;
    private AdViewSize smallAdSize;
    private AdViewSize bigAdSize;

    private int topPadding;
    private boolean smallAds = true;
    /**
     * Stored in milliseconds; zero or less turns auto refresh off.
     */
    private int refreshInterval;
    /**
     * Marks the newest refresh timer; whenever it changes, older pending timers return without
     * acting.
     */
    private long refreshToken;
    private AdSizeListener adSizeListener;
    private AdViewWrapper adViewWrapper;
    /**
     * True while a request is scheduled or running or an ad is present; it stops onLayout from
     * posting a second request.
     */
    private boolean adRequested;
    private boolean allowAdRequest = true;

    private final AdHandler adHandler;

    private JSONObject metadata;

    public AdContainer(Context context) {
        this(context, null, 0);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The context must be a BaseController, otherwise this cast throws ClassCastException.
        BaseController controller = (BaseController) context;
        adHandler = controller.manager.getAdHandler();
        setGravity(Gravity.CENTER);
    }

    public  AdContainer(Context context, AdHandler adHandler, JSONObject metadata) {
        super(context);

        this.adHandler = adHandler;
        this.metadata = metadata;

        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;

        // null metadata tears the current ad down; any other value schedules a request if one is
        // allowed.
        if (metadata == null) {
            clear();
        } else {
            ensureAdRequested();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeObserver in onDetachedFromWindow.
        NotificationCenter.bind(this);
    }

    @NotificationMethod(messages = "app.launch_from_background")
    public void appLaunchFromBackground() {
        allowAdRequest = true;
        ensureAdRequested();
    }

    @NotificationMethod(messages = { "app.exit", "app.exit_to_background" })
    public void appExit() {
        clear();
        // Set after clear, which resets adRequested, so the next layout pass cannot schedule a new
        // request while the app is away.
        allowAdRequest = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (smallAdSize != null) {
            smallAdSize.onMeasure(width);
        }

        if (bigAdSize != null) {
            bigAdSize.onMeasure(width);
        }

        // hardcoded ad request
        if (isHardcoded()) {
            if (Environment.env.isInternetAvailable()) {
                // smallAds is assigned only here, so on non-tablets it keeps its initial true and
                // smallAdSize is always used.
                if (Utils.isTablet()) {
                    // Example: if Utils.dp2px(bigAdSize.width) gives 1456 and the container
                    // measures 1200, smallAds becomes true.
                    smallAds = getMeasuredWidth() < Utils.dp2px(bigAdSize.width);
                }
                AdViewSize adSize = smallAds ? smallAdSize : bigAdSize;
                // Only padding saved through savePadding is added here; padding set directly with
                // setPadding is not counted in this height.
                setMeasuredDimension(getMeasuredWidth(), Utils.dp2px(adSize.height) + topPadding + bottomPadding);
            } else {
                // if internet is not available, set ad height to zero
                // so it does not take any space
                setMeasuredDimension(getMeasuredWidth(), 0);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        NotificationCenter.removeObserver(this);
        clear();
    }

    @NotificationMethod(messages = "app.orientation_changed")
    public void orientationChanged() {
        clear();
    }

    private void clear() {
        // Each child is reported to the delegate and destroyed by the handler before
        // removeAllViews, and the wrapper and flag are reset so the next ensureAdRequested starts
        // fresh.
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);

            if (staticDelegate != null) {
                staticDelegate.adViewDeactivated(view);
            }

            adHandler.destroyAdView(view);
        }

        adViewWrapper = null;
        removeAllViews();
        adRequested = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs on every layout pass; the adRequested flag keeps repeated passes from posting
        // duplicate requests.
        ensureAdRequested();

        if (changed) {
            if (adSizeListener != null) {
                adSizeListener.adSizeChanged(getMeasuredWidth(), getMeasuredHeight());
            }
        }
    }

    private void ensureAdRequested() {
        if (allowAdRequest && !adRequested) {
            adRequested = true;
            // requestAd runs 500 ms later on the view's queue and then reads getMeasuredWidth.
            postDelayed(this::requestAd, 500);
        }
    }

    public void requestAd() {
        TropoLogger.d("GoogleAds", "requesting ad");
        if (metadata == null || !allowAdRequest) {
            // Clearing the flag lets a later ensureAdRequested try again once metadata is set or
            // requests are allowed.
            adRequested = false;
            return;
        }

        // don't request ads if there's no internet or no ad handler
        if ((Environment.env.isInternetAvailable()) && (adHandler != null)) {
            if (metadata != null) {
                if (adViewWrapper == null) {
                    // for hardcoded sizing the chosen size is put into the metadata
                    if (isHardcoded()) {
                        // The AdViewSize object itself is stored under "size", not a JSON copy of
                        // it.
                        metadata.put("size", smallAds ? smallAdSize : bigAdSize);
                    }

                    adViewWrapper = adHandler.getAdView(metadata, this, getMeasuredWidth());
                    if (adViewWrapper != null) {
                        adRequested = true;
                        adHandler.startLoad(adViewWrapper);
                    }
                } else {
                    // An existing wrapper is refreshed in place through the handler instead of a
                    // new ad view being built.
                    adHandler.refreshAd(adViewWrapper, metadata, this);
                }
            }
        } else {
            adRequested = false;
        }
    }

    /**
     * Stores the new position and schedules requestAd only when the position changed and no
     * Refresh is already pending; adRequested is set first so onLayout does not schedule a second
     * request meanwhile.
     */
    public void reset(Object position, boolean isXPosition) {
        if (adHandler == null) {
            return;
        }

        if (metadata != null) {
            adRequested = true;
            if (setPos(position, isXPosition)) {
                if (refreshInstance == null) {
                    // Reinit ad after 500 ms
                    postDelayed(refreshInstance = new Refresh(), 500);
                }
            }
        }
    }

    /**
     * Needs non-null metadata. An x position goes to "xposition", any other position to tags.pos,
     * creating tags if absent. Returns true when nothing was stored before or the value differs:
     * old "top" and new "top" gives false.
     */
    public boolean setPos(Object position, boolean isXPosition) {
        Object oldPos;
        
        if (isXPosition) {
            oldPos = metadata.get("xposition");
            metadata.put("xposition", position);
        } else {
            // tags must hold a JSONObject, or this cast throws.
            JSONObject tags = (JSONObject) metadata.get("tags");

            if (tags == null) {
                tags = new JSONObject();
                metadata.put("tags", tags);
            }

            oldPos = tags.get("pos");
            tags.put("pos", position);
        }

        return oldPos == null || !position.equals(oldPos);
    }

    public void savePadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
        // Kept for onMeasure, which adds them to the hardcoded ad height.
        topPadding = top;
        bottomPadding = bottom;
    }

    private class Refresh implements Runnable {

        @Override
        public void run() {
            requestAd();
            refreshInstance = null;
        }
    }

    private void refreshAd(final AdViewWrapper adView) {
        if (refreshInterval <= 0) {
            return;
        }

        if (adHandler == null || metadata == null) {
            return;
        }

        // A fresh token cancels any earlier pending timer, so only the newest one acts.
        refreshToken = System.currentTimeMillis();

        postDelayed(new Runnable() {
            private final long token = refreshToken;

            @Override
            public void run() {
                if (token != refreshToken) {
                    return;
                }

                // An ad removed from the layout ends the refresh chain.
                if (adView == null || adView.getAdView().getParent() == null) {
                    return;
                }

                // check if screen is on when auto refresh is called
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

                // With the screen on, the wrapper and flag are dropped so requestAd builds a new
                // ad view; with it off, the check is simply repeated after another interval.
                if (pm.isScreenOn()) {
                    adViewWrapper = null;
                    adRequested = false;
                    requestAd();
                } else {
                    refreshAd(adView);
                }
            }
        }, refreshInterval);
    }

    public void setRefreshInterval(int refreshInterval) {
        // Seconds become milliseconds, so 30 gives 30000; the new token voids pending refresh
        // timers.
        this.refreshInterval = refreshInterval * 1000;
        refreshToken = System.currentTimeMillis();
    }

    @Override
    public void onAdLoadSuccess(View adView) {
        // If this container is no longer attached, destroy the loaded Ad View
        if (getParent() == null) {
            // A container no longer in a parent destroys the loaded view instead of showing it.
            adHandler.destroyAdView(adView);
            return;
        }

        // Remove old AdView (if any)
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View oldAd = getChildAt(i);
            adHandler.destroyAdView(oldAd);
            removeView(oldAd);

            if (staticDelegate != null) {
                staticDelegate.adViewDeactivated(oldAd);
            }
        }

        // A null wrapper means clear ran after the request, so the loaded view is not added.
        if (adViewWrapper == null) {
            return;
        }

        ViewGroup.LayoutParams lp = adView.getLayoutParams();
        LayoutParams linearLayoutParams;

        if (lp == null) {
            // Views without layout params fill the width and wrap their height.
            linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            linearLayoutParams = new LinearLayout.LayoutParams(lp);
        }

        // attach the center gravity
        linearLayoutParams.gravity = Gravity.CENTER;

        addView(adView, linearLayoutParams);

        adViewWrapper.setAdView(adView);
        adView.setVisibility(View.VISIBLE);

        if (staticDelegate != null) {
            staticDelegate.adViewActivated(adView);
        }

        // Each successful load starts the timer for the next refresh.
        refreshAd(adViewWrapper);
    }

    @Override
    public void onAdLoadFail() {
        // A local copy keeps the posted task on the wrapper current at failure time even if the
        // field changes later.
        final AdViewWrapper adView = adViewWrapper;
        if (adView == null) {
            return;
        }

        if (adView.getAdView().getParent() == null) {
            return;
        }

        // Runs on the activity's handler; the hide and the refresh timer are both set from there.
        TroposphereActivity.handler.post(new Runnable() {
            @Override public void run() {
                adView.setVisibility(View.GONE);
                refreshAd(adView);
            }
        });
    }

    /**
     * Both sizes are needed; if either is missing, onMeasure keeps the default height and
     * requestAd puts no "size" into the metadata.
     */
    private boolean isHardcoded() {
        return smallAdSize != null && bigAdSize != null;
    }

    public static void setStaticDelegate(AdStaticDelegate delegate) {
        staticDelegate = delegate;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setAdSizeListener(AdSizeListener adSizeListener) {
        this.adSizeListener = adSizeListener;
    }

    public void setBigAdSize(AdViewSize bigAdSize) {
        this.bigAdSize = bigAdSize;
    }

    public void setSmallAdSize(AdViewSize smallAdSize) {
        this.smallAdSize = smallAdSize;
    }

    public interface AdSizeListener {
        void adSizeChanged(int width, int height);
    }
}
