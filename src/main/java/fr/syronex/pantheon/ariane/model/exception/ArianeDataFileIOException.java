/*
 * Checked IOException whose error code is chosen by the thrower at construction, not fixed by the
 * class as in the ArianeException family.
 */
package fr.syronex.pantheon.ariane.model.exception;

import fr.syronex.pantheon.ariane.ArianeSettings;

import java.io.IOException;

public class ArianeDataFileIOException extends IOException {
	private final ArianeSettings.ErrorCode _errorCode;

	public 
	ArianeDataFileIOException(final ArianeSettings.ErrorCode c,
						  	  final String msg) {
		super(msg);
		_errorCode = c;
	}
	
	/**
	 * Final, so subclasses cannot change the reported code.
	 */
	public final ArianeSettings.ErrorCode 
	getErrorCode() { return _errorCode; }
}
