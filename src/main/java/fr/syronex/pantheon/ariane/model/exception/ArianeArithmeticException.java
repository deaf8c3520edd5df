/*
 * Unchecked Ariane exception built from a message whose error code is always ARITHMETICS.
 */
package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

public final class ArianeArithmeticException extends ArianeException {	
	public 
	ArianeArithmeticException(final String mesg) { super(mesg); }
	
	/**
	 * A fixed code lets error printers classify the failure without inspecting the message.
	 */
	public ArianeSettings.ErrorCode getErrorCode() { return ArianeSettings.ErrorCode.ARITHMETICS; }
}
