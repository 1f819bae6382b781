/*
 * Builds and updates a navigation drawer menu from a JSON array: entries without a jump URL start
 * a submenu, and the rest become checkable items with optional normal and selected icons and a
 * badge. Icons are fetched through WebCache; iconCount counts down the unique icon requests, and
 * createIcons rebuilds the whole Menu once every request has finished or failed. Colors come from
 * Config and are applied again on color-scheme notifications. The class also handles the
 * basementmenu actions (reload, show or hide footer, set badge), checks the item whose name
 * matches a changed history channel, and routes selections to NavigationManager using each item's
 * array index as its menu id.
 */
package com.ralnotor.troposphere.models;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.BackgroundUpdateView;
import com.ralnotor.troposphere.views.BadgeText;

import java.util.HashMap;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class DrawerMenu implements WebCache.AsyncRequestListener, NavigationView.OnNavigationItemSelectedListener,
        ActionHandler {
    /**
     * Used as the request tag, so cancelAll(TAG) cancels only this menu's pending icon loads.
     */
    public static final String TAG = "DrawerMenu";

    private final NavigationManager navigationManager;
    /**
     * Loaded icons keyed by the same URL strings that createIcons looks up.
     */
    private HashMap<String, Drawable> icons;
    private JSONArray items;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private BackgroundUpdateView backgroundUpdateView;
    /**
     * Number of icon requests still outstanding; each finished or failed callback lowers it by
     * one.
     */
    private int iconCount;
    private boolean isFooterVisible = false;
    private BadgeDrawerArrowDrawable badgeDrawable;
    /**
     * Vertical container pinned to the bottom of the drawer that holds the footer and
     * background-update views.
     */
    private LinearLayout bottomParent;

    public DrawerMenu(JSONObject jsonData, NavigationManager navigationManager,
                      DrawerLayout drawerLayout, NavigationView navigationView) {
        items = jsonData.getJSONArray("items");
        icons = new HashMap<>();
        this.navigationManager = navigationManager;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
        TroposphereActivity activity = navigationManager.activity;
        badgeDrawable = new BadgeDrawerArrowDrawable(activity);
        bottomParent = new LinearLayout(navigationView.getContext());
        bottomParent.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // NavigationView lays out children as a FrameLayout, so Gravity.BOTTOM keeps this
        // container at the drawer's foot.
        navigationView.addView(bottomParent, params);
        addBottomViews(navigationView);
        NotificationCenter.bind(this);
        navigationManager.addActionHandler("basementmenu", this);
        // Runs last because it needs items, icons and navigationView assigned above.
        buildDrawer();
    }

    /**
     * Also called for each color-scheme update, so colors are reapplied and the menu is rebuilt
     * through getImages.
     */
    @NotificationMethod("app.color_scheme_updated")
    public void buildDrawer() {
        ColorStateList itemTextColor = getItemTextColor();
        navigationView.setItemTextColor(itemTextColor);
        navigationView.setItemIconTintList(itemTextColor);
        navigationView.setItemBackground(getItemBackground());
        navigationView.setBackgroundColor(Config.optColor("basement_menu.background_color", "#FFFFFF"));
        getImages();
    }

    private void addBottomViews(final NavigationView navigationView) {
        // Cleared first so repeated calls from the footer actions replace the views instead of
        // stacking them.
        bottomParent.removeAllViews();
        JSONObject footer = (JSONObject) Config.opt("basement_menu.footer");
        // isFooterVisible starts false, so only a later show_footer action adds a footer.
        if (isFooterVisible && footer != null) {
            String type = footer.getString("type");
            if (type != null && type.equals("beta")) {
                JSONObject langData = Config.getJSONObject("basement_menu.lang");
                bottomParent.addView(new BetaInfoView(navigationView.getContext(), footer,
                                                      navigationManager, langData));
            }
        }

        JSONObject backgroundUpdate = (JSONObject) Config.opt("basement_menu.background_update");
        if (backgroundUpdate != null) {
            // A fresh view is created on each call, and the field then points at that one for
            // createIcons to refresh.
            backgroundUpdateView = new BackgroundUpdateView(navigationView.getContext());
            backgroundUpdateView.setManager(navigationManager);
            bottomParent.addView(backgroundUpdateView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(50)));
        }

        // Runs once after measuring: it sets the menu list's bottom margin to the container's
        // height so the last items are not hidden under the footer; returning false cancels that
        // draw pass so layout runs again with the new margin.
        navigationView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                View listView = navigationView.findViewById(R.id.design_navigation_view);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listView.getLayoutParams();
                int height = bottomParent.getMeasuredHeight();
                params.bottomMargin = height;
                listView.setLayoutParams(params);
                navigationView.getViewTreeObserver().removeOnPreDrawListener(this);

                return false;
            }
        });
    }

    /**
     * StateListDrawable uses the first state that matches, so the wildcard default must be added
     * last or it would hide the checked and pressed colors.
     */
    private Drawable getItemBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        int defaultBackgroundColor = Config.optColor("basement_menu.background_color", "#FFFFFF");
        int selectedColor = Config.optColor("basement_menu.item.background_color_selected", "#696969");
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(selectedColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
        stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(defaultBackgroundColor));
        return stateListDrawable;
    }

    /**
     * Same first-match order as the background: checked and pressed items use the selected color,
     * and all others the default.
     */
    private ColorStateList getItemTextColor() {
        int defaultColor = Config.optColor("basement_menu.item.font.color", "#696969");
        int selectedColor = Config.optColor("basement_menu.item.font.color_selected", "#ffffff");
        int[][] state =
            new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed},
                StateSet.WILD_CARD};
        int[] colors =
            new int[]{
                selectedColor, selectedColor, defaultColor};
        return new ColorStateList(state, colors);
    }

    private void setSelectedItemId(int id) {
        navigationView.setCheckedItem(id);
    }

    public void refresh() {
        getImages();
    }

    private void getImages() {
        // A TreeSet drops duplicate URLs, so two items sharing one icon cause one request and
        // iconCount counts that URL once.
        TreeSet<String> urls = new TreeSet<>();
        int itemsCount = items.size();
        for (int i = 0; i < itemsCount; ++i) {
            JSONObject item = items.getJSONObject(i);
            String imageUrl = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
            if (imageUrl != null) {
                urls.add(imageUrl);
            }
            imageUrl = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
            if (imageUrl != null) {
                urls.add(imageUrl);
            }
        }

        // With no icons there is nothing to wait for, so the menu is built at once.
        if (urls.isEmpty()) {
            createIcons();
            return;
        }

        iconCount = urls.size();
        // A new map drops icons from earlier builds.
        icons = new HashMap<>(iconCount);
        WebCache cache = WebCache.getInstance();
        // Cancels this menu's earlier pending requests before the counter is reset for the new
        // set.
        cache.cancelAll(TAG);

        for (String url : urls) {
            cache.get(new CacheRequest(url, this)).setTag(TAG);
        }
    }

    @Override
    public void requestFinished(CacheResponse response) {
        // Finished and failed requests both count down, so one failing icon does not block the
        // build; its item just gets no icon from the map.
        if (--iconCount <= 0) {
            createIcons();
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        if (--iconCount <= 0) {
            createIcons();
        }
    }

    @Override
    public void processResponse(CacheResponse response) {
        icons.put(response.getURL(), Utils.getDrawable(response));
    }

    /**
     * Rebuilds the whole Menu from items; each item's menu id is its index in items, which
     * onNavigationItemSelected and updateBadge rely on.
     */
    private void createIcons() {
        if (backgroundUpdateView != null) {
            backgroundUpdateView.refreshView();
        }
        int itemsCount = items.size();
        Menu menu = navigationView.getMenu();
        menu.clear();
        LayoutInflater inflater = LayoutInflater.from(navigationView.getContext());
        SubMenu group = null;
        JSONObject badgeConfig = (JSONObject) Config.opt("basement_menu.badge");
        for (int i = 0; i < itemsCount; i++) {
            JSONObject menuItem = items.getJSONObject(i);
            String url = Utils.getAlternativeResourceUrl(menuItem.opt("jump_url"));
            if (url == null) {
                // Once a group starts, every later item goes into the latest group: for [A(url),
                // G(no url), B(url)], A is top level with id 0, G is a submenu and B sits in G
                // with id 2.
                group = menu.addSubMenu(menuItem.getString("label"));
            } else {
                Drawable icon;
                String iconUrl = Utils.getAlternativeResourceUrl(menuItem.opt("icon_image"), null);
                if (iconUrl != null) {
                    icon = icons.get(iconUrl);
                } else {
                    icon = null;
                }

                iconUrl = Utils.getAlternativeResourceUrl(menuItem.opt("icon_image_selected"), null);
                if (iconUrl != null) {
                    Drawable selectedIcon = icons.get(iconUrl);
                    // The selected icon is swapped in only if it loaded; the default state then
                    // uses the normal icon, which may be null.
                    if (selectedIcon != null) {
                        StateListDrawable stateListDrawable = new StateListDrawable();
                        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, selectedIcon);
                        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedIcon);
                        stateListDrawable.addState(StateSet.WILD_CARD, icon);
                        icon = stateListDrawable;
                    }
                }

                MenuItem item;
                if (group == null) {
                    // All items share group 1 so setGroupCheckable below can make them exclusive.
                    item = menu.add(1, i, 0, menuItem.getString("label")).setIcon(icon);
                } else {
                    item = group.add(1, i, 0,
                                     menuItem.getString("label")).setIcon(icon);
                }
                // Each item gets its own badge action view, and updateBadge later finds it again
                // through findItem(i).
                View view = inflater.inflate(R.layout.drawer_item_badge, null);
                ((BadgeText) view.findViewById(R.id.badgeText)).setBadgeConfig(badgeConfig);
                item.setActionView(view);
                // Must run after setActionView, because updateBadge reads the badge view from the
                // item's action view.
                updateBadge(i, menuItem);
                item.setCheckable(true);
            }
        }
        // With exclusive set to true, checking one item in group 1 unchecks the others.
        menu.setGroupCheckable(1, true, true);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        drawerLayout.closeDrawers();
        menuItem.setChecked(true);
        // The menu id is the index into items that was assigned in createIcons.
        JSONObject item = items.getJSONObject(menuItem.getItemId());
        navigationManager.handleUrl(Utils.getAlternativeResourceUrl(item.get("jump_url")));
        NotificationCenter.postNotification("basement_menu.select_item",
                                            new Object[]{"item_label", item.getString("label")});
        return true;
    }

    @NotificationMethod(messages = "history.channel_changed")
    public void onHistoryChannelChange(NotificationCenter.AppMessage message) {
        // Checks the first item whose name equals the channel; with no match, the current
        // selection stays.
        String channel = (String) message.extra.get("channel");
        int count = (items == null) ? 0 : items.length();

        for (int i = 0; i < count; ++i) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("name").equals(channel)) {
                setSelectedItemId(i);
                break;
            }
        }
    }

    @Override
    public void handleAction(String action, final JSONObject data, Object tag,
                             final NavigationManager.ActionRequestListener listener) {
        // Each known action notifies the listener with OK and returns; an unknown action falls
        // through to NOT_FOUND.
        switch (action) {
            case "reload":
                reload(listener);
                return;
            case "show_footer":
                isFooterVisible = true;
                addBottomViews(navigationView);
                CacheResponse.OK.notifyListener(listener);
                return;
            case "hide_footer":
                isFooterVisible = false;
                addBottomViews(navigationView);
                CacheResponse.OK.notifyListener(listener);
                return;
            case "set_badge":
                // The badge update is posted to the drawer view's queue, and the listener is told
                // OK only after it has run.
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        setBadge(data.getString("name"), data.optString("text", null));
                        CacheResponse.OK.notifyListener(listener);
                    }
                });
                return;
        }
        CacheResponse.NOT_FOUND.notifyListener(listener);
    }

    private void reload(final NavigationManager.ActionRequestListener listener) {
        WebCache.getInstance().cancelAll(TAG);

        // Reads the menu items again from Config, replacing the array given to the constructor.
        items = Config.getAsMap().searchJSONArray("basement_menu.items");
        icons.clear();
        // The rebuild is posted, so the listener below gets OK before the icons load and the menu
        // is rebuilt.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                getImages();
            }
        });
        CacheResponse.OK.notifyListener(listener);
    }

    private void setBadge(String itemName, String text) {
        int count = (items == null) ? 0 : items.length();
        for (int index = 0; index < count; ++index) {
            JSONObject item = items.getJSONObject(index);
            if (!item.optString("name").equals(itemName)) {
                continue;
            }
            // Stored in the item's JSON even before the menu exists, so the next createIcons
            // applies it through updateBadge.
            item.put("badge", text);
            // An empty menu means it has not been built yet, so there is no action view to update.
            if (navigationView.getMenu().size() == 0) {
                return;
            }
            updateBadge(index, item);
            break;
        }
    }

    private void updateBadge(int index, JSONObject item) {
        BadgeText badge = navigationView.getMenu().findItem(index)
                .getActionView().findViewById(R.id.badgeText);
        String badgeText = item.optString("badge", null);
        badge.setBadge(badgeText);
        ActionBarDrawerToggle toggle = navigationManager.activity.drawerToggle;
        if (toggle != null) {
            toggle.setDrawerArrowDrawable(badgeDrawable);
            // If this item's badge is empty or null, the drawer arrow shows the first non-empty
            // badge among all items: with item 2 cleared and item 4 at "3", the arrow shows "3".
            for (int i = 0; TextUtils.isEmpty(badgeText) && i < items.length(); i++)
                badgeText = items.getJSONObject(i).optString("badge", null);
            badgeDrawable.setText(badgeText);
        }
    }

}
