package fr.syronex.pantheon.ariane.model.graph.element.etc;

import java.io.IOException;
import java.util.List;

/**
 * Builds the process of an operator: the standard error of the process is
 * joined to its standard output, so that both can be read from
 * {@link Process#getInputStream()}.
 */
public final class OperatorProcessBuilder {

	private final ProcessBuilder _processBuilder;

	/**
	 * @param commandLine The program followed by its arguments.
	 */
	public OperatorProcessBuilder(List<String> commandLine) {
		_processBuilder = new ProcessBuilder(commandLine);
		// Reading only the input stream then drains both outputs, so the child cannot block on an
		// unread error pipe.
		_processBuilder.redirectErrorStream(true);
	}

	/**
	 * @param command A program run without argument.
	 */
	public OperatorProcessBuilder(String command) {
		// The string is taken as a single program name and is never split on spaces.
		_processBuilder = new ProcessBuilder(command);
		_processBuilder.redirectErrorStream(true);
	}

	/**
	 * Starts the process.
	 * @return The running process.
	 * @throws IOException The program could not be started.
	 */
	public Process start() throws IOException {
		return _processBuilder.start();
	}
}
