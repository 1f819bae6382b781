/*
 * Builds and runs the activity's screen: a coordinator frame with a content container, dockable
 * top and bottom slots, a notes area, an overlay, a separate dialog for modals and an optional
 * side drawer. startMainTransition runs once per navigation jump. It reads the incoming state's
 * "transition" map, switches between modal and page mode, clears the per-page slots, and then
 * either shows the modal dialog or puts an indicator or a previous view into the content
 * container, with or without a LayoutAnimator animation. The page or modal view arrives later
 * through setMainView or setModal and startModalTransition. Modals close through removeModal,
 * which animates them out or calls clearModal to reset the modal state. Screen orientation is
 * shared statically, and the class also handles the "cancel_modal" and "toggle_dark_mode" actions.
 */
package com.ralnotor.troposphere.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.interfaces.OverdrawView;
import com.ralnotor.troposphere.models.DrawerMenu;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndicatorContainer;
import com.ralnotor.troposphere.views.ModalLayout;

import java.util.HashMap;

import org.jsonmap.JSONObject;

public class LayoutManager implements ActionHandler {
	/**
	 * Thrown by startMainTransition when the modal dialog cannot be shown, so callers must handle
	 * a modal jump that failed.
	 */
	static class IllegalModalStateException extends Exception {

		private static final long serialVersionUID = 8700160252963868914L;

	}

	public static final String TAG = "layout";
	/**
	 * Shared by every instance and set only by ExtendedCoordinatorLayout.onLayout; it stays at
	 * ORIENTATION_UNSPECIFIED until the first layout, so isLandscape and isPortrait both return
	 * false before then.
	 */
	private static int orientation = -1;
	public static final int ORIENTATION_UNSPECIFIED = -1;
	/**
	 * In setOverlay, TOP_RIGHT sets end/top gravity on wrap-content params, BELOW_NAVBAR fills the
	 * parent below a top margin, and TOP_LEFT keeps wrap-content params with no gravity.
	 */
	public enum OVERLAY_POSITION {
		TOP_LEFT,
		TOP_RIGHT, BELOW_NAVBAR
	}

	/**
	 * Paired with a popover flag, this picks one of four slots: top or bottom, in either the main
	 * frame or the modal layout.
	 */
	public enum DOCKABLE_POSITION {
		TOP,
		BOTTOM
	}

	/**
	 * Serves as the main frame. It works out the orientation from its own laid-out size and
	 * records the coordinates of the last touch event it dispatched.
	 */
	public static class ExtendedCoordinatorLayout extends CoordinatorLayout {
		private int lastXPos;
		private int lastYPos;

		public ExtendedCoordinatorLayout(Context context) {
			super(context);
		}

		public ExtendedCoordinatorLayout(Context context, AttributeSet attributeSet) {
			super(context, attributeSet);
		}

		public ExtendedCoordinatorLayout(Context context, AttributeSet attributeSet, int defStyle) {
			super(context, attributeSet, defStyle);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			// Only a strictly wider frame counts as landscape. For example, 1080x1920 gives
			// portrait, 1920x1080 gives landscape, and a square frame gives portrait.
			int width = r - l;
			int height = b - t;
			int orientationNew;
			if (width > height) {
				orientationNew = Configuration.ORIENTATION_LANDSCAPE;
			} else {
				orientationNew = Configuration.ORIENTATION_PORTRAIT;
			}
			// A notification is posted only when the orientation actually changes, so repeated
			// layouts at the same size stay silent.
			if (orientationNew != orientation) {
				// The first layout only records the orientation, later changes are announced
				var postNotification = orientation != ORIENTATION_UNSPECIFIED;
				orientation = orientationNew;
				if (postNotification)
					NotificationCenter.postNotification("app.orientation_changed", "orientation",
							(orientationNew == Configuration.ORIENTATION_PORTRAIT) ? "portrait"
									: "landscape");
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// The position is stored before dispatch for every event, moves included, even when a
			// child consumes it. It is relative to this layout and truncated to whole pixels.
			this.lastXPos = (int) ev.getX();
			this.lastYPos = (int) ev.getY();
			return super.dispatchTouchEvent(ev);
		}

		public int getLastXPos() {
			return this.lastXPos;
		}

		public int getLastYPos() {
			return this.lastYPos;
		}

	}

	private final TroposphereActivity context;
	private final LayoutInflater inflater;
	private final View activityContentView;
	/**
	 * A new indicator is created for each non-modal jump after the first. It fills the container
	 * until setMainView detaches it.
	 */
	protected IndicatorContainer indicator;
	final ExtendedCoordinatorLayout mainFrame;
	public final ViewGroup mainContainer;
	private final LayoutAnimator layoutAnimator;
	private final NavigationManager navigationManager;
	private final View focusFixer;
	/**
	 * Holds the current page view, and during transitions also the indicator, a back view or fade
	 * views.
	 */
	public final FrameLayout contentContainer;

