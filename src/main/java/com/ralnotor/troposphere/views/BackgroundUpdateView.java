/*
 * Shows the state of a background update as a title, a subtitle that can hold HTML links, and a
 * rounded progress bar. The public on* handlers receive NotificationCenter notifications and only
 * change currentUpdateState and its related fields. They then call refresh(), which posts this
 * view to TroposphereActivity.handler, where run() fills the widgets for the current state and
 * updateVisibility() shows or hides them. A rich-text message from onDisplayMessage is saved in
 * shared preferences, restored by the constructor, and keeps the view in DISPLAY_MESSAGE until
 * onCheck clears it or a null message arrives. RefreshTask reposts itself every minute so the
 * elapsed-time text stays current until cancel() is called.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.utils.html.LinkMovementMethod;

import org.jsonmap.JSONObject;

public class BackgroundUpdateView extends LinearLayout implements Runnable {
	private static final String PREFERENCES = "bg_update";
	/**
	 * The same key names the saved preference and the field read from a display_message
	 * notification's extra.
	 */
	private static final String RICH_TEXT_KEY = "rich_text";
	private final TextView title;
	private final TextView subtitle;
	private final ProgressBar progressBar;
	private final String checkingForUpdatesLabel;
	private final String downloadInProgressLabel;
	private final String processingInProgressLabel;
	private final String minuteLabel;
	private final String hourLabel;
	private final String dayLabel;
	private final String noInternetError;
	private final String connectForUpdates;
	private final String updateError;
	private final String contactSupport;
	/**
	 * Not final because onChecked switches between the "up to date"/"last checked" pair and the
	 * "update complete"/"ago" pair; the details label is a format string taking a count, a unit
	 * and a plural suffix.
	 */
	private String idleStatusLabel;
	private String idleDetailsLabel;
	/**
	 * Errors that happen while internet is available stay hidden until silentErrorCount exceeds
	 * this value; with a limit of 2, the first two such errors show a blank strip and the third
	 * shows the update error.
	 */
	private final int silentErrorLimit;
	private enum UpdateState {IDDLE, CHECKING, DOWNLOADING, PROCESSING, ERROR, DISPLAY_MESSAGE};
	private UpdateState currentUpdateState = UpdateState.IDDLE;
	/**
	 * Connectivity sampled in onError, which run() uses to choose between the no-internet and
	 * update-error texts.
	 */
	private boolean isInternetDuringCheck;
	private boolean cancelled;
	private Font linksFont;
	/**
	 * Payload of the last download or process notification, read later by run() on the handler to
	 * compute progress.
	 */
	private JSONObject extra;
	/**
	 * Must be set through setManager before a non-retry link is tapped, because the link handler
	 * calls it directly.
	 */
	private NavigationManager manager;
	private int silentErrorCount;
	private String lastMessage;

	public BackgroundUpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.background_update, this);

		title = findViewById(R.id.title);
		subtitle = findViewById(R.id.subtitle);
		progressBar = findViewById(R.id.background_update_progress);
		// A link whose fragment starts with "UpdateRetry" resets the silent-error count and asks
		// for a new update; any other link posts select_login and passes the URL to the navigation
		// manager.
		subtitle.setMovementMethod(new LinkMovementMethod(url -> {
			String anchor = Utils.getFragment(url);
			if (anchor != null && anchor.startsWith("UpdateRetry")) {
				silentErrorCount = 0;
				NotificationCenter.postNotification("background_update.begin");
			} else {
				NotificationCenter.postNotification("basement_menu.select_login");
				manager.handleUrl(url);
			}
		}));

		checkingForUpdatesLabel = Config.getString("basement_menu.lang.label.checking_for_update");
		downloadInProgressLabel = Config.getString("basement_menu.lang.label.downloading_update");
		processingInProgressLabel = Config.getString("basement_menu.lang.label.processing_update");
		minuteLabel = Config.getString("basement_menu.lang.label.minute");
		hourLabel = Config.getString("basement_menu.lang.label.hour");
		dayLabel = Config.getString("basement_menu.lang.label.day");
		noInternetError = Config.getString("basement_menu.lang.label.no_internet_connection");
		connectForUpdates = Config.getString("basement_menu.lang.label.connect_for_updates");
		updateError = Config.getString("basement_menu.lang.label.update_error");
		contactSupport = Config.getString("lang.contact_support");

		idleStatusLabel = Config.getString("basement_menu.lang.label.up_to_date");
		idleDetailsLabel = Config.getString("basement_menu.lang.label.last_checked");
		silentErrorLimit = Config.getInt("basement_menu.background_update.silent_error_limit");
		
		// Handlers are looked up by method name, so renaming a public on* method stops it from
		// being registered; a NoSuchMethodException is caught and ignored here.
		try {
			NotificationCenter.addObserver(this, "background_update.check_end", "onChecked", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, "background_update.download", "onDownload", NotificationCenter.SUPPORTED_PARAM_TYPES);
			NotificationCenter.addObserver(this, "background_update.process", "onProcess", NotificationCenter.SUPPORTED_PARAM_TYPES);
			NotificationCenter.addObserver(this, "background_update.check", "onCheck", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, "background_update.error", "onError", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, "haymarket.login", "onLogin", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, "basement_menu.display_message", "onDisplayMessage");
		} catch (NoSuchMethodException e) {}
		
		// Restores a message saved by onDisplayMessage so that it is shown again after the view is
		// recreated.
		lastMessage = prefs().getString(RICH_TEXT_KEY, null);
		if (lastMessage != null) currentUpdateState = UpdateState.DISPLAY_MESSAGE;
		
		refreshView();
		// Starts the per-minute refresh loop; View.post runs RefreshTask from this view's message
		// queue.
		post(new RefreshTask());
	}

	public BackgroundUpdateView(Context context) {
		this(context, null);
	}

	/**
	 * Reapplies colors, fonts and the progress drawable from Config; linksFont must be set here
	 * before any setSubtitle call, because updateLinksFont reads it.
	 */
	public void refreshView() {
		setBackgroundColor(Config.getColor("basement_menu.background_color"));
		
		JSONObject titleFontJson = Config.opt("basement_menu.background_update.update_status_label.font", null);
		Font font = new Font(titleFontJson, false);
		font.setFont(title);
		
		JSONObject subtitleFontJson = Config.opt("basement_menu.background_update.update_status_details_label.font", null);
		font = new Font(subtitleFontJson, false);
		font.setFont(subtitle);
		
		JSONObject linksFontJson = Config.opt("basement_menu.background_update.update_status_details_link.font", null);
		this.linksFont = new Font(linksFontJson, false);
		
		int progressColor = Config.getColor("basement_menu.background_update.progress_bar.progress_color");
		int trackColor = Config.getColor("basement_menu.background_update.progress_bar.track_color");
		
		// A 5dp radius goes in all eight entries, which are the x and y radii of the four corners.
		int round = Utils.dp2px(5);
		ShapeDrawable progressShape = new ShapeDrawable(new RoundRectShape(
				new float[] {round, round, round, round, round, round, round, round},
				null, null));
		progressShape.getPaint().setColor(progressColor);
		// The clip reveals the rounded shape from the left in proportion to its level, which
		// ProgressBar sets from progress/max.
		ClipDrawable progressClip = new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		ShapeDrawable trackShape = new ShapeDrawable(new RoundRectShape(
				new float[] {round, round, round, round, round, round, round, round},
				null, null));
		trackShape.getPaint().setColor(trackColor);
		// One clip instance serves both the secondaryProgress and progress layers; only
		// setProgress is called in this class.
		Drawable[] progressDrawables = {trackShape, progressClip, progressClip};
		LayerDrawable progressBarDrawable = new LayerDrawable(progressDrawables);
		progressBarDrawable.setId(0, android.R.id.background);
		progressBarDrawable.setId(1, android.R.id.secondaryProgress);
		progressBarDrawable.setId(2, android.R.id.progress);
		progressBar.setProgressDrawable(progressBarDrawable);
	}
	
	@Override
	public void run() {
		switch (currentUpdateState) {
		case CHECKING:
			title.setText(checkingForUpdatesLabel);
			break;
		case DOWNLOADING:
			refreshDownload();
			break;
		case PROCESSING:
			refreshProcessing();
			break;
		case IDDLE:
			refreshIddleStatus();
			break;
		case ERROR:
			// With no internet the connect message is shown. With internet, the error is shown
			// only after silentErrorCount passes silentErrorLimit; before that the texts are
			// blanked.
			if (!isInternetDuringCheck) showNoInternetError();
			else if (silentErrorCount > silentErrorLimit) showUpdateError();
			else hideError();
			break;
		case DISPLAY_MESSAGE:
			setSubtitle(lastMessage);
			break;
		}
		// Runs after the texts are set so the visibility always matches the state that was just
		// drawn.
		updateVisibility();
	}

	private void hideError() {
		title.setText("");
		subtitle.setText("");
	}

	private void showUpdateError() {
		title.setText(updateError);
		setSubtitle(contactSupport);
	}

	private void showNoInternetError() {
		title.setText(noInternetError);
		setSubtitle(connectForUpdates);
	}

	/**
	 * Parses the text as HTML and restyles its links with linksFont before showing it, so the text
	 * may contain anchors.
	 */
	private void setSubtitle(String text) {
		Spanned spanned = Html.fromHtml(text);
		updateLinksFont(spanned);
		subtitle.setText(spanned);
	}

	/**
	 * The bar's max is twice the size: downloading fills the first half and processing the second.
	 * With size 100 and processed 30, progress is 130 of 200.
	 */
	private void refreshProcessing() {
		if (extra == null) {
			// With no payload the view falls back to idle; setIddle posts run() again rather than
			// drawing here.
			setIddle();
			return;
		}
		int total_size = extra.optInt("size");
		progressBar.setMax(total_size * 2);
		int processed = extra.optInt("processed");
		progressBar.setProgress(processed + total_size);
		title.setText(processingInProgressLabel);
	}

	private void setIddle() {
		currentUpdateState = UpdateState.IDDLE;
		refresh();
	}

	/**
	 * Download progress stays in the first half of the bar; with size 100 and downloaded 50,
	 * progress is 50 of 200. extra is set by onDownload before the state becomes DOWNLOADING.
	 */
	private void refreshDownload() {
		int total_size = extra.optInt("size");
		progressBar.setMax(total_size * 2);
		int downloaded = extra.optInt("downloaded");
		progressBar.setProgress(downloaded);
		title.setText(downloadInProgressLabel);
	}

	/**
	 * Picks a unit from the time since Utils.getLastUpdateTime(): minutes under an hour, hours
	 * under a day, days otherwise. Integer division truncates, so 90 minutes (5,400,000 ms) shows
	 * as 1 hour.
	 */
	private void refreshIddleStatus() {
		long lastUpdateTime = Utils.getLastUpdateTime();
		long delta = System.currentTimeMillis() - lastUpdateTime;
		String label = idleStatusLabel;
		String delay;
		if (delta < 1000 * 60 * 60) {
			delay = getTimeLabel(minuteLabel, delta / (1000 * 60));
		} else if (delta < 1000 * 60 * 60 * 24) {
			delay = getTimeLabel(hourLabel, delta / (1000 * 60 * 60));
		} else {
			delay = getTimeLabel(dayLabel, delta / (1000 * 60 * 60 * 24));
		}
		title.setText(label);
		subtitle.setText(delay);
	}

	private String getTimeLabel(String measure, long value) {
		// The suffix is "s" for every value except 1, so 0 also gets the plural.
		return String.format(idleDetailsLabel, value, measure, value == 1 ? "" : "s");
	}

	private void updateVisibility() {
		// Defaults cover the progress states: INVISIBLE keeps the subtitle's space so the layout
		// does not jump, while DISPLAY_MESSAGE uses GONE to collapse the title and bar.
		int title_visibility = VISIBLE;
		int subtitle_visibility = INVISIBLE;
		int progress_visibility = VISIBLE;
		switch (currentUpdateState) {
		case CHECKING:
			progress_visibility = INVISIBLE;
			break;
		case DOWNLOADING:
			break;
		case PROCESSING:
			break;
		case IDDLE:
			subtitle_visibility = VISIBLE;
			progress_visibility = INVISIBLE;
			break;
		case ERROR:
			subtitle_visibility = VISIBLE;
			progress_visibility = INVISIBLE;
			break;
		case DISPLAY_MESSAGE:
			title_visibility = GONE;
			subtitle_visibility = VISIBLE;
			progress_visibility = GONE;
			break;
		}
		title.setVisibility(title_visibility);
		subtitle.setVisibility(subtitle_visibility);
		progressBar.setVisibility(progress_visibility);
	}

	private void refresh() {
		// State changes from the handlers reach the widgets only when run() executes on this
		// handler; repeated posts each redraw the latest state.
		TroposphereActivity.handler.post(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true; // Consume all touches
	}
	
	public void onChecked() {
		// Completion is ignored while a message or an error is showing. An error is left only
		// through onCheck, or by a message arriving.
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE || currentUpdateState == UpdateState.ERROR) return;
		silentErrorCount = 0;
		
		// Coming straight from CHECKING means nothing was downloaded, so the up-to-date labels are
		// used; otherwise the update-complete labels are used.
		if (currentUpdateState == UpdateState.CHECKING) {
			idleStatusLabel = Config.getString("basement_menu.lang.label.up_to_date");
			idleDetailsLabel = Config.getString("basement_menu.lang.label.last_checked");
		} else {
			idleStatusLabel = Config.getString("basement_menu.lang.label.update_complete");
			idleDetailsLabel = Config.getString("basement_menu.lang.label.ago");
		}
		currentUpdateState = UpdateState.IDDLE;
		silentErrorCount = 0;
		refresh();
	}
	
	public void onCheck() {
		// A new check discards the saved message using commit(), which writes synchronously, and
		// then moves to CHECKING from any state.
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE) {
			lastMessage = null;
			prefs().edit().remove(RICH_TEXT_KEY).commit();
		}
		currentUpdateState = UpdateState.CHECKING;
		refresh();
	}
	
	public void onDownload(NotificationCenter.AppMessage message) {
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE || currentUpdateState == UpdateState.ERROR) return;
		currentUpdateState = UpdateState.DOWNLOADING;
		extra = message.extra;
		refresh();
	}
	
	public void onProcess(NotificationCenter.AppMessage message) {
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE || currentUpdateState == UpdateState.ERROR) return;
		// The payload must carry an Integer "processed"; a negative value leaves the current state
		// and progress unchanged.
		if ((Integer) message.extra.get("processed") < 0) return;
		currentUpdateState = UpdateState.PROCESSING;
		extra = message.extra;
		refresh();
	}	
	
	/**
	 * An error only counts toward the silent limit when internet is available at that moment;
	 * offline errors always show the no-internet text.
	 */
	public void onError() {
		if (currentUpdateState == UpdateState.DISPLAY_MESSAGE) return;
		currentUpdateState = UpdateState.ERROR;
		isInternetDuringCheck = Utils.isInternetAvailable();
		if (isInternetDuringCheck) silentErrorCount++;
		refresh();
	}

	public void onLogin() {}

	public void setManager(NavigationManager manager) {
		this.manager = manager;
	}
	
	/**
	 * A private preferences file that holds only the saved rich-text message.
	 */
	private static SharedPreferences prefs() {
		return BaseApp.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * A null rich_text clears the whole preferences file and moves DISPLAY_MESSAGE back to IDDLE;
	 * any other state is left as it is.
	 */
	public void onDisplayMessage(NotificationCenter.AppMessage message) {
		lastMessage = (String) message.extra.get(RICH_TEXT_KEY);
		if (lastMessage == null) prefs().edit().clear().apply();
		else prefs().edit().putString(RICH_TEXT_KEY, lastMessage).apply();
		if (lastMessage != null) currentUpdateState = UpdateState.DISPLAY_MESSAGE;
		else if (currentUpdateState == UpdateState.DISPLAY_MESSAGE) currentUpdateState = UpdateState.IDDLE;
		refresh();
	}
	
	/**
	 * Replaces each URLSpan with a no-underline span in linksFont plus an AbsoluteSizeSpan of that
	 * font's height. It assumes Html.fromHtml returns a Spannable.
	 */
	private void updateLinksFont(Spanned spanned) {
		URLSpan[] urlSpans = spanned.getSpans(0, spanned.length(), URLSpan.class);
		if (urlSpans == null || urlSpans.length == 0) return;
		// Fetched once before any change, so spans added in the loop are never compared.
		Object[] allSpans = spanned.getSpans(0, spanned.length(), Object.class);
		for (URLSpan urlSpan: urlSpans) {
			boolean isNested = false;
			int start = spanned.getSpanStart(urlSpan);
			int end = spanned.getSpanEnd(urlSpan);
			// Only spans listed before this URLSpan are checked, because the loop stops when it
			// reaches the URLSpan itself. If any of them contains, or lies inside, the link's
			// range, the link is left unstyled.
			for (Object o: allSpans) {
				if (o == urlSpan) break;
				int otherStart = spanned.getSpanStart(o);
				int otherEnd = spanned.getSpanEnd(o);
				if ((otherStart <= start && otherEnd >= end)
						|| (otherStart >= start && otherEnd <=  end)) {
					isNested = true;
					break;
				}
			}
			if (isNested) continue;
			Spannable spannable = (Spannable)spanned;
			spannable.removeSpan(urlSpan);
			String url = urlSpan.getURL();
			Utils.URLSpanNoUnderline spanNoUnderline = new Utils.URLSpanNoUnderline(url, true, 0, linksFont, new Utils.UrlSpanValidator());
			spannable.setSpan(spanNoUnderline, start, end, 0);
			spannable.setSpan(new AbsoluteSizeSpan(linksFont.getHeight()), start, end, 0);
		}
	}
	
	/**
	 * Reposts itself every 60 seconds so the elapsed-time text advances; once cancel() is called,
	 * the next run stops the loop.
	 */
	private class RefreshTask implements Runnable {
		@Override
		public void run() {
			if (cancelled) return;
			refresh();
			postDelayed(this, 1000 * 60);
		}
	}
	
	public void cancel() {
		this.cancelled = true;
	}
}
