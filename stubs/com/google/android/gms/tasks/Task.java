/*
 * Stands in for Task of Google Play services' tasks library (com.google.android.gms.tasks), the answer of an
 * asynchronous Firebase or Play call. The stand-ins of those services finish their work before they answer, so a
 * Task here is created complete, and a listener added to it is called at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public T getResult() {
		return result;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		listener.onSuccess(result);
		return this;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}
}
