package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONObject;

/**
 * ActionHandler is responsible for handling action calls
 */
public interface ActionHandler {
	/**
	 * Handles an action call and reports the result to the given listener.
	 * 
	 * @param action
	 *            The action name
	 * @param params
	 *            The context of the action
	 * @param data
	 *            Additional data associated with this action
	 * @param listener
	 *            The listener notified with the result
	 */
	public void handleAction(String action, JSONObject params, Object data, NavigationManager.ActionRequestListener listener);
	
}
