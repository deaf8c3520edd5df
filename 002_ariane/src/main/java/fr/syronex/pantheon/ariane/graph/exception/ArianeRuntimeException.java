package fr.syronex.pantheon.ariane.graph.exception;

import fr.syronex.pantheon.ariane.Ariane;

public class ArianeRuntimeException extends ArianeException {
	public 
	ArianeRuntimeException(final String message) { super(message); }
	
	/**
	 * Final, so every subclass is reported under the RUNTIME code.
	 */
	@Override
	public final Ariane.ErrorCode getErrorCode() { return Ariane.ErrorCode.RUNTIME; }
}
