package com.ralnotor.troposphere.interfaces;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Handles options menu events
 */
public interface MenuHandler {
	/**
	 * Creates the options menu.
	 *
	 * @param menu The options menu in which to place items.
	 */
	void createOptionsMenu(Menu menu);
	/**
	 * Called whenever an item in the options menu is selected.
	 *
	 * @param item The menu item that was selected.
	 */
	void menuItemSelected(MenuItem item);
	/**
	 * Called when the options menu is opened.
	 *
	 * @param menu The options menu.
	 */
	void menuOpened(Menu menu);
}
