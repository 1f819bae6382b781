/*
 * Stands in for DatabaseError of firebase-database, which is not served: the in-memory database never cancels a
 * listener, so nothing creates one.
 */
package com.google.firebase.database;

public class DatabaseError {
}
