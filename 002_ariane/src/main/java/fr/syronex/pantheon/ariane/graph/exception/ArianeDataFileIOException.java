package fr.syronex.pantheon.ariane.graph.exception;

import fr.syronex.pantheon.ariane.Ariane;

import java.io.IOException;

/**
 * Checked counterpart of ArianeException for data file I/O; the error code is chosen by the
 * thrower instead of being fixed by the class.
 */
public class ArianeDataFileIOException extends IOException {
	private final Ariane.ErrorCode _errorCode;

	public 
	ArianeDataFileIOException(final Ariane.ErrorCode c,
						  	  final String msg) {
		super(msg);
		_errorCode = c;
	}
	
	public final Ariane.ErrorCode 
	getErrorCode() { return _errorCode; }
}
