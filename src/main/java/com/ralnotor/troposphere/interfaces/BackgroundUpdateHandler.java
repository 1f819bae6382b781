package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.utils.bson.BSONParser;

import org.jsonmap.JSONObject;

/**
 * Handles background updates: {@code start} is called first, then
 * {@code handleRecord} for each {@link BSONParser.BSON BSON} record,
 * then {@code end}.
 */
public interface BackgroundUpdateHandler {
	/**
	 * Starts processing of a background update.
	 *
	 * @param background
	 * 	The background update information.
	 */
	void start(JSONObject background);
	
	/**
	 * Handles a background update record.
	 *
	 * @param record
	 * 	A record from the background update.
	 */
	void handleRecord(BSONParser.BSON record);
	
	/**
	 * Finishes processing of a background update.
	 *
	 * @param valid
	 *        boolean indicating if the update was valid
	 */
	boolean end(boolean valid);
}
