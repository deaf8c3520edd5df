package fr.syronex.pantheon.ariane.graph.exception;

import fr.syronex.pantheon.ariane.Ariane;

/**
 * Unchecked; reported under the MISSINGINPUT code regardless of the message.
 */
public final class ArianeMissingInputException extends ArianeException {
	public ArianeMissingInputException(final String mesg) { super(mesg); }
	
	public Ariane.ErrorCode getErrorCode() { return Ariane.ErrorCode.MISSINGINPUT; }
}
