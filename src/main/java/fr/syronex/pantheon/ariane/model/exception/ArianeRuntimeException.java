/*
 * Unchecked Ariane exception with error code RUNTIME, built either from a message or by wrapping
 * another exception.
 */
package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

public class ArianeRuntimeException extends ArianeException {
	public 
	ArianeRuntimeException(final String message) { super(message); }

	/** Wraps an exception; its localized message is the message. */
	public ArianeRuntimeException(final Exception cause) {
		super(cause.getLocalizedMessage());
		// The wrapped exception stays reachable as the cause, but its own error code is replaced
		// by RUNTIME.
		initCause(cause);
	}
	
	@Override
	public final ArianeSettings.ErrorCode getErrorCode() { return ArianeSettings.ErrorCode.RUNTIME; }
}
