package fr.syronex.pantheon.ariane.graph.exception;

import fr.syronex.pantheon.ariane.Ariane;

/**
 * Unchecked like the other Ariane exceptions, so callers need no throws clause.
 */
public final class ArianeSlotException extends ArianeException {
	public ArianeSlotException(final String mesg) { super(mesg); }
	public Ariane.ErrorCode getErrorCode() { return null; }
}
