package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;

import java.nio.charset.StandardCharsets;

import org.jsonmap.JSONObject;

/**
 * Data about this device and its user for the server. send() queues values (null clears a key); action handler
 * "devicedata" answers "get" with the queue and records it as sent.
 */
public class DeviceDataManager implements ActionHandler {
	public static final DeviceDataManager instance = new DeviceDataManager();
	private final JSONObject sent = new JSONObject(), toSend = new JSONObject();

	public static DeviceDataManager getInstance() {
		return instance;
	}

	public synchronized void send(JSONObject data) {
		toSend.putAll(data);
	}

	/** Sends the MD5 of the user's e-mail address, or null when nobody is logged in. */
	public void sendEmailHash(String email) {
		send(new JSONObject("email_hash", email == null ? null : Utils.md5(email.getBytes(StandardCharsets.UTF_8))));
	}

	@Override
	public synchronized void handleAction(String action, JSONObject params, Object data, NavigationManager.ActionRequestListener listener) {
		if (!"get".equals(action)) {
			Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
			return;
		}
		CacheResponse response = new CacheResponse(action, toSend.getBytes(), 200, "application/json");
		sent.putAll(toSend);
		toSend.clear();
		Utils.notifyAsyncListener(listener, response);
	}

	public JSONObject getSent() {
		return sent;
	}

	public JSONObject getToSend() {
		return toSend;
	}
}
