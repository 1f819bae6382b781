/*
 * Shows a HUD message for the "show" action, using the "text" option as title and "details" as
 * message; other actions do nothing.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class HUDController extends Controller<View> {
	
	public HUDController(NavigationManager parent) {
		super(parent);
	}

	@Override
	public void handleAction(String action, JSONObject options,	Object selection, NavigationManager.ActionRequestListener listener) {
		
		switch (action) {
		case "show":
			// Missing keys yield null instead of failing.
			String title = options.optString("text", null);
			String message = options.optString("details", null);
			manager.getLayoutManager().showHudMessage(title, message);
			break;
		}
	}
}
