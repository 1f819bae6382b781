/*
 * Stands in for DatabaseReference of firebase-database, which is not served: a path ("a/b/c") in the in-memory
 * tree of FirebaseDatabase. setValue replaces the node there (maps are copied; null or empty removes it) and tells
 * the child listeners of each path whose children that changes; a single value listener gets the value at once.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
	private final FirebaseDatabase db;
	private final String path;

	DatabaseReference(FirebaseDatabase db, String path) {
		this.db = db;
		this.path = path;
	}

	public DatabaseReference child(String name) {
		return new DatabaseReference(db, path.isEmpty() ? name : path + "/" + name);
	}

	public void setValue(Object value) {
		Object old = db.root;
		db.root = with(old, keys(path), 0, copy(value));
		for (Map.Entry<String, List<ChildEventListener>> e : new ArrayList<>(db.childListeners.entrySet())) {
			Map<?, ?> before = children(at(old, e.getKey())), after = children(at(db.root, e.getKey()));
			if (before == after)
				continue;
			for (ChildEventListener l : new ArrayList<>(e.getValue())) {
				for (Map.Entry<?, ?> c : after.entrySet()) {
					Object was = before.get(c.getKey());
					if (was == null)
						l.onChildAdded(new DataSnapshot(c.getValue()), null);
					else if (!was.equals(c.getValue()))
						l.onChildChanged(new DataSnapshot(c.getValue()), null);
				}
				for (Map.Entry<?, ?> c : before.entrySet())
					if (!after.containsKey(c.getKey()))
						l.onChildRemoved(new DataSnapshot(c.getValue()));
			}
		}
	}

	/** As Firebase does, the listener is first told of each child already there. */
	public ChildEventListener addChildEventListener(ChildEventListener listener) {
		List<ChildEventListener> list = db.childListeners.get(path);
		if (list == null)
			db.childListeners.put(path, list = new ArrayList<>());
		list.add(listener);
		for (Object child : children(at(db.root, path)).values())
			listener.onChildAdded(new DataSnapshot(child), null);
		return listener;
	}

	public void removeEventListener(ChildEventListener listener) {
		List<ChildEventListener> list = db.childListeners.get(path);
		if (list != null)
			list.remove(listener);
	}

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		listener.onDataChange(new DataSnapshot(at(db.root, path)));
	}

	private static String[] keys(String path) {
		return path.isEmpty() ? new String[0] : path.split("/");
	}

	private static Object at(Object node, String path) {
		for (String key : keys(path))
			node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
		return node;
	}

	private static Map<?, ?> children(Object node) {
		return node instanceof Map ? (Map<?, ?>) node : Collections.emptyMap();
	}

	/** node with the value at keys[i..] replaced; the maps on the way are new, so old trees stay as they were. */
	private static Object with(Object node, String[] keys, int i, Object value) {
		if (i == keys.length)
			return value;
		@SuppressWarnings("unchecked")
		Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
		Object child = with(map.get(keys[i]), keys, i + 1, value);
		if (child == null)
			map.remove(keys[i]);
		else
			map.put(keys[i], child);
		return map.isEmpty() ? null : map;
	}

	private static Object copy(Object value) {
		if (!(value instanceof Map))
			return value;
		Map<String, Object> map = new HashMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
			Object v = copy(e.getValue());
			if (v != null)
				map.put(String.valueOf(e.getKey()), v);
		}
		return map.isEmpty() ? null : map;
	}
}
