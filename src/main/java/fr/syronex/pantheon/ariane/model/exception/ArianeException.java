/*
 * Abstract unchecked base for Ariane errors, where each concrete subclass decides the error code
 * used for reporting.
 */
package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

public abstract class ArianeException extends java.lang.RuntimeException {
	public ArianeException(final String mesg) { super(mesg); }
	
	public abstract ArianeSettings.ErrorCode getErrorCode();
}
