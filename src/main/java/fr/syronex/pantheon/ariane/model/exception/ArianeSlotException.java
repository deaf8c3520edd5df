/*
 * Unchecked Ariane exception from a message; getErrorCode returns null, so callers must handle a
 * missing code.
 */
package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

public final class ArianeSlotException extends ArianeException {
	public ArianeSlotException(final String mesg) { super(mesg); }
	public ArianeSettings.ErrorCode getErrorCode() { return null; }
}
