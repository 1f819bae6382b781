/*
 * Stands in for DataSnapshot of firebase-database, which is not served: the value of one node of the in-memory
 * tree (a Map for a node with children, null when the node is empty).
 */
package com.google.firebase.database;

public class DataSnapshot {
	private final Object value;

	DataSnapshot(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
