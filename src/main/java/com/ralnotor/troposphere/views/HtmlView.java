package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.LoadingIndicator;
import com.ralnotor.troposphere.interfaces.WebViewStaticDelegate;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.html.HtmlLog;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

public class HtmlView extends WebView implements WebView.PictureListener, AdContainer.AdSizeListener {

    public static final int DESTROY_DELAY = 1000;
	public static final String TAG = "HtmlView";
	/**
	 * Evaluated once when the class loads. It needs verbose logging enabled for the tag and a
	 * non-store build, and gates adding the page to HtmlLog after rendering.
	 */
	public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE) && !Utils.isStoreVersion(BaseApp.getInstance());
	/**
	 * Matches a meta tag on a single line that mentions viewport and then maximum-scale=1.0.
	 * checkZoomSupport runs it against each header line to switch built-in zoom off.
	 */
	private Pattern maxScalePattern = Pattern.compile("<meta .*?viewport.*?maximum-scale=1\\.0");
    private InternalWebViewClient mWebViewClient;
	private BaseController controller;
	private String baseUrl;
	private JumpTarget jumpTarget;
	private boolean hasIndicator;
	private boolean attachedToWindow;
	private boolean callTropoReady;

	/**
	 * Shared by every HtmlView instance. Each content load deactivates this view on it and
	 * reactivates it only when the page carries the analytics marker.
	 */
	private static WebViewStaticDelegate staticDelegate;

	/**
	 * Mirrors the last value passed to setLayerType, because clearView uses it to decide whether
	 * to reset the scroll position.
	 */
	private int layerType;
	private boolean contentLoaded;
	private boolean hasDatePicker;
	/**
	 * False from the start of each page load until onNewPicture sees progress 100. While it is
	 * false, javascript: URLs are queued instead of being run.
	 */
	private boolean mJsEngineReady;
	/**
	 * Holds javascript: URLs in arrival order until the page is ready. It is created lazily and
	 * set back to null after each flush.
	 */
	private ArrayList<String> mJsCalls;
	private boolean mViewIsLoading; 
	private ScrollUpdater scrollUpdater;
	private RenderListener mRenderListener;
	private boolean destroyOnDetachFromWindow;
	private ScrollHandler scrollHandler;
	private AdContainer adContainer;
	private String adPosition;
	/**
	 * A concurrent map, because registerAppMessage fills it from the JavaScript bridge thread
	 * while attach, detach and onAppMessage read it on other threads. A second registration for
	 * the same message replaces the earlier callback.
	 */
	private Map<String, AppMessageParam> appMessages = new ConcurrentHashMap<String, AppMessageParam>();
	private boolean blockScroll;

	private boolean blank;

	private LoadingIndicator indicator;

	private boolean wasDestroyed;

	public HtmlView(Context context) {
		this(context, null);
	}

	public HtmlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HtmlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The view needs a BaseController context for URL handling and the activity, so any other
		// context fails right away.
		if (!(context instanceof BaseController))
			throw new IllegalStateException("Incorrect context");
		controller = (BaseController) context;
		init(attrs, defStyle);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(AttributeSet attrs, int defStyle) {
        // Remote debugging of page contents is switched on only in debug builds and is never
        // switched off here.
        if (Utils.isDebugEnabled())
            WebView.setWebContentsDebuggingEnabled(Utils.isDebugEnabled());
		setScrollContainer(true);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setFocusableInTouchMode(true);

        WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		settings.setSavePassword(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

        // Exposes every @JavascriptInterface method of this view to page scripts as the global
        // Tropo object.
        addJavascriptInterface(this, "Tropo");

		// Gives the view focus on press or release, so page input fields can receive keys.
		// Returning false leaves the event to normal WebView handling.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_UP)
					if (!v.hasFocus())
						v.requestFocus();
				return false;
			}
		});

        setWebChromeClient(new VideoClient(controller.getActivity()));

		TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.HtmlView, defStyle, 0);
		// Defaults to software rendering when the layout does not set layerType.
		setLayerType(a.getInt(R.styleable.HtmlView_layerType, View.LAYER_TYPE_SOFTWARE));

		if (!a.getBoolean(R.styleable.HtmlView_scroll_enabled, true))
			setScrollEnabled(false);

		if (a.getBoolean(R.styleable.HtmlView_zoom_disabled, false))
			disableZoom();
		else
			settings.setBuiltInZoomControls(true);

		a.recycle();

        // Calls super directly, because this class overrides setWebViewClient to store only an
        // external client on mWebViewClient, which is still null at this point.
        super.setWebViewClient(mWebViewClient = new InternalWebViewClient());
        setBackgroundColor(Color.TRANSPARENT);
	}

	private void processUrl(String url) {
		if (url.startsWith("tropo://"))
			url = "http" + url.substring(5);
		if (url.startsWith("http://troposphere/track_message?")) {
			Map<String, String> params = Utils.parseParameters(url);
			NotificationCenter.postNotification(URLDecoder.decode(params
					.get("message")), new JSONObject(URLDecoder.decode(params
					.get("params"))));
 		} else if (url.startsWith("http://troposphere/share")) {
            // A share command without a url parameter is dropped silently. The title is optional
            // and is decoded only when present.
            Map<String, String> params = Utils.parseParameters(url);
            String shareUrl = params.get("url");
            if (TextUtils.isEmpty(shareUrl)) {
                return;
            }
            String title = params.get("title");
            if (!TextUtils.isEmpty(title)) {
                title = URLDecoder.decode(title);
            }
            NotificationCenter.postNotification("app.share", "url", URLDecoder.decode(shareUrl), "title", title);
        } else if (url.startsWith("http://troposphere/persist")) {
            Map<String, String> params = Utils.parseParameters(url);
            String json = URLDecoder.decode(params.get("json"));
            //noinspection ConstantConditions
            Environment.env.persist(json);
        } else if (url.contains("#ShowDatePicker") && !hasDatePicker) {
            Map<String, String> param = Utils.parseParameters(url);
            showDatePickerDialog(param.get("date"), param.get("field_id"));
        } else if (jumpTarget == null || !jumpTarget.jumpToUrl(url)) {
            controller.processUrl(url);
        }
	}

    /**
     * Starts at the saved yyyy-MM-dd date, or at today if that is empty or cannot be parsed. On
     * confirmation it calls the page's setDate(date, fieldId). The month is zero-based in the
     * picker, so monthOfYear 0 is written as 01. Both the date listener and dismissal clear
     * hasDatePicker.
     */
    private void showDatePickerDialog(String savedDate, final String fieldId) {
        hasDatePicker = true;
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(parseDate(savedDate));
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String date = Utils.format("javascript:setDate('%s', '%s')", Utils.format("%4d-%02d-%02d", year, monthOfYear + 1, dayOfMonth), fieldId);
                loadUrl(date);
                hasDatePicker = false;
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hasDatePicker = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns epoch milliseconds. A null, empty or malformed string falls back to the current
     * time, so the picker always has a valid start.
     */
    private long parseDate(String date) {
        if (!TextUtils.isEmpty(date)) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {

                return format.parse(date).getTime();
            } catch (ParseException e) {
                // ignore
            }
        }
        return System.currentTimeMillis();
    }

    public void setLayerType(int type) {
        super.setLayerType(type, null);
        layerType = type;
    }

    /**
     * Does nothing after destroy or for null data. Otherwise it resets the load-tracking state
     * used by onNewPicture and registers this view as picture listener. It then cleans the markup
     * and checks the viewport for zoom before handing off to WebView. A null historyUrl falls back
     * to the base URL.
     */
    @Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
        if (wasDestroyed)
            return;

        if (data == null)
            return;

        if (historyUrl == null)
            historyUrl = baseUrl;

        TropoLogger.v(TAG, "loading: %s", baseUrl);

        // Setting the loading flags before the super call means any javascript: URL issued during
        // the load is queued rather than run against the old page.
        contentLoaded = mViewIsLoading = true;
        mJsEngineReady = false;
        setPictureListener(this);
        this.baseUrl = baseUrl;

        data = replaceUnsupportedCharacters(data);

        checkZoomSupport(data);

        if (staticDelegate != null) {
            staticDelegate.webViewDeactivated(this);

            // The analytics delegate is reattached only for pages that contain this marker text,
            // and stays detached for every other page.
            if (data.contains("StaticDelegate_enable_analytics_tracking")) {
                staticDelegate.webViewActivated(this);
            }
        }
		getSettings().setUserAgentString(WebCache.USER_AGENT);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding,
				historyUrl);
        blank = false;
	}

    private static String replaceUnsupportedCharacters(String data) {
        // replace the paragraph separator (U+2029) with a space
        data = data.replace('\u2029', ' ');
        return data;
    }

    /**
     * Scans line by line and stops after the first line that contains "<body", so only the header
     * is searched. A matching viewport meta tag disables built-in zoom for the rest of the view's
     * life, because nothing here turns zoom back on.
     */
    private void checkZoomSupport(String data) {
        StringTokenizer tk = new StringTokenizer(data, "\n");
        while (tk.hasMoreTokens()) {
            String t = tk.nextToken();
            if (maxScalePattern.matcher(t).find()) {
                disableZoom();
                break;
            }
            // limit search to header
            if(t.contains("<body"))
                break;
        }
    }

    @Override
	public void clearView() {
        if (wasDestroyed) {
            return;
        }
        // Runs only after something has been loaded. It replaces the page with about:blank, which
        // also sets the blank flag in loadUrl.
        if (contentLoaded) {
			destroyDrawingCache();
			super.clearView();
			loadUrl("about:blank");
			if ((hasIndicator || layerType == View.LAYER_TYPE_NONE)
					&& !blockScroll)
				post(new Runnable() {
					@Override
					public void run() {
						// Uses y = 1 rather than 0, because the scrollTo override ignores a y of
						// 0.
						scrollTo(0, 1);
					}
				});
		}
	}

    /**
     * Called for each new picture while this view is the picture listener. The first picture after
     * a load hides the indicator, repositions any ad and clears mViewIsLoading. callTropoReady
     * keeps that fact alive until a later picture arrives with progress 100. At that point queued
     * JS runs, the listener is removed, and the render listener fires once.
     */
    @Override
	public void onNewPicture(WebView view, Picture picture) {
        callTropoReady |= mViewIsLoading;
        if (mViewIsLoading) {
        	// loading indicator
            hideIndicator();
            if (scrollUpdater != null)
            	scrollUpdater.animStart = System.currentTimeMillis();
        	mViewIsLoading = false;
        	if (adContainer != null)
                adSizeChanged(adContainer.getMeasuredWidth(), adContainer.getMeasuredHeight());
        	if(getSettings().getLoadWithOverviewMode())
                setInitialScale((int) getScaleX());
        }
        // run queued JS only once the page has fully loaded
        if(callTropoReady && getProgress() == 100){
            mJsEngineReady = true;
            callTropoReady = false;
            executeQueuedJs();
            setPictureListener(null);
            if (mRenderListener != null)
            	mRenderListener.renderCompleted();
            if (DEBUG)
                HtmlLog.INSTANCE.addLogView(this);
        }
	}

    /**
     * Runs after mJsEngineReady has been set, so loadJavaScript passes each queued URL straight to
     * WebView instead of queueing it again.
     */
    private void executeQueuedJs() {
		if (mJsCalls != null && !mJsCalls.isEmpty()) {
			for (String url : mJsCalls)
				loadJavaScript(url);
			mJsCalls = null;
		}
	}

	public HtmlView showIndicator() {
		if (indicator != null)
			indicator.showIndicator();
		return this;
	}

	/**
	 * Acts only if an indicator was requested. It prefers the explicit LoadingIndicator and
	 * otherwise asks a direct IndicatorContainer parent.
	 */
	public void hideIndicator() {
		if (hasIndicator) {
			if (indicator != null) {
				indicator.hideIndicator();
			} else {
				ViewGroup parent = (ViewGroup) getParent();
				if (parent instanceof IndicatorContainer)
					((IndicatorContainer) parent).hideIndicator();
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	public void setScrollEnabled(boolean enabled) {
		if (enabled) {
			blockScroll = false;
			setVerticalScrollBarEnabled(true);
			setHorizontalScrollBarEnabled(true);
			setOnTouchListener(null);
		} else {
			blockScroll = true;
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return event.getAction() == MotionEvent.ACTION_MOVE;
				}
			});
		}
	}

    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		// Only messages registered without listenWhenCached follow the attach state. The others
		// keep the observer added in registerAppMessage even while detached.
		for (Map.Entry<String, AppMessageParam> param : appMessages.entrySet())
			if (!param.getValue().listenWhenCached)
				try {
					NotificationCenter.addObserver(this, param.getKey(),
							"onAppMessage");
				} catch (NoSuchMethodException e) {
				}
        NotificationCenter.bind(this);
	}

    @Override
	protected void onDetachedFromWindow() {
		attachedToWindow = false;
		super.onDetachedFromWindow();

        // Runs the configured end-jump script on every detach, before an optional delayed destroy.
        pausePlayers();
        if (destroyOnDetachFromWindow)
            destroy(DESTROY_DELAY);
		for (Map.Entry<String, AppMessageParam> param : appMessages.entrySet())
			if (!param.getValue().listenWhenCached)
				NotificationCenter
						.removeObserver(this, param.getKey());
        NotificationCenter.unbind(this);
	}

	@Override
	public void destroy() {
	    // Marks the view destroyed only after WebView.destroy, so the load methods return early
	    // from then on.
	    if (staticDelegate != null)
	        staticDelegate.webViewDeactivated(this);

        super.destroy();
        NotificationCenter.removeObserver(this);
        wasDestroyed = true;
	}

    /**
     * Stops notifications at once but delays the native destroy by the given milliseconds.
     * wasDestroyed stays false until the runnable runs, so loads issued in the meantime still go
     * through.
     */
    public void destroy(long timeout) {
        NotificationCenter.removeObserver(this);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                wasDestroyed = true;
                HtmlView.super.destroy();
            }
        }, timeout);
    }

    @NotificationMethod(messages = { "app.exit", "app.exit_to_background" })
    public void pausePlayers() {
        if (wasDestroyed)
            return;
        // Calls super.loadUrl so the script runs right away, even while the JS queue is still
        // closed. Nothing happens when no script is configured.
        String js = Config.opt("webview.end_jump_js_function", null);
        if (js == null)
            return;
        super.loadUrl("javascript: " + js);
    }

    @Override
	public void scrollBy(int x, int y) {
		if (blockScroll)
			return;
		super.scrollBy(x, y);
	}

    @Override
	public void scrollTo(int x, int y) {
		// A target row of 0 is ignored. Otherwise y is clamped so the visible area does not run
		// past the content. For example, with 800 px visible, content 1000 px tall and y = 500,
		// 800 + 500 > 1000, so y becomes min(500, max(200, 1)) = 200.
		if (blockScroll || y == 0)
			return;
		Rect visible = new Rect();
		getLocalVisibleRect(visible);
		int totalHeight = (int) (getContentHeight() * getScale());

		if (visible.height() + y > totalHeight) {
			y = Math.min(y, Math.max(totalHeight - visible.height(), 1));
		}
		super.scrollTo(x, y);
	}

	/**
	 * Finds the nearest ancestor that is a LoadingIndicator. If none is found, hideIndicator falls
	 * back to an IndicatorContainer parent.
	 */
	public void setHasIndicator() {
		hasIndicator = true;
		if (indicator != null)
			return;
		ViewGroup parent = (ViewGroup) getParent();
		while (parent != null) {
			if (parent instanceof LoadingIndicator) {
				indicator = (LoadingIndicator) parent;
				return;
			}
			parent = (ViewGroup) parent.getParent();
		}
	}

	/**
	 * javascript: URLs are run or queued without touching the user agent or load state. Only http
	 * or https URLs restart load tracking, so other schemes such as about:blank leave
	 * mJsEngineReady unchanged.
	 */
	@Override
	public void loadUrl(String url) {
        if (wasDestroyed)
            return;
        if (loadJavaScript(url))
			return;
		getSettings().setUserAgentString(WebCache.USER_AGENT);
		super.loadUrl(url);
        blank = "about:blank".equals(url);
        if (url.matches("https?://.*")) {
            setPictureListener(this);
            contentLoaded = mViewIsLoading = true;
            mJsEngineReady = false;
        }
	}

	/**
	 * Returns true for every javascript: URL, whether it ran now or was queued, so callers never
	 * hand such a URL to a normal load.
	 */
	private boolean loadJavaScript(String url) {
		if (!url.startsWith("javascript:"))
			return false;
		if (!mJsEngineReady)
			queueJsCall(url);
		else
			super.loadUrl(url);
		return true;
	}

	private void queueJsCall(String url) {
		if (mJsCalls == null)
			mJsCalls = new ArrayList<String>();
		mJsCalls.add(url);
	}

	/**
	 * Loads HTML as UTF-8 with the base URL also used as the history URL. Off the main thread, the
	 * load is posted to the front of the activity handler's queue so it runs before other pending
	 * work.
	 */
	public void loadDataWithBaseUrl(final String baseUrl, final String data) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", baseUrl);
		else
			TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8",
							baseUrl);
				}
			});
	}

    @SuppressLint("ClickableViewAccessibility")
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press tells the scroll handler to block scrolling, and an overscroll at an edge
		// releases it again.
		if (event.getAction() == MotionEvent.ACTION_DOWN && scrollHandler != null)
			scrollHandler.blockScroll();
		return super.onTouchEvent(event);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY,
			boolean clampedX, boolean clampedY) {
		if (scrollHandler !=null)
			scrollHandler.enableScroll();
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	/**
	 * Places the ad at the top-left at full width. The ad then reports its size back through
	 * adSizeChanged.
	 */
	public void addAd(AdContainer ad, String position) {
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
        addView(ad, params);
		ad.setAdSizeListener(this);
		this.adContainer = ad;
		this.adPosition = position;
	}

    @Override
    public void adSizeChanged(int width, int height) {
        if (adContainer == null)
            return;
        // Converts screen pixels to page CSS pixels. For example, a 100 px ad at scale 2.0
        // reserves 50 px of margin. A top ad, or one with no position, pushes the body down. Any
        // other position pads the bottom, then moves the ad to the content height minus its own
        // height after a 50 ms delay, so the layout can grow first.
        int scaledHeight = (int) (height / getScale());
        if (adPosition == null || adPosition.equals("top")) {
            loadUrl(Utils.format(
                    "javascript: (function () { document.body.style.marginTop='%dpx';}())",
                    scaledHeight));
        } else {
            loadUrl(Utils.format(
                            "javascript: (function () { document.body.style.paddingBottom='%dpx';}())",
                            scaledHeight));
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int posY = (int) (getContentHeight() * getScale()) - height;
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) adContainer.getLayoutParams();
                    params.y = posY;
                    adContainer.setLayoutParams(params);
                }
            }, 50);
        }
    }

    /**
     * Replaces the current chrome client with a ScrollUpdater, which still handles video because
     * it extends VideoClient.
     */
    public void setScrollToRestore(int scroll) {
		scrollUpdater = new ScrollUpdater(controller.getActivity(), scroll);
        setWebChromeClient(scrollUpdater);
    }

	/**
	 * Restores a saved vertical position once per instance, after the first non-blank page reaches
	 * 100 percent progress.
	 */
	private class ScrollUpdater extends VideoClient {

		private final int scroll;
		private boolean restored;
		long animStart;

		ScrollUpdater(TroposphereActivity activity, int scroll) {
			super(activity);
			this.scroll = scroll;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (newProgress == 100  && !restored && !isBlank()) {
				TroposphereActivity.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollToY(scroll);
					}
				}, 50);
				restored = true;
			}
		}

		private void scrollToY(final int scroll) {
			scrollToY(scroll, 0);
		}

		private void scrollToY(final int scroll, final int delay) {
			Rect visible = new Rect();
			getLocalVisibleRect(visible);
			int totalHeight = (int) (getContentHeight() * getScale());
			// Retries every 50 ms while the content is shorter than the target, for up to 20
			// retries, or for as long as the view is still loading. For example, with a target of
			// 3000, content of 2000 and 800 px visible after the retries run out, the clamp gives
			// min(3000, max(1200, 1)) = 1200.
			if ((totalHeight < scroll && delay < 1000 ) || mViewIsLoading) {
				TroposphereActivity.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollToY(scroll, delay + 50);
					}
				}, 50);
				return;
			}
			int y;
			if (visible.height() + scroll > totalHeight) {
				y = Math.min(scroll, Math.max(totalHeight - visible.height(), 1));
			} else
				y = scroll;
			HtmlView.this.scrollTo(0, y);
		}

	}

	public void disableZoom() {
		getSettings().setBuiltInZoomControls(false);
	}

	/**
	 * Bridge calls arrive on a background thread, so the link is resolved against the current base
	 * URL and handled on the UI thread.
	 */
	@JavascriptInterface
	public void handleUrl(final String url) {
		post(new Runnable() {
			public void run() {
				String realUrl = Utils.realUrl(url, baseUrl);
				processUrl(realUrl);
			}
		});
	}

    @JavascriptInterface
	public void messageBox(String title, String text, String negativeTitle) {
		messageBox(title, text, negativeTitle, null, null);
	}

    @JavascriptInterface
	public void messageBox(String title, String text, String negativeTitle,
			String positiveTitle) {
		messageBox(title, text, negativeTitle, positiveTitle, null);
	}

    /**
     * The dialog cannot be cancelled, so a button must be pressed. If a callback is named, it
     * receives true for the positive button and false for the negative one. The positive button
     * appears only when it has a title.
     */
    @JavascriptInterface
	public void messageBox(String title, String text, String negativeTitle,
			String positiveTitle, final String callback) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, final int which) {
                if (TextUtils.isEmpty(callback))
                    return;
                final String js = String.format("javascript:%s(%b)", callback,
                        which == DialogInterface.BUTTON_POSITIVE);
                TroposphereActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl(js);
                    }
                });
            }
		};
		builder.setMessage(text).setCancelable(false);
		if (!TextUtils.isEmpty(positiveTitle))
			builder.setPositiveButton(positiveTitle, listener);
		builder.setNegativeButton(negativeTitle, listener);
		post(new Runnable() {
			public void run() {
				builder.show();
			}
		});
	}

    @JavascriptInterface
	public void tropoRequest(String url, String callback) {
		tropoRequest(url, callback, null, null, null);
	}

    @JavascriptInterface
	public void tropoRequest(String url, String callback, String method) {
		tropoRequest(url, callback, method, null, null);
	}

    @JavascriptInterface
	public void tropoRequest(String url, String callback, String method,
			String body) {
		tropoRequest(url, callback, method, body, null);
	}

    /**
     * Fetches the URL through WebCache and reports back through callback(status, headersJson,
     * body). The body is Base64 without line breaks, so it fits inside a single-quoted JS string,
     * or it is the literal null when there is no data. Failures use the same path, and the call is
     * queued if the page is not yet ready.
     */
    @JavascriptInterface
	public void tropoRequest(String url, String callback, String method,
			String body, String params) {
		CacheRequest request = CacheRequest.createRequest(url,
				new WebCache.AsyncRequestAdapter() {
					@Override
					public void requestFinished(CacheResponse resp) {
						String data = null;
						if (resp.getData() == null)
							data = "null";
						else
							data = Utils.format("'%s'",
									Base64.encodeToString(resp.getData(),
											Base64.NO_WRAP));
						String js = Utils
								.format("javascript:%s(%d, %s, %s);",
										callback,
										resp.getStatusCode(),
										new JSONObject(
												resp.getResponseHeaders())
												.toString(), data);
						loadJavaScript(js);
					}

					@Override
					public void requestFailed(CacheResponse resp) {
						requestFinished(resp);
					}
				}, method, body, params != null ? new JSONObject(params) : null);
		request.setTag(controller.getTag());
		WebCache.getInstance().get(request);
	}

    /**
     * Subscribes at once, whatever the attach state, and remembers the callback and the cache flag
     * that onAttachedToWindow and onDetachedFromWindow check.
     */
    @JavascriptInterface
	public void registerAppMessage(String message, String callback,
			boolean listenWhenCached) {
		try {
			NotificationCenter.addObserver(HtmlView.this, message, "onAppMessage");
			AppMessageParam param = new AppMessageParam(callback, listenWhenCached);
            appMessages.put(message, param);
		} catch (NoSuchMethodException e) {
			// NOOP
		}
	}

    /**
     * Invoked by NotificationCenter for each registered message. It calls the page callback with
     * the message name and the extra data as JSON, or null if the extra is missing or empty. Off
     * the main thread, the call is posted to the activity handler.
     */
    @NotificationMethod(messages = {})
    public void onAppMessage(NotificationCenter.AppMessage message){
        final AppMessageParam param = appMessages.get(message.name);
        if (param == null)
            return;
        String js;
        if (message.extra != null && !message.extra.isEmpty())
            js = String.format("javascript:%s('%s', %s)", param.callbackName,
                        message.name, message.extra.toString());
        else
            js = String.format("javascript:%s('%s', %s)", param.callbackName,
                    message.name, "null");
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
            loadUrl(js);
        else {
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(js);
                }
            });
        }
	}

    /**
     * Keeps the internal client installed and stores the given one for forwarding, so URL routing
     * and cache interception stay in place.
     */
    @Override
	public void setWebViewClient(WebViewClient client) {
		mWebViewClient.externalClient = client;
	}

    /**
     * Sets the client directly, bypassing the internal client.
     */
	public void forceWebViewClient(WebViewClient client) {
		super.setWebViewClient(client);
	}

	public void setScrollHandler(ScrollHandler scrollHandler) {
		this.scrollHandler = scrollHandler;
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}

	public static void setStaticDelegate(WebViewStaticDelegate delegate) {
	    staticDelegate = delegate;
	}

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
	 * Returns the controller associated with this HtmlView.
	 * 
	 * @return The controller associated to this HtmlView
	 */
	public BaseController getController() {
		return controller;
	}

	public boolean isAttachedToWindowPreKitKat() {
		return attachedToWindow;
	}

	public boolean isBlank() {
		return blank;
	}

	public void setDestroyOnDetachFromWindow() {
		destroyOnDetachFromWindow = true;
	}

    public void setIndicator(LoadingIndicator indicator) {
        this.indicator = indicator;
        if (indicator != null)
            hasIndicator = true;
    }

    public void setJumpTarget(JumpTarget jumpTarget) {
        this.jumpTarget = jumpTarget;
    }

    public void setRenderListener(RenderListener renderListener) {
        this.mRenderListener = renderListener;
    }

    public interface ScrollHandler {

		void enableScroll();

		void blockScroll();
	}

    /**
     * Installed for the whole life of the view. It serves cached responses and asset fonts, sends
     * every navigation to processUrl, and forwards each callback to the optional external client.
     */
    private class InternalWebViewClient extends WebViewClient {

        WebViewClient externalClient;

        /**
         * Set while a call to the external client is in progress, so a nested callback during that
         * call is not forwarded a second time.
         */
        private boolean clientState = false;

        /**
         * Whatever the external client returns, this method returns true and posts the URL to
         * processUrl, so WebView never navigates on its own.
         */
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (checkClientState()) {
                externalClient.shouldOverrideUrlLoading(view, url);
                clientState = false;
            }
            TroposphereActivity.handler.post(new Runnable() {
				public void run() {
					processUrl(url);
				}
			});
			return true;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (checkClientState()) {
                externalClient.shouldInterceptRequest(view, url);
                clientState = false;
            }
            // Asset fonts and URLs under the cache prefix are answered locally, with the MIME type
            // taken from the file extension. An invalid cache entry falls through to WebView's
            // default handling.
            if (WebCache.isAssetFont(url))
                return WebCache.assetFont(url);
            if (WebCache.CACHE_URL != null && url.startsWith(WebCache.CACHE_URL)) {
                CacheResponse response = WebCache.getInstance().get(url);
                if (response.isValid()) {
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(url));
                    return new WebResourceResponse(type, "UTF-8", new ByteArrayInputStream(response.getData()));
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (checkClientState()) {
                externalClient.onPageStarted(view, url, favicon);
                clientState = false;
            }
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onPageFinished(view, url);
                clientState = false;
            }
		}

		@Override
		public void onLoadResource(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onLoadResource(view, url);
                clientState = false;
            }
		}

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onPageCommitVisible(view, url);
                clientState = false;
            }
        }

        @Override
        @Deprecated
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {
            if (checkClientState()) {
                externalClient.onTooManyRedirects(view, cancelMsg, continueMsg);
                clientState = false;
            }
		}

		@Override
        @Deprecated
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
            if (checkClientState()) {
                externalClient.onReceivedError(view, errorCode, description, failingUrl);
                clientState = false;
            }
		}

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (checkClientState()) {
                externalClient.onReceivedError(view, request, error);
                clientState = false;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (checkClientState()) {
                externalClient.onReceivedHttpError(view, request, errorResponse);
                clientState = false;
            }
        }

        @Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
            if (checkClientState()) {
                externalClient.onFormResubmission(view, dontResend, resend);
                clientState = false;
            }
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
            if (checkClientState()) {
                externalClient.doUpdateVisitedHistory(view, url, isReload);
                clientState = false;
            }
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
            if (checkClientState()) {
                externalClient.onReceivedSslError(view, handler, error);
                clientState = false;
            }
		}

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
		public void onReceivedClientCertRequest(WebView view,
				ClientCertRequest request) {
            if (checkClientState()) {
                externalClient.onReceivedClientCertRequest(view, request);
                clientState = false;
            }
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
            if (checkClientState()) {
                externalClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                clientState = false;
            }
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (checkClientState()) {
                externalClient.shouldOverrideKeyEvent(view, event);
                clientState = false;
            }
			// The key-event decision comes from the base class, not from the external client.
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (checkClientState()) {
                externalClient.onUnhandledKeyEvent(view, event);
                clientState = false;
            }
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (checkClientState()) {
                externalClient.onScaleChanged(view, oldScale, newScale);
                clientState = false;
            }
		}

		@Override
		public void onReceivedLoginRequest(WebView view, String realm,
				String account, String args) {
            if (checkClientState()) {
                externalClient.onReceivedLoginRequest(view, realm, account, args);
                clientState = false;
            }
		}

        /**
         * Returns true and claims the guard only when an external client exists and no forwarded
         * call is already in progress. Each caller clears the guard after forwarding.
         */
        private boolean checkClientState() {
            if (externalClient == null)
                return false;
            if (clientState)
                return false;
            clientState = true;
            return true;
        }
	}

    /**
     * Returns true when it handled the URL itself. Otherwise processUrl passes the URL on to the
     * controller.
     */
    public interface JumpTarget {
        boolean jumpToUrl(String url);
    }

    /**
     * Called once per load, right after the queued JavaScript has been flushed.
     */
    public interface RenderListener {
        void renderCompleted();
    }

    /**
     * listenWhenCached keeps the subscription active while the view is detached from its window.
     */
    private class AppMessageParam {
        String callbackName;
        boolean listenWhenCached;
 
        AppMessageParam(String callbackName, boolean listenWhenCached){
            this.callbackName = callbackName;
            this.listenWhenCached = listenWhenCached;
        }
    }
}
