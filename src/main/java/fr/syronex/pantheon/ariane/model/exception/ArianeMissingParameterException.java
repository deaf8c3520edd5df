/*
 * Unchecked, final Ariane exception built from a message; getErrorCode always reports
 * MISSINGPARAMETER to whoever prints the error.
 */
package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

public final class ArianeMissingParameterException extends ArianeException {
	public ArianeMissingParameterException(final String message) { super(message); }
	public ArianeSettings.ErrorCode getErrorCode() { return ArianeSettings.ErrorCode.MISSINGPARAMETER; }
}
