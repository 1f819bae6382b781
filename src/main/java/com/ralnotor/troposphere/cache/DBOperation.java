/*
 * Bundles one queued database request: its operation kind, the holder carrying input and result,
 * and a semaphore released once the worker finishes it.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;

import java.util.concurrent.Semaphore;

public class DBOperation {
	public OperationType type;
	public DBParamHolder holder;
	
	public Semaphore semaphore;
	
	DBOperation(OperationType type, Semaphore semaphore, DBParamHolder holder) {
		this.type = type;
		this.holder = holder;
		this.semaphore = semaphore;
	}
	
}