	private final RelativeLayout modalPlaceholder;
	private final Dialog modalDialog;
	final ModalLayout modalContent;
	/**
	 * The view treated as the current page. It is null after an animated forward jump until
	 * setMainView supplies the new one, and applyBottomOverdraw adjusts it.
	 */
	protected View content;
	/**
	 * Set by setModal; startModalTransition does nothing while it is null.
	 */
	View modalView;
	/**
	 * The state map of the active modal jump. setModal is ignored while it is null, and clearModal
	 * and removeModal drop it.
	 */
	private HashMap<String, Object> modalState;
	private boolean modalMode;
	/**
	 * Package-visible so LayoutAnimator can reach it. setMainView and setModalBackgroundColor read
	 * it, and clearModal resets it.
	 */
	boolean animating;
	boolean hideContent;
	/**
	 * Stays true while a dismiss animation runs, so repeated removeModal calls return at once;
	 * clearModal resets it.
	 */
	boolean removingModal;

	private LinearLayout overlay;
	private View overlayView;
    private final LinearLayout dockableBottomModal;
	private final LinearLayout dockableTopModal;
	private final LinearLayout dockableTop;
	private final LinearLayout dockableBottom;
    /**
     * Search bar slot, filled by setSearchBar and emptied only when dockables are cleared outside
     * modal mode.
     */
    private final FrameLayout mDockableBottom0;
	private final FrameLayout notes;
	private final InputMethodManager inputMethodManager;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ActionBarDrawerToggle drawerToggle;
	private Integer modalBackgroundColor;
	private CancellableAsyncRequester cancellableAsyncRequester;
	/**
	 * blockTouch is raised for each animated page transition, and token identifies which
	 * transition may lower it again.
	 */
	private boolean blockTouch;
	private long token;
	/**
	 * The "transition" object of the latest state passed to startMainTransition. Backgrounds, the
	 * nav bar rule and the modal animation are read from it.
	 */
	private JSONObject transitionMap;
	/**
	 * Set to modalMode on every jump and reset by any setDockableView call.
	 */
	boolean clearAds;
	/**
	 * The first non-modal jump only paints the container background and returns, with no indicator
	 * and no animation.
	 */
	private boolean firstJump = true;
	private FrameLayout toolbar;
	private BottomNavigationView navView;
	/**
	 * Reset to zero by clear() on every jump, so each page must call setBottomOverdraw again.
	 */
	private int overdraw = 0;
	/**
	 * The old view placed beneath other children during a back jump. setMainView resets it to null
	 * when a view is given.
	 */
	private View mBackView;
	public boolean usesAppBackground = false;

	/**
	 * The activity view must be inflated before any child lookup. The manager registers as the
	 * "layoutmanager" action handler and binds to NotificationCenter before the rest is built.
	 */
	LayoutManager(NavigationManager navigationManager) {
		this.navigationManager = navigationManager;
		this.context = (TroposphereActivity) navigationManager.getContext();
		this.activityContentView = this.context.inflateView();
		navigationManager.addActionHandler("layoutmanager", this);
		NotificationCenter.bind(this);

		// The drawer is built only when the config has a "basement_menu" object and the layout
		// contains a drawer_layout.
		JSONObject drawerMenu = Config.getAsMap().optJSONObject("basement_menu");

		this.inflater = LayoutInflater.from(this.getContext());
		this.mainFrame = this.activityContentView.findViewById(R.id.main_frame);
		this.mainContainer = this.activityContentView.findViewById(R.id.main_container);
		this.mainContainer.setVisibility(View.VISIBLE);
		this.layoutAnimator = new LayoutAnimator(this, navigationManager);

		// Setup layouts
		// MAIN

		this.focusFixer = this.mainFrame.findViewById(R.id.modalFocusFixer);
		this.contentContainer = this.mainFrame.findViewById(R.id.content);


		// MODAL
		this.modalPlaceholder = (RelativeLayout) this.inflater.inflate(R.layout.modal, null);
		this.modalDialog = new Dialog(this.context, R.style.ModalView);
		this.modalContent = modalPlaceholder.findViewById(R.id.modal_content);


		// Set the layout
		this.modalDialog.setContentView(this.modalPlaceholder);
		this.modalDialog.setCancelable(false);
		// Turns off the dialog window's own enter and exit animation; modal motion comes from
		// LayoutAnimator.
		this.modalDialog.getWindow().getAttributes().windowAnimations = 0;
		// The dialog is not cancelable, so the back key is forwarded to the activity. This happens
		// only on key-up; key-down returns false.
		this.modalDialog.setOnKeyListener((dialog, keyCode, event) -> {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					LayoutManager.this.context.onBackPressed();
					return true;
				} else {
					return false;
				}
			});

		// This next property is required to prevent the dialog from being dismissed when the user touches outside the dialog box
		this.modalDialog.setCanceledOnTouchOutside(false);

		// Dockable footer view
		this.dockableBottomModal = this.modalPlaceholder.findViewById(R.id.modal_ad_bottom);
		this.dockableTopModal = this.modalPlaceholder.findViewById(R.id.modal_ad_top);
		this.dockableTop = this.mainFrame.findViewById(R.id.dockable_top);
		this.dockableBottom = this.mainFrame.findViewById(R.id.dockable_bottom);

