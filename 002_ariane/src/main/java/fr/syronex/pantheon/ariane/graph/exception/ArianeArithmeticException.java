package fr.syronex.pantheon.ariane.graph.exception;

import fr.syronex.pantheon.ariane.Ariane;

/**
 * Unchecked like every ArianeException, so arithmetic failures during execution need no throws
 * clause.
 */
public final class ArianeArithmeticException extends ArianeException {	
	public 
	ArianeArithmeticException(final String mesg) { super(mesg); }
	
	public Ariane.ErrorCode getErrorCode() { return Ariane.ErrorCode.MISSINGINPUT; }
}
