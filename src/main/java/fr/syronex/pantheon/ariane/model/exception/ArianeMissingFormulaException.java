package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

/**
 * The Class ArianeMissingFormulaException.
 */
public class ArianeMissingFormulaException extends ArianeException {
	/**
	 * Instantiates a new missing formula exception.
	 *
	 * @param message the message
	 */
	public 
	ArianeMissingFormulaException(final String message) { super(message); }

	/**
	 * Always MISSINGFORMULA, whatever the message; subclasses cannot change it because the method
	 * is final.
	 */
	@Override
	public final ArianeSettings.ErrorCode getErrorCode() { return ArianeSettings.ErrorCode.MISSINGFORMULA; }
}
