package fr.syronex.pantheon.ariane.graph.exception;

import fr.syronex.pantheon.ariane.Ariane;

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
	public final Ariane.ErrorCode getErrorCode() { return Ariane.ErrorCode.MISSINGFORMULA; }
}
