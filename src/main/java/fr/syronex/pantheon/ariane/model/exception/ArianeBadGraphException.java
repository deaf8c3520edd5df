package fr.syronex.pantheon.ariane.model.exception;

/**
 * Checked; a graph that cannot be turned into a script. The message tells the user why.
 */
public class ArianeBadGraphException extends Exception {
	/**
	 * The message is shown to the user as it is by CodeGenerator.generate.
	 */
	public ArianeBadGraphException(final String message) { super(message); }
}
