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
	 * @param expression
	 *            The action name
	 * @param expressionContext
	 *            The context of the action
	 * @param data
	 *            Additional data associated with this action
	 * @param request
	 *            The listener notified with the result
	 */
	public void handleAction(String expression, JSONObject expressionContext, Object data, NavigationManager.ActionRequestListener request);
	
}
