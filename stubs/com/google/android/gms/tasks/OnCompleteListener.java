/* Stands in for OnCompleteListener of Google Play services' tasks library: told when a Task completes. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
