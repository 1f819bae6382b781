/*
 * Stands in for ChildEventListener of firebase-database, which is not served: told when the children under a path
 * are added, changed or removed.
 */
package com.google.firebase.database;

public interface ChildEventListener {
	void onChildAdded(DataSnapshot snapshot, String previousChildName);

	void onChildChanged(DataSnapshot snapshot, String previousChildName);

	void onChildRemoved(DataSnapshot snapshot);

	void onChildMoved(DataSnapshot snapshot, String previousChildName);

	void onCancelled(DatabaseError error);
}
