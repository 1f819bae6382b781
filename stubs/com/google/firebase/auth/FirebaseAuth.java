/*
 * Stands in for FirebaseAuth of firebase-auth, which is not served (sign-in is a hosted service): the signed-in
 * user, none until a caller sets one with updateCurrentUser, and the listeners told when it changes.
 */
package com.google.firebase.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
	public interface AuthStateListener {
		void onAuthStateChanged(FirebaseAuth auth);
	}

	private static final FirebaseAuth instance = new FirebaseAuth();
	private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
	private FirebaseUser currentUser;

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	/** As Firebase does, the listener is also called right away with the current state. */
	public void addAuthStateListener(AuthStateListener listener) {
		listeners.add(listener);
		listener.onAuthStateChanged(this);
	}

	/** Signs user in (null signs out) and tells the listeners. */
	public void updateCurrentUser(FirebaseUser user) {
		currentUser = user;
		// Listeners run synchronously on the caller's thread here, while Firebase calls them on
		// the main thread.
		for (AuthStateListener l : listeners)
			l.onAuthStateChanged(this);
	}
}