		this.mDockableBottom0 = this.mainFrame.findViewById(R.id.dockable_bottom0);
		this.notes = this.mainFrame.findViewById(R.id.notes);

		this.inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Initialise the drawer
		this.drawerLayout = this.activityContentView.findViewById(R.id.drawer_layout);
		if (drawerMenu != null && this.drawerLayout != null) {
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			this.navigationView = this.drawerLayout.findViewById(R.id.navigation_view);
			DrawerMenu menu = new DrawerMenu(drawerMenu, navigationManager, this.drawerLayout, this.navigationView);
			this.navigationView.setNavigationItemSelectedListener(menu);
			this.drawerToggle = new ActionBarDrawerToggle(
				this.context, this.drawerLayout, R.string.abc_action_bar_home_description, R.string.abc_action_bar_up_description) {

					@Override
					public void onDrawerClosed(View view) {
						super.onDrawerClosed(view);
						NotificationCenter.postNotification("basement_menu.cancel");
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
						NotificationCenter.postNotification("basement_menu.view");
					}
				};

			this.drawerLayout.setDrawerListener(this.drawerToggle);

			this.drawerToggle.syncState();
			this.context.setDrawerToggle(this.drawerToggle);
		} else if (this.drawerLayout != null) {
			// Without a menu the drawer stays locked closed and the field is nulled, so
			// getDrawerLayout returns null.
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			this.drawerLayout = null;
		}
	}



