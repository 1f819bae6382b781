/*
 * Stands in for protobuf-javame (net.jarlehansen.protobuf.javame), which has no artifact.
 * The default UnknownTagHandler: unknown fields are ignored.
 */
package net.jarlehansen.protobuf.javame.input.taghandler;

public class DefaultUnknownTagHandlerImpl implements UnknownTagHandler {
	public static UnknownTagHandler newInstance() {
		return new DefaultUnknownTagHandlerImpl();
	}

	@Override
	public void unknownTag(int fieldNumber, int wireType) {
	}
}
