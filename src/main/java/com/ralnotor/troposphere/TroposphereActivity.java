package com.ralnotor.troposphere;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;

import com.ralnotor.troposphere.cache.CacheIO;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.HardwareKeyListener;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.interfaces.PermissionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.utils.ViewServer;
import com.ralnotor.troposphere.views.VideoFixerLayout;

import java.util.ArrayList;

import kotlinx.coroutines.CancellableContinuation;

import org.jsonmap.JSONObject;

public class TroposphereActivity extends BaseActivity {
	private static final String TAG = "tropoActivity";

	private boolean postStartMessage = false;
	private boolean pushForegroundState = false;

	private NavigationManager navigationManager;
	public static Handler handler;

	private BroadcastReceiver connectivityListener;

	private BackHandler backHandler;
	private Menu menu;
	private MenuHandler menuHandler;
	private Uri launchUri;
	private boolean initialized = false;
	public ActionBarDrawerToggle drawerToggle;
	private Dialog videoDialog;
	private VideoClient videoClient;
	private WebChromeClient.CustomViewCallback callback;
	private final SparseArray<ArrayList<HardwareKeyListener>> hardwareKeyListeners = new SparseArray<>();
	public CancellableContinuation<Intent> intentContinuation = null;
	public ActivityResultLauncher<Intent> intentForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			(ActivityResult result) -> {
				// The continuation resumes only on RESULT_OK with non-null data. Every other
				// outcome cancels it.
				if (result.getResultCode() == Activity.RESULT_OK
						&& result.getData() != null) {
					intentContinuation.resumeWith(result.getData());
				} else {
					intentContinuation.cancel(new Exception("auth intent not ok"));
				}
			});
	private BackHandler modalBackHandler;

	private boolean skipLaunchFromBackgroundEvent;

	private SparseArray<ActivityResultHandler> activityResultHandlers;
	private SparseArray<PermissionHandler> permissionHandlers;

	private boolean foreground;
	private Intent startupIntent;

	public TroposphereActivity() {
		// The static handler is replaced by each new instance and always targets the main looper.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Environment.getInstance();
		NotificationCenter.clear();
		NotificationCenter.bind(Environment.env);
		// The copy keeps the original launch data, because startApp later clears the data on
		// getIntent(); firstJump reads the link from this copy.
		startupIntent = new Intent(getIntent());
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs once. Repeated startApp calls keep the existing handler maps and their registrations.
	 */
	protected void init() {
		if (initialized) {
			return;
		}

		activityResultHandlers = new SparseArray<>();
		permissionHandlers = new SparseArray<>();
		initialized = true;
	}

	@Override
	public void startApp() {
		init();

		// When the cached data is not valid, only database extraction runs. The rest of startup is
		// skipped on this call.
		if (!CacheIO.isDataValid()) {
			setContentView(R.layout.activity_extract_database);
			CacheIO.extractDatabases(this);
		} else {
			if (this.getSupportActionBar() != null) {
				getSupportActionBar().setTitle("");
				supportInvalidateOptionsMenu();
			}

			Config.newInstance(this);

			// Set so that the onStart that follows this launch does not also count as a return
			// from background.
			skipLaunchFromBackgroundEvent = true;

			// The launch URI is saved and then removed from the intent, so later reads of
			// getIntent() do not see the same deep link a second time.
			launchUri = getIntent().getData();
			getIntent().setData(null);

			// Cache clearing after a version change must finish before Config.init, so both run in
			// order on one background thread.
			Thread initThread = new Thread() {
				@Override
				public void run() {
					if (Utils.isVersionChanged()) {
						Utils.clearCache();

						Localstorage.remove("http://localstorage/user/history/recently_viewed.json");
					}

					Config.init();

				}
			};
			initThread.start();

			if (Utils.isLoggingEnabled()) {
				ViewServer.get(this).addWindow(this);
			}
		}
	}

	public void firstJump() {
		boolean jumpBlocked = Environment.env.optBoolean("block_external_jumps");

		if (Config.isError())
			return;

		navigationManager = new NavigationManager(this);
		if (!navigationManager.isInitialized())
			return;

		// When external jumps are blocked, the incoming link is ignored and startUrl is null, so
		// the first jump URL is used. The call is posted, so it runs after the current message
		// finishes.
		if (jumpBlocked) {
			handler.post(() -> jumpToFirstJumpUrl(getIntent(), null));
		} else {
			processLink(startupIntent, startupIntent.getData(), "firstJump");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		connectivityListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Environment.env.refreshInternetState();
			}
		};

		IntentFilter intf = new IntentFilter();
		intf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intf.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		this.registerReceiver(connectivityListener, intf);

		// Consumed once: it is set at startup and after a deep link that has already posted its
		// own launch_from_background. Without it, onResume would post the event a second time.
		if (skipLaunchFromBackgroundEvent) {
			skipLaunchFromBackgroundEvent = false;
			return;
		}

		if (Config.isInitialized()) {
			postStartMessage = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);

		// Taken before super.onNewIntent. foreground is only cleared in onStop, so this is true
		// when the intent arrives while the activity is still visible.
		pushForegroundState = foreground;
		super.onNewIntent(intent);

		if (Environment.env.optBoolean("block_external_jumps")) {
			return;
		}

		processLink(intent, null, "newIntent");
	}

	@Override
	void onStartUrlReady(Intent intent, String startUrl, Object source) {
		if (source == "newIntent") {
			jumpToNewLocation(intent, startUrl);
		}

		if (source == "firstJump") {
			jumpToFirstJumpUrl(intent, startUrl);
		}
		pushForegroundState = foreground;
	}

	private void jumpToNewLocation(Intent intent, String startUrl) {
		if (navigationManager != null && navigationManager.isInitialized()) {
			boolean fromPush = isJumpFromPush(intent);

			if (fromPush) {
				broadcastPushParams(intent, pushForegroundState);
			}

			if (intent.getData() != null) {
				NotificationCenter.postNotification("app.launch_from_background",
						"deep_link_url", intent.getData().toString(),
						"deep_link", getDeepLink(intent.getData(), startUrl),
						"from_push", fromPush);

				skipLaunchFromBackgroundEvent = true;
			}

			// With no start URL, first_jump_url is reopened only when the intent asks for
			// foreground or carries data and the activity is not already in front. Otherwise the
			// current page stays.
			if (TextUtils.isEmpty(startUrl)) {
				if ((intent.hasExtra("foreground") || intent.getData() != null) && !foreground) {
					String initialUrl = Config.getURL("first_jump_url");
					navigationManager.handleUrl(initialUrl);
				}
			} else {
				navigationManager.handleUrl(startUrl);
			}
		}
	}

	private void jumpToFirstJumpUrl(Intent intent, String startUrl) {
		this.navigationManager.initLayoutManager();

		View drawerLayout = findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			drawerLayout.setBackgroundColor(Color.WHITE);
		}

		ViewGroup welcomeLayout = findViewById(R.id.expansion_layout);
		LayoutManager.clearParentView(welcomeLayout);

		boolean fromPush = isJumpFromPush(intent);
		if (fromPush) {
			broadcastPushParams(intent, pushForegroundState);
		}

		if (launchUri != null) {
			NotificationCenter.postNotification("app.launch",
					"deep_link_url", launchUri.toString(),
					"deep_link", getDeepLink(launchUri, startUrl),
					"from_push", fromPush);
		} else {
			NotificationCenter.postNotification("app.launch",
					"from_push", fromPush);
		}

		launchUri = null;

		// A null start URL falls back to the alternative resource for first_jump_url. An empty
		// string is passed through unchanged.
		if (startUrl == null) {
			startUrl = Utils.getAlternativeResourceUrl(Config.opt("first_jump_url"));
		}

		this.navigationManager.handleUrl(startUrl);

		// A throwaway WebView is built only to read the default user agent string for the cache
		// layer.
		WebSettings webSettings = new WebView(this).getSettings();
		WebCache.setUserAgent(webSettings.getUserAgentString());

		// The window background is dropped after a 100 ms delay, so it stays visible while the
		// first page is laid out.
		handler.postDelayed(() -> getWindow().setBackgroundDrawable(null), 100);
	}

	/**
	 * Besides checking the extras, this cancels the notification named by message_id, or all of
	 * this app's notifications when there is none. Every caller, including onResume, triggers
	 * that.
	 */
	private boolean isJumpFromPush(Intent intent) {
		String pushMessage = intent.getStringExtra("notification_message");
		String pushJumpUrl = intent.getStringExtra("notification_message_jump_url");
		String pushJumpUrlNew = intent.getStringExtra("jump_url");

		NotificationManager n = (NotificationManager) getApplicationContext().
				getSystemService(Context.NOTIFICATION_SERVICE);

		String messageId = intent.getStringExtra("message_id");
		if (messageId != null) {
			n.cancel(Integer.parseInt(messageId));
		} else {
			n.cancelAll();
		}

		return !TextUtils.isEmpty(pushMessage) ||
				!TextUtils.isEmpty(pushJumpUrl) ||
				!TextUtils.isEmpty(pushJumpUrlNew);
	}

	private void broadcastPushParams(Intent intent, boolean foreground_state) {

		if (intent == null) return;
		String pushMessage = intent.getStringExtra("notification_message");
		String pushJumpUrl = intent.getStringExtra("notification_message_jump_url");
		String pushJumpUrlNew = intent.getStringExtra("jump_url");

		if (pushJumpUrlNew != null) {
			String real = Utils.realUrl(pushJumpUrlNew, Config.getInitialUrl());
			Environment.env.put("deep_link_jump_url", real);
		}

		// The raw extras are posted first (null when there are none), then the open event, named
		// for whether the app was in front.
		NotificationCenter.postNotification("app.received_push_notification", getExtrasAsJson(intent));
		String notification = foreground_state ? "push_notification.open.foreground" :
				"push_notification.open.background";

		NotificationCenter.postNotification(notification,
				"notification_message", pushMessage,
				"notification_message_jump_url", pushJumpUrl);
	}

	private JSONObject getExtrasAsJson(Intent intent) {
		if (intent.getExtras() == null) {
			return null;
		}

		Bundle bundle = intent.getExtras();
		JSONObject extras = new JSONObject();
		for (String key : bundle.keySet()) {
			extras.put(key, bundle.get(key));
		}

		return extras;
	}

	@Override
	protected void onStop() {
		// The video is closed before stopping so its dialog does not outlive the visible activity.
		if (videoClient != null) {
			hideVideo();
		}

		super.onStop();
		foreground = false;
		pushForegroundState = false;

		NotificationCenter.postNotification("app.exit_to_background");

		// Pairs with the registration in onStart. A new receiver is created on every start.
		this.unregisterReceiver(connectivityListener);
		connectivityListener = null;

	}

	@Override
	public void finish() {
		// The exit event is posted before observers are cleared; in the reverse order, no one
		// would receive it.
		NotificationCenter.postNotification("app.exit");
		NotificationCenter.clear();
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("###### config:" + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		onBackPressed("Hardware");
	}

	/**
	 * Order matters: an open video is closed first, and back is ignored during a jump. In modal
	 * mode the modal always consumes back, even when it is not dismissible. Only outside these
	 * cases is navigation_bar.back posted.
	 */
	private void onBackPressed(String source) {

		if (videoClient != null) {
			hideVideo();
			return;
		}
		if (this.navigationManager != null && this.navigationManager.isJumping()) {
			return;
		}

		if (navigationManager != null) {
			LayoutManager layoutManager = navigationManager.getLayoutManager();

			if (layoutManager != null && layoutManager.isModalMode()) {
				if (modalBackHandler != null) {
					modalBackHandler.backPressed();
					return;
				}
				if (navigationManager.isModalDismissible()) {
					navigationManager.getLayoutManager().removeModal();
				}
				return;
			}
		}
		NotificationCenter.postNotification("navigation_bar.back", "source", source);
		if (backHandler != null) {
			this.backHandler.backPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is swallowed (true) until navigation exists. The drawer toggle gets first
		// claim on the item.
		if (navigationManager == null)
			return true;
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			NotificationCenter.postNotification("navigation_bar.menu");
			return true;
		}

		switch (item.getItemId()) {
			case android.R.id.home:
				if (this.navigationManager.isJumping()) {
					return true;
				}

				onBackPressed("Navigation Bar");
				return true;
		}
		if (this.menuHandler != null) {
			menuHandler.menuItemSelected(item);
		}
		return true;
	}


	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (this.menuHandler != null) {
			this.menuHandler.menuOpened(menu);
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public synchronized boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		if (this.menuHandler != null) {
			menuHandler.createOptionsMenu(menu);
		}

		return true;
	}

	/**
	 * Covers a handler set after the menu was created. onCreateOptionsMenu covers the opposite
	 * order. Both are synchronized, so neither case is missed.
	 */
	public synchronized void setMenuHandler(MenuHandler menuHandler) {
		this.menuHandler = menuHandler;

		if (this.menu != null && menuHandler != null) {
			menuHandler.createOptionsMenu(menu);
		}
	}

	public synchronized void showVideo(View video, VideoClient videoClient,
									   WebChromeClient.CustomViewCallback callback) {
		View v = Utils.isAmazonDevice() ? new VideoFixerLayout(this, video) : video;

		videoDialog = new Dialog(this, R.style.ModalView);
		videoDialog.setContentView(v);
		this.callback = callback;
		this.videoClient = videoClient;
		videoDialog.show();
	}

	/**
	 * Safe to call repeatedly, because each part runs only while its field is set. The web
	 * client's callback is told that the custom view is hidden.
	 */
	public synchronized void hideVideo() {
		if (videoClient != null) {
			videoClient.clear();
			this.callback.onCustomViewHidden();
			videoClient = null;
		}

		if (videoDialog != null) {
			videoDialog.dismiss();
			videoDialog = null;
		}
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// Any requested orientation is replaced by UNSPECIFIED, so callers cannot lock the screen.
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public synchronized void registerHardwareKeyListener(int hardwareKey, HardwareKeyListener listener) {
		ArrayList<HardwareKeyListener> listeners = hardwareKeyListeners.get(hardwareKey);
		if (listeners == null) {
			listeners = new ArrayList<>();
			hardwareKeyListeners.put(hardwareKey, listeners);
		}

		listeners.add(listener);
	}

	public boolean isPrestitialAllowed() {
		return getPreferences(MODE_PRIVATE)
				.getBoolean("prestitials_enabled", true);
	}

	public void setPrestitialAllowed(boolean bool) {
		getPreferences(MODE_PRIVATE)
				.edit()
				.putBoolean("prestitials_enabled", bool)
				.apply();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up and routed through the "Hardware" source.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}

		ArrayList<HardwareKeyListener> listeners = hardwareKeyListeners.get(keyCode);
		// Once any listener is registered for a key, that key is consumed and never reaches the
		// default handling.
		if (listeners != null) {
			for (HardwareKeyListener listener : listeners) {
				listener.onHardwareKey(keyCode);
			}

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private static JSONObject getDeepLink(Uri uri, String startUrl) {
		return Utils.json("query_params",
				Utils.json(
						"jump_url", startUrl,
						"campaign_code", uri.getQueryParameter("campaign_code"),
						"campaign_medium", uri.getQueryParameter("campaign_medium"),
						"campaign_source", uri.getQueryParameter("campaign_source"),
						"campaign_content", uri.getQueryParameter("campaign_content")));
	}

	@Override
	String getJumpUrl(Intent intent, Uri startUri) {
		// The key is reset first and always rewritten below, so it never carries over from an
		// earlier intent. Order of lookup: the jump_url extra, then the deeplinkurl extra, then
		// the jump_url query parameter of startUri or the intent data.
		Environment.env.put("deep_link_jump_url", null);
		String jumpUrl = null;

		if (intent.hasExtra("jump_url")) {
			jumpUrl = Utils.realUrl(intent.getExtras().getString("jump_url"), Config.getInitialUrl());
			Environment.env.put("deep_link_jump_url", jumpUrl);
		} else if (intent.hasExtra("deeplinkurl")) {
			jumpUrl = Utils.realUrl(intent.getStringExtra("deeplinkurl"), Config.getInitialUrl());
			Environment.env.put("deep_link_jump_url", jumpUrl);
		}

		if (jumpUrl == null) {
			if (startUri == null) {
				startUri = intent.getData();
			}
			if (startUri != null) {
				jumpUrl = Utils.realUrl(startUri.getQueryParameter("jump_url"),
						Config.getInitialUrl());
			}

		}

		Environment.env.put("deep_link_jump_url", jumpUrl);
		return jumpUrl;
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;

		if (postStartMessage) {
			postStartMessage = false;
			NotificationCenter.postNotification("app.launch_from_background",
					"from_push", isJumpFromPush(getIntent()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultHandler handler = activityResultHandlers.get(requestCode);
		if (handler != null) {
			handler.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHandler handler = permissionHandlers.get(requestCode);
		if (handler != null) {
			handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void addActivityResultHandler(int key, ActivityResultHandler handler) {
		activityResultHandlers.put(key, handler);
	}

	public void clearResultHandler(int requestCode) {
		activityResultHandlers.remove(requestCode);
	}

	public void addPermissionHandler(int key, PermissionHandler handler) {
		permissionHandlers.put(key, handler);
	}

	/**
	 * Removes the entry only if it still holds this handler, so a newer handler registered under
	 * the same key survives.
	 */
	public void removePermissionHandler(int key, PermissionHandler handler) {
		if (permissionHandlers.get(key) == handler) {
			permissionHandlers.remove(key);
		}
	}

	public View inflateView() {
		return getLayoutInflater().inflate(layoutResId, null);
	}

	public boolean isForeground() {
		return foreground;
	}

	public void setBackHandler(BackHandler backHandler) {
		this.backHandler = backHandler;
	}

	public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
		this.drawerToggle = drawerToggle;
	}

	public void setModalBackHandler(BackHandler backHandler) {
		this.modalBackHandler = backHandler;
	}
}
