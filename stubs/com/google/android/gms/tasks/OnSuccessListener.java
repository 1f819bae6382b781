/* Stands in for OnSuccessListener of Google Play services' tasks library: told the result of a successful Task. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
	void onSuccess(T result);
}
