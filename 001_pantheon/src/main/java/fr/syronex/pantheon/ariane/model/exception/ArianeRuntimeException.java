package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

public class ArianeRuntimeException extends ArianeException {
	public 
	ArianeRuntimeException(final String message) { super(message); }
	
	/**
	 * Final, so every subclass is reported under the RUNTIME code.
	 */
	@Override
	public final ArianeSettings.ErrorCode getErrorCode() { return ArianeSettings.ErrorCode.RUNTIME; }
}
