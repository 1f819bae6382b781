/*
 * Stands in for FirebaseDatabase of firebase-database, which is not served (the Realtime Database is a hosted
 * service): one database kept in memory, a tree of values (nested maps) by path, and the child listeners by path.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
	private static final FirebaseDatabase instance = new FirebaseDatabase();
	/** The root node: null when empty, else a Map of child name to node or leaf value. */
	Object root;
	final Map<String, List<ChildEventListener>> childListeners = new HashMap<>();

	public static FirebaseDatabase getInstance() {
		return instance;
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(this, "");
	}
}
