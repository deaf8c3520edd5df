package fr.syronex.pantheon.ariane.graph.exception;

import fr.syronex.pantheon.ariane.Ariane;

/**
 * Unchecked; reported under the MISSINGPARAMETER code regardless of the message.
 */
public final class ArianeMissingParameterException extends ArianeException {
	public ArianeMissingParameterException(final String message) { super(message); }
	public Ariane.ErrorCode getErrorCode() { return Ariane.ErrorCode.MISSINGPARAMETER; }
}
