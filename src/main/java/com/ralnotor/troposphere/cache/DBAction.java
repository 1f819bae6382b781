package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;

/** DBAction lets us execute any code we want in the DBThread. */
public abstract class DBAction {
	/**
	 * Runs on the database thread with the holder that carried this action; results go back
	 * through that holder.
	 */
	public abstract void run (DBParamHolder holder);
};
