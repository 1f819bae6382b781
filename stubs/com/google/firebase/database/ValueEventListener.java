/*
 * Stands in for ValueEventListener of firebase-database, which is not served: told the value at a path.
 */
package com.google.firebase.database;

public interface ValueEventListener {
	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
