/*
 * Unchecked, final Ariane exception built from a message, whose error code is always MISSINGINPUT
 * for error reporting.
 */
package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

public final class ArianeMissingInputException extends ArianeException {
	public ArianeMissingInputException(final String mesg) { super(mesg); }
	
	public ArianeSettings.ErrorCode getErrorCode() { return ArianeSettings.ErrorCode.MISSINGINPUT; }
}
