/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * Thrown when a message is built without all its required fields.
 */
package net.jarlehansen.protobuf.javame;

public class UninitializedMessageException extends RuntimeException {
	public UninitializedMessageException(String message) {
		super(message);
	}
}
