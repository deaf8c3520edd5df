package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.OperatorProcessBuilder;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.GraphElementView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Abstract class of the items that control the flow of values in a graph
 * (scripts, formulas, constants, file names, conditions, ...).
 * Such an item has a prototype: a short name and the numbers of its input
 * data, parameter and output data slots, which the user may be asked for
 * when the item is created.
 * Every control item gives its result on one output result slot, made by
 * the constructors.
 */
public abstract class ControlItem extends GraphItemModel {

	/**
	 * Constructor for a new item.
	 * @param view The view of the item.
	 * @param treeItem The tree item the item is created from.
	 * @param graph The graph containing the item.
	 * @param name The name of the item.
	 */
	protected ControlItem(GraphElementView view, TreeItem treeItem, GraphPresenter graph, String name) {
		super(view, treeItem, graph, name, null);
		// The only slot made here is the output result slot that every control item gives its
		// result on.
		createSlots(0, 0, 0, 0, 1);
	}

	/**
	 * Constructor for an item read from a file.
	 * @param view The view of the item.
	 * @param graph The graph containing the item.
	 */
	protected ControlItem(GraphElementView view, GraphPresenter graph) {
		super(view, graph);
		// The result slot is not described in the XML, so it is made before the item is read.
		createSlots(0, 0, 0, 0, 1);
	}

	/**
	 * Sets the prototype of the item: its short name and its slots.
	 * @param name Short name.
	 * @param numberOfInputs Number of input data slots.
	 * @param numberOfParameters Number of parameter slots.
	 * @param numberOfOutputDatas Number of output data slots.
	 */
	protected abstract void setPrototype(String name, int numberOfInputs, int numberOfParameters,
			int numberOfOutputDatas);

	/**
	 * Asks the user for the prototype of the item, then sets it.
	 * A null name or a negative number is not asked: the name of the item, or
	 * the given number, is passed to {@link #setPrototype(String, int, int, int)} as is.
	 * @param name Proposed short name, or null.
	 * @param numberOfInputs Proposed number of input data slots, or a negative number.
	 * @param numberOfParameters Proposed number of parameter slots, or a negative number.
	 * @param numberOfOutputDatas Proposed number of output data slots, or a negative number.
	 * @throws InterruptedException The user cancelled the dialog.
	 */
	protected final void askAndSetPrototype(String name, int numberOfInputs, int numberOfParameters,
			int numberOfOutputDatas) throws InterruptedException {
		// The numbers go in an array so that askPrototype can replace them with the user's
		// choices; setPrototype reads them after the call.
		int[] numbers = {numberOfInputs, numberOfParameters, numberOfOutputDatas};
		String prototypeName = getView().askPrototype(name, numbers);
		// A null name means the user cancelled, and then the prototype is left unchanged.
		if (prototypeName == null)
			throw new InterruptedException();
		setPrototype(prototypeName, numbers[0], numbers[1], numbers[2]);
	}

	/**
	 * Runs a command line: what the process writes is printed to the console,
	 * and the graph holds the process while it runs.
	 * @param commandLine The program followed by its arguments.
	 * @return The exit value of the process.
	 * @throws IOException The process could not be started or read.
	 * @throws InterruptedException The wait for the process was interrupted.
	 */
	protected final int runProcess(List<String> commandLine) throws IOException, InterruptedException {
		final Process process = new OperatorProcessBuilder(commandLine).start();
		// The graph holds the process from its start until it has exited.
		getGraph().setCurrentProcess(process);
		// The output is read to its end before waitFor, so a process that fills its output pipe
		// does not block.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Ariane.getPresenter().printOutputMessage(line);
			}
		}
		final int exitValue = process.waitFor();
		// This is reached only on the normal path. If reading or waiting throws, the graph still
		// holds the process.
		getGraph().setCurrentProcess(null);
		return exitValue;
	}

	/**
	 * Formats an exception into the console view and enter in the error state of
	 * execution.
	 * 
	 * @param exception
	 *          is the exception to format.
	 * @param errorCode
	 *          is the error code to report.
	 * @return the runtime exception wrapping <tt>exception</tt>.
	 */
	protected final ArianeRuntimeException displayError(Exception exception, ArianeSettings.ErrorCode errorCode) {
		// Outside a running execution, no message is printed and the status goes back to
		// UNEXECUTED instead of ERROR.
		if (GraphPresenter.isExecutionRunning()) {
			Ariane.getPresenter().printErrorMessage(errorCode, getAbsoluteName(), getId(),
					exception.getLocalizedMessage());
			getGraph().stopExecution();
			changeStatus(Status.ERROR);
		} else {
			changeStatus(Status.UNEXECUTED);
		}
		// The exception is returned, not thrown, so the caller decides when to throw it.
		return new ArianeRuntimeException(exception);
	}
}