	/**
	 * The state must hold a "transition" map with a "type". The value "modal" selects a modal and
	 * anything else selects a page. global_background is applied before any other step.
	 */
	synchronized void startMainTransition(JSONObject modalState) throws IllegalModalStateException {
		this.setContentView();

		this.transitionMap = (JSONObject) modalState.get("transition");
		this.setBackgroundImage(this.transitionMap.opt("global_background"));

		String transitionType = this.transitionMap.getString("type");

		// Modal to modal keeps the dialog open but empties it and cancels the old modal's
		// downloads. Modal to page removes the modal first.
		if (this.modalMode) {
			if ("modal".equals(transitionType)) {
				this.modalContent.removeAllViews();
				if (this.cancellableAsyncRequester != null) {
					this.cancellableAsyncRequester.cancelDownloadingResources();
				}
			} else {
				this.removeModal();
			}
		}

		// Set even if already in modal mode, when a modal replaces the previous one
		this.modalMode = "modal".equals(transitionType);
		// A back jump can restore the "back_view" stored in the state instead of waiting for a new
		// page.
		boolean isBackJump = this.transitionMap.optBoolean("is_back_jump");

		if (this.modalMode) {
			this.layoutAnimator.cancelModalTransition();

			NotificationCenter.postNotification("app.show_modal");

		} else {
			this.updateNavbarVisibility();
		}

		this.focusFixer.requestFocus();
		this.inputMethodManager.hideSoftInputFromWindow(this.mainFrame.getWindowToken(), 0);

		// clearAds follows the new mode. clear() runs after modalMode is updated, so a modal jump
		// keeps the page's own dockable slots.
		this.clearAds = this.modalMode;

		this.clear();

		if (this.modalMode) {
			this.modalBackgroundColor = null;
			this.modalView = null;
			this.modalState = modalState;
			this.modalPlaceholder.setVisibility(View.VISIBLE);
			// Showing the dialog can throw, for example when its window cannot be added.
			// modalState and modalView are already set by then.
			try {
				this.modalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				this.modalDialog.show();
			} catch (Throwable e) {
				throw new IllegalModalStateException();
			}
			this.modalContent.setOnTouchListener(null);
			setBackgroundForTransition(this.transitionMap, modalContent);
			this.layoutAnimator.startModalTransition();
		} else {
			JSONObject transition = this.transitionMap.optJSONObject(transitionType);

			// The first page jump returns here, before any indicator exists.
			if(firstJump) {
				firstJump = false;
				setBackgroundForTransition(this.transitionMap, contentContainer);
				return;
			}
			this.indicator = new IndicatorContainer(this.getContext());
			this.indicator.showIndicator();
			String animation = (String) (transition == null ? null : transition.get("animation"));
			// This condition is true when there is no transition entry, no animation, or the
			// animation "none". The content is then swapped at once with no touch block.
			if (transition == null || animation == null || (animation != null && animation.equals("none"))) {
				this.contentContainer.removeAllViews();
				View back_view = (View) modalState.get("back_view");
				if(isBackJump && back_view != null) {
					setBackViewForTransition(back_view);
					this.content = back_view;
				} else {
					setBackgroundForTransition(this.transitionMap, contentContainer);
					this.contentContainer.addView(this.indicator, new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT));
				}
			} else {
				// Anim start, block touch
				this.setBlockTouchForAnimation();
				// An animated transition blocks touch for about 250 ms.
				View back_view = (View) modalState.get("back_view");

				//画面背景設定。背景が透過している場合、下の画面が表示されるため。
				setBackgroundForTransition(this.transitionMap, contentContainer);
				setBackgroundForTransition(this.transitionMap, indicator);

				// On a back jump the stored back view goes to index 0, beneath the other children.
				// Without one, the indicator is put at index 0.
				if(isBackJump) {
					if(back_view != null ) {

						setBackViewForTransition(back_view);
						this.layoutAnimator.resetView(back_view);

					} else {
						this.contentContainer.addView(this.indicator, 0, new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.MATCH_PARENT,
										FrameLayout.LayoutParams.MATCH_PARENT));
					}
					// The outgoing content is animated against mBackView when set, otherwise
					// against the indicator. Afterwards content points back to the old view.
					this.layoutAnimator.animateTransition(transition,
					        this.content, this.mBackView !=null ? this.mBackView : this.indicator, true);

					//アニメーション後、古いcontentにする。
					this.content=back_view;

				} else {
					//フォワードジャンプ時は残しておくviewが決まっていない為、ここでviewを追加する。
					this.contentContainer.addView(this.indicator, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));

					// On a forward jump the indicator animates in over the old content. content
					// stays null until setMainView delivers the new page.
					this.layoutAnimator.animateTransition(transition, this.indicator, this.content, false);
					this.content = null;
				}

			}
		}
	}

	/**
	 * Reads the "nav_bar.visible" path with a default of true. GONE also removes the toolbar's
	 * layout space.
	 */
	private void updateNavbarVisibility() {
		View toolbarLayout = this.getToolbarLayout();
		if (toolbarLayout != null) {
			if (transitionMap.searchBoolean("nav_bar.visible", Boolean.TRUE)) {
				toolbarLayout.setVisibility(View.VISIBLE);
			} else {
				toolbarLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets overdraw, clears dockable slots and notes for the current mode, then requests a
	 * relayout of the main frame.
	 */
	private void clear() {
		this.overdraw = 0;
		this.clearDockableViews();
		this.clearNotes();
		this.mainFrame.requestLayout();
	}

	public void clearNotes() {
		if (this.notes != null) {
			this.notes.removeAllViews();
		}
	}

	/**
	 * Acts only when the main frame is hidden: it makes it visible and zeroes the padding of the
	 * frame and of its parent.
	 */
	private void show() {
		if (this.mainFrame.getVisibility() != View.VISIBLE) {
			View mainBackground = (View) this.mainFrame.getParent();
			this.mainFrame.setVisibility(View.VISIBLE);
			mainBackground.setPadding(0, 0, 0, 0);
			this.mainFrame.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * The transition background is applied before the null check, and content is assigned even for
	 * a null view.
	 */
	public synchronized void setMainView(View view) {
		//View内部のアニメーション(ページめくり）でわかり易いように画面後方の背景色を追加する。
		this.setBackgroundForTransition(transitionMap, view);
		this.show();
		this.mainFrame.setBackground(null);
		this.content = view;

		if (view == null) {
			return;
		}

		//新規モーダル表示やアニメーションのcontentContainerの参照時、確実にcontentContainerからviewが所得されるようにする。
		this.mBackView = null;

		// While a page animation runs, the view is only recorded as content here and is not
		// inserted. In modal mode it is always inserted.
		if (this.animating == false || this.modalMode == true) {
			if (this.indicator != null) {
				this.clearParentView(this.indicator);
			}
			// Prevent reuse of content container
			this.layoutAnimator.resetView(this.contentContainer);
			// Prevent reuse of view
			this.layoutAnimator.resetView(view);
			// If the view is already in the container, this returns before applyBottomOverdraw
			// runs.
			if (view.getParent() == this.contentContainer) {
				return;
			}
			this.clearParentView(view);
			this.contentContainer.removeAllViews();
			this.contentContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		this.applyBottomOverdraw();
	}

	/**
	 * Assumes that any parent is a ViewGroup. It does nothing for a null view or a detached view.
	 */
	public static void clearParentView(View view) {
		if (view == null) {
			return;
		}
		ViewGroup viewParent = (ViewGroup) view.getParent();
		if (viewParent == null) {
			return;
		}
		viewParent.removeView(view);
	}

	public void clearDockableViews() {
		this.clearDockableViews(this.modalMode);
	}

	/**
	 * Modal slots are always emptied. Main-frame slots and the search bar are emptied only when
	 * not in modal mode.
	 */
	private void clearDockableViews(boolean modal) {
		this.dockableBottomModal.removeAllViews();
		this.dockableBottomModal.setVisibility(View.GONE);

		this.dockableTopModal.removeAllViews();
		this.dockableTopModal.setVisibility(View.GONE);
		if (!modal) {
			this.dockableBottom.removeAllViews();
			this.dockableBottom.setVisibility(View.GONE);
			this.dockableTop.removeAllViews();
			this.dockableTop.setVisibility(View.GONE);
            mDockableBottom0.removeAllViews();
		}
	}

	// Start animation and add view. Delay adding view until now to allow
	// asynchronous loading.
	public synchronized void startModalTransition(boolean isSlideTransition) {
		// The modal view is added only now, after setModal(..., false) has recorded it.
		if (this.modalView == null) {
			return;
		}
		JSONObject transition = this.transitionMap.optJSONObject("modal");

		// For a slide transition, the animation is replaced with fade_in on a new JSONObject built
		// from the "modal" entry.
		if (isSlideTransition) {
			transition = new JSONObject(transition);
			transition.put("animation", "fade_in");
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		this.modalContent.addView(this.modalView, layoutParams);
		this.layoutAnimator.animateModalView(transition);
	}

	//Viewの置き換えができるようにする。
	public void replaceModal(View view) {
		// Swaps the modal's view without animation and without explicit layout params.
		modalContent.removeAllViews();
		clearParentView(view);
		modalContent.addView(view);
	}

	/*
	 * Show a modal Use boolean param to specify choice
	 */
	public void setModal(View view, CancellableAsyncRequester cancellableAsyncRequester) {
		// Shows the view right away with the modal animation and keeps the page visible.
		this.setModal(view, cancellableAsyncRequester, false, true);
	}

	public void setModal(View view, CancellableAsyncRequester cancellableAsyncRequester, boolean hideContent) {
		this.setModal(view, cancellableAsyncRequester, hideContent, true);
	}

	/**
	 * The colour is stored either way, but it is painted now only when no animation is running.
	 * Each modal jump resets it to null.
	 */
	public void setModalBackgroundColor(int color) {
		this.modalBackgroundColor = color;
		if (this.animating == false) {
			this.modalContent.setBackgroundColor(color);
		}
	}

	/**
	 * Ignored unless a modal jump has set modalState. With animate false the view is only
	 * recorded, for a later startModalTransition call.
	 */
	public synchronized void setModal(View view, CancellableAsyncRequester cancellableAsyncRequester, boolean hide, boolean animate) {
		if (this.modalState == null) {
			return;
		}

		this.hideContent = hide;
		this.cancellableAsyncRequester = cancellableAsyncRequester;

		this.modalMode = true;

		this.modalView = view;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.alignWithParent = true;
		this.modalView = view;

		if (animate) {
			this.clearParentView(view);
			this.modalContent.addView(view, layoutParams);
			this.layoutAnimator.animateModalView(this.transitionMap.optJSONObject("modal"));
		}
		if (hide == true) {
			hideContent();
		}
	}

	public void hideContent() {
		if (this.contentContainer.getVisibility() == View.VISIBLE) {
			this.contentContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * There are three cases. Outside modal mode only modalState is dropped. A visible modal is
	 * animated out when its "dismiss" entry has both "animation" and "direction", and is otherwise
	 * cleared at once. An invisible or missing modal view is cleared at once.
	 */
	public synchronized void removeModal() {
		if(removingModal){
			return;
		}

		// Content hidden by setModal(..., true) is shown again before the modal goes.
		if (contentContainer.getVisibility() == View.GONE) {
			restoreContent();
		}
		this.focusFixer.requestFocus();

		if (this.modalMode == false) {
			this.modalState = null;
		} else if(this.modalView != null && this.modalView.getVisibility()==View.VISIBLE){

			// Only a visible modal is animated out; the flag blocks repeated removal meanwhile
			removingModal = true;

			JSONObject transition = null;
			if(this.modalState != null) {
				var modalTransition = (JSONObject)this.modalState.get("transition");
				if(modalTransition != null)
				{
					transition = (JSONObject)modalTransition.get("dismiss");
				}
			}

			// Without a complete dismiss animation the modal is closed at once
			if(transition == null || transition.get("animation") == null ||
			        transition.get("direction") == null){
				this.clearModal();
				return;
			}

			// removingModal stays true until clearModal runs at the end of the dismiss.
			this.layoutAnimator.removeModal(transition);
		} else {
			this.clearModal();
			removingModal = false;
		}
		this.modalMode = false;
	}

	public void restoreContent() {
		this.contentContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * The content fades to 0.2 and then turns INVISIBLE, so it keeps its layout space. Alpha is
	 * reset to 1 for the next restore. The bottom nav's parent and the notes are hidden at once.
	 */
	public void hideContentWithAnimation() {
		this.contentContainer.animate().alpha(0.2f).withEndAction(() -> {
			this.contentContainer.setVisibility(View.INVISIBLE);
			this.contentContainer.setAlpha(1.0f);
		});
		View bottomView = getBottomNavView();
		if (bottomView!=null) {
			ViewGroup parent = (ViewGroup) bottomView.getParent();
			parent.setVisibility(View.GONE);
		}
		this.notes.setVisibility(View.GONE);
	}

	/**
	 * Counterpart of hideContentWithAnimation: it starts from alpha 0.2, fades to full, and shows
	 * the bottom nav parent and the notes again.
	 */
	public void restoreContentWithAnimation() {
		this.contentContainer.setVisibility(View.VISIBLE);
		this.contentContainer.setAlpha(0.2f);
		this.contentContainer.animate().alpha(1);
		View bottomView = getBottomNavView();
		if (bottomView!=null) {
			ViewGroup parent = (ViewGroup) bottomView.getParent();
			parent.setVisibility(View.VISIBLE);
		}
		this.notes.setVisibility(View.VISIBLE);
	}

	/*只删除modal*/
	public synchronized void clearModal() {
		// A failure in any step skips the rest of this block. The state resets below always run,
		// so the manager leaves modal mode regardless.
		try {
			this.modalPlaceholder.setVisibility(View.GONE);
			try {
				this.modalDialog.dismiss();
			} catch (Exception ignored) {
				// the dialog's window may be gone already, as while the activity finishes; the modal is still cleared
			}
			if (this.cancellableAsyncRequester != null) {
				this.cancellableAsyncRequester.cancelDownloadingResources();
				this.cancellableAsyncRequester = null;
			}
			modalPlaceholder.clearAnimation();
			this.modalContent.removeAllViews();
			this.animating = false;
			InputMethodManager inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(this.mainFrame.getWindowToken(), 0);
			NotificationCenter.postNotification("app.hide_modal");
        } catch(Exception ignored){}
		this.modalView = null;
		this.modalState = null;
		this.modalMode = false;
		this.removingModal = false;
	}

	/**
	 * Each call stamps a new token. After a 250 ms sleep, a thread lowers the block only if no
	 * later call has replaced its token. For example, with calls at t=0 and t=100, the first
	 * thread finds a changed token and the block lifts at t=350. The finally also runs on
	 * interrupt.
	 */
	private void setBlockTouchForAnimation() {
		this.blockTouch = true;
		this.token = System.currentTimeMillis();
		final long token = this.token;
		Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(250);
					} catch (InterruptedException e) {
						return;
					} finally {
						// Only the most recent animation releases the touch block
						if (token == LayoutManager.this.token) {
							LayoutManager.this.blockTouch = false;
						}
					}
				}
			};
		thread.start();
	}

	public synchronized void setOverlay(View view, OVERLAY_POSITION position, boolean animate) {
		this.setOverlay(view, position, animate, 0);
	}

	public synchronized void setOverlay(View view, OVERLAY_POSITION position, boolean animate, int topMargin) {
		this.setOverlay(view, position, animate, topMargin, this.mainFrame);
	}

	/**
	 * Only one overlay view is kept at a time; passing the same view again does nothing. navHeight
	 * is used only as the top margin for BELOW_NAVBAR.
	 */
	private synchronized void setOverlay(View view, OVERLAY_POSITION position, boolean animate, int navHeight, CoordinatorLayout layout) {
		LinearLayout layoutOverlay = this.getOverlayLayout();
		if (this.overlayView != null) {
			if (this.overlayView == view) {
				return;
			}
			layoutOverlay.removeView(this.overlayView);
		}
		layoutOverlay.setOnClickListener(null);
		layoutOverlay.setBackgroundColor(Color.TRANSPARENT);
		this.overlayView = view;

		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
				CoordinatorLayout.LayoutParams.WRAP_CONTENT,
				CoordinatorLayout.LayoutParams.WRAP_CONTENT);
		if (position == OVERLAY_POSITION.TOP_RIGHT) {
			params.gravity = Gravity.END | Gravity.TOP;
			params.topMargin = 0;
		} else if (position == OVERLAY_POSITION.BELOW_NAVBAR) {
			params = new CoordinatorLayout.LayoutParams(
					CoordinatorLayout.LayoutParams.MATCH_PARENT,
					CoordinatorLayout.LayoutParams.MATCH_PARENT);
			params.topMargin = navHeight;
		}
		layoutOverlay.setLayoutParams(params);
		layoutOverlay.addView(view);
		if (animate) {
			this.layoutAnimator.animateOverlay(view);
		}
		layoutOverlay.setVisibility(View.VISIBLE);
		// The overlay is attached only if it is not already inside the target layout. It is raised
		// to the front on every call.
		if (layoutOverlay.getParent() != layout) {
			this.clearParentView(layoutOverlay);
			// Pass the params to allow the alignment rules to be used.
			layout.addView(layoutOverlay, params);
		}
		layout.bringChildToFront(layoutOverlay);
	}

	/**
	 * Inflated lazily, using mainFrame for its layout params without attaching it. setOverlay
	 * attaches it.
	 */
	public LinearLayout getOverlayLayout() {
		if (this.overlay == null) {
			this.overlay = (LinearLayout) this.inflater.inflate(R.layout.overlay, this.mainFrame, false);
		}
		return overlay;
	}

	/**
	 * Detaches the overlay entirely; the next setOverlay adds it back.
	 */
	public void clearOverlay() {
		this.overlayView = null;
		LinearLayout layoutOverlay = this.getOverlayLayout();
		layoutOverlay.removeAllViews();
		layoutOverlay.setVisibility(View.GONE);
		this.mainFrame.removeView(layoutOverlay);
	}

	public void setDockableView(View view, DOCKABLE_POSITION position, boolean popover) {
		this.clearAds = false;

		// clearAds has already been reset even when this returns for a null view or position. Each
		// slot holds exactly one view.
		if (view == null || position == null)
			return;

		switch (position) {
		case BOTTOM:
			if (popover) {
				this.dockableBottomModal.removeAllViews();
				this.dockableBottomModal.addView(view);
				this.dockableBottomModal.setVisibility(View.VISIBLE);
			} else {
				this.dockableBottom.removeAllViews();
				this.dockableBottom.addView(view);
				this.dockableBottom.setVisibility(View.VISIBLE);
			}
			break;
		case TOP:
			if (popover) {
				this.dockableTopModal.removeAllViews();
				this.dockableTopModal.addView(view);
				this.dockableTopModal.setVisibility(View.VISIBLE);
			} else {
				this.dockableTop.removeAllViews();
				this.dockableTop.addView(view);
				this.dockableTop.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Adds without removing, so repeated calls stack views until clearDockableViews runs outside
	 * modal mode.
	 */
	public void setSearchBar(View view) {
		this.mDockableBottom0.addView(view);
	}


	public void setNotes(View view) {
		this.notes.removeAllViews();
		this.notes.addView(view);
	}

	/**
	 * Returns the slot's first child, or null for a null position or an empty slot.
	 */
	public View getDockableView(DOCKABLE_POSITION position, boolean popover) {
		if (position == null)
			return null;

		LinearLayout layout = null;

		switch (position) {
		case BOTTOM:
			if (popover)
				layout = this.dockableBottomModal;
			else
				layout = this.dockableBottom;
			break;
		case TOP:
			if (popover)
				layout = this.dockableTopModal;
			else
				layout = this.dockableTop;
			break;
		}
		if ((layout == null) || (layout.getChildCount() == 0))
			return null;
		return layout.getChildAt(0);
	}

	/**
	 * The background is chosen in order: an image already stored as a Drawable, then a drawable
	 * resolved from the image's "url", then the "color" entry. A resolved drawable is written back
	 * into the map so later calls reuse it.
	 */
	private static void setBackgroundForTransition(JSONObject transition,View view) {
		if(view == null || transition == null)
			return;
		// A loaded image is cached back into the transition as a Drawable
		Object image = transition.get("image");
		if (image != null) {
			if (image instanceof Drawable) {
				Utils.setBackground(view, (Drawable) image);
				return;
			} else{
				Drawable alternativeDrawable = Utils.getAlternativeBitmap((JSONObject)image,
						"url", null);
				if(alternativeDrawable != null ) {
					Utils.setBackground(view, alternativeDrawable);
					transition.put("image", alternativeDrawable);
					return;
				}
			}
		}
		// Reached with no image, or when the image's url gives no drawable; "color" must then hold
		// an int.
		view.setBackgroundColor((int) transition.get("color"));
	}

	/**
	 * Returns 0 when there is no transition map or when an image is set, whatever "color" holds.
	 */
	public int getTransitionColor()
	{
		if(transitionMap!=null && transitionMap.get("image") == null)
		{
			return (int)transitionMap.get("color");
		}
		return 0;

	}

	/**
	 * Views may only be touched on the main thread, so calls from other threads are posted to the
	 * activity's handler.
	 */
	public void showHudMessage(String message) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			this.showHud(message, null);
		} else {
			TroposphereActivity.handler.post(() -> showHud(message, null));
		}
	}

	public void showHudMessage(String title, String name) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			this.showHud(title, name);
		} else {
			TroposphereActivity.handler.post(() ->showHud(title, name));
		}
	}

	/**
	 * A null or empty title shows nothing. The snackbar is anchored to the main frame with white
	 * text.
	 */
	private void showHud(String title, String name) {
		if (TextUtils.isEmpty(title))
			return;
		Snackbar snackbar = Snackbar.make(this.mainFrame, title, Snackbar.LENGTH_SHORT);
		View snackbarView = snackbar.getView();
		TextView textView = snackbarView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		snackbar.show();
	}

	/**
	 * Does nothing when no drawer menu is configured.
	 */
	public void syncDrawer() {
		if (this.drawerToggle != null) {
			this.drawerToggle.syncState();
			this.context.setDrawerToggle(this.drawerToggle);
		}
	}

	/**
	 * Expects a whole state map, since it looks up the "transition.type" path rather than "type".
	 */
	public static boolean isTransitionModal(JSONObject transition) {
		return "modal".equals(transition.search("transition.type"));
	}

	/**
	 * Errors from dismiss are ignored, so this can be called when the dialog is not showing.
	 */
	public void release() {
		try {
			this.modalDialog.dismiss();
        } catch(Exception ignored){}
	}

	public void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(this.mainFrame.getWindowToken(), 0);
	}

	/**
	 * The modal lives in its own dialog window, so that window's token is used. Focus then moves
	 * to the placeholder.
	 */
	public void hideModalKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(this.modalDialog.getWindow().getDecorView().getWindowToken(), 0);
		modalPlaceholder.requestFocus();
	}

	/**
	 * Looked up once and made visible on first lookup. updateNavbarVisibility may hide it again. A
	 * missing toolbar is looked up again on each call.
	 */
	public FrameLayout getToolbarLayout() {
		if (this.toolbar == null) {
			toolbar = this.activityContentView.findViewById(R.id.toolbar_parent);
			if (this.toolbar != null) {
				this.toolbar.setVisibility(View.VISIBLE);
			}
		}
		return toolbar;
	}

	public BottomNavigationView getBottomNavView() {
		if (this.navView == null) {
			this.navView = this.activityContentView.findViewById(R.id.bottom_bar);
			if (this.navView != null) {
				this.navView.setVisibility(View.VISIBLE);
			}
		}
		return this.navView;
	}

	@Override
	public void handleAction(String actionName, JSONObject payload, Object initiator, NavigationManager.ActionRequestListener listener) {

		// cancel_modal is ignored while navigation is mid-jump.
		if ("cancel_modal".equals(actionName)) {
			if (this.navigationManager.isJumping() == true) {
				return;
			}
			this.removeModal();
		} else if ("toggle_dark_mode".equals(actionName)) {
			// An unset or "light" scheme becomes "dark", and any other value becomes "light". The
			// choice is persisted before the notification is posted. Other action names are
			// ignored.
			var scheme = Environment.env.searchString("persist.color_scheme");
			if (scheme == null || scheme.equals("light")) {
				Environment.env.persist("color_scheme", "dark");
			} else {
				Environment.env.persist("color_scheme", "light");
			}
			NotificationCenter.postNotification("app.color_scheme_updated");
		}
	}

	public void setSoftInputMode(int mode) {
		((TroposphereActivity) getContext()).getWindow().setSoftInputMode(mode);
	}

	/**
	 * Index 0 puts the old view beneath the indicator and any other children of the container.
	 */
	private void setBackViewForTransition(View backView) {
		this.clearParentView(backView);
		this.contentContainer.addView(backView, 0);
		mBackView = backView;
	}
	/**
	 * The fade view is added on top of the content, and the caller must remove it.
	 */
	public View prepareFadeView(){
		View fadeView = new View(context);
		setBackgroundForTransition(transitionMap,fadeView);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		contentContainer.addView(fadeView,params);

		return fadeView;
	}
	/**
	 * Covers the content with a transition-coloured view, fades it to 0.2 over 150 ms, then
	 * removes it.
	 */
	public void fadeInContent() {
		View fadeView= new View(context);
		setBackgroundForTransition(transitionMap,fadeView);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		contentContainer.addView(fadeView,params);

		fadeView.animate().alpha(0.2f).setDuration(150).withEndAction(()->{
			this.contentContainer.removeView(fadeView);
		});
	}

	public View findViewById(int id) {
		return this.activityContentView.findViewById(id);
	}

	public int getLastXPos() {
		return this.mainFrame.getLastXPos();
	}

	public int getLastYPos() {
		return this.mainFrame.getLastYPos();
	}

	/**
	 * Stores the value and applies it at once to the current content.
	 */
	public void setBottomOverdraw(int overdrawNum) {
		this.overdraw = overdrawNum;
		this.applyBottomOverdraw();
	}

	private void applyBottomOverdraw() {
		View content = this.content;
		if (content instanceof OverdrawView) {
			((OverdrawView)content).setBottomOverdraw(this.overdraw);
		} else if (this.overdraw > 0) {
			// Any positive overdraw gives a fixed 38 dp bottom margin, so 1 and 5 give the same
			// result. Zero leaves the margin unchanged. The layout params must be
			// MarginLayoutParams.
			if (content != null) {
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.bottomMargin = Utils.dp2px(38);
					this.content.setLayoutParams(layoutParams);
				}
			}
		}
	}

	/**
	 * True only when the persisted scheme is exactly "dark".
	 */
	public static Boolean isDarkModeActive() {
		return "dark".equals(Environment.env.search("persist.color_scheme"));
	}

	/**
	 * Attaches the inflated view only once; later calls see a parent and skip.
	 */
	public void setContentView() {
		if (activityContentView.getParent() == null) {
			this.context.setContentView(activityContentView);
		}
	}

	/**
	 * No resolvable url means a white background and usesAppBackground set to false.
	 */
	public void setBackgroundImage(Object background) {
		var url = Utils.getAlternativeResourceUrl(background);
		if (url == null) {
			activityContentView.setBackgroundColor(Color.WHITE);
			usesAppBackground = false;
			return;
		}
		// The flag is set before the async load finishes, and it stays true even if the load fails
		// and the background falls back to white.
		usesAppBackground = true;

		(new CacheRequest(
			Utils.getAlternativeResourceUrl(url),
			new WebCache.AsyncRequestAdapter() {
				@Override
				public void requestFinished(CacheResponse response) {
					var drawable = Utils.getDrawable(response);
					activityContentView.setBackground(drawable);
				}

				@Override
				public void requestFailed(CacheResponse response) {
					activityContentView.setBackgroundColor(Color.WHITE);
				}
			}
		)).execute();
	}

	public static boolean isLandscape() {
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isPortrait() {
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public Context getContext() {
		return this.context;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	public ActionBarDrawerToggle getDrawerToggle() {
		return this.drawerToggle;
	}

	public ViewGroup getMainFrame() {
		return mainFrame;
	}

	public Dialog getModalDialog() {
		return this.modalDialog;
	}

	public NavigationView getNavigationView() {
		return this.navigationView;
	}

	public View getNotes() {
		return this.notes;
	}

	boolean isAnimating() {
		return this.animating;
	}



	public boolean isModalMode() {
		return modalMode;
	}

	public boolean isRemovingModal() {
		return removingModal;
	}

}
