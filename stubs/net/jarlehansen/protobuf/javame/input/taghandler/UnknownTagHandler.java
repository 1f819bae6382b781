/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * Told about each field a message does not know, after its content has been skipped.
 */
package net.jarlehansen.protobuf.javame.input.taghandler;

public interface UnknownTagHandler {
	void unknownTag(int fieldNumber, int wireType);
}
