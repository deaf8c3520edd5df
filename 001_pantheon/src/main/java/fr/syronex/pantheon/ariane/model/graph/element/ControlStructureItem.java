package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.GraphElementView;

/**
 * Abstract class of the control structures that hold a sub-graph
 * (macro-operators, loops).
 */
public abstract class ControlStructureItem extends ControlItem {

	/**
	 * Constructor for a new item.
	 * @param view The view of the item.
	 * @param treeItem The tree item the item is created from.
	 * @param graph The graph containing the item.
	 * @param name The name of the item.
	 */
	protected ControlStructureItem(GraphElementView view, TreeItem treeItem, GraphPresenter graph, String name) {
		super(view, treeItem, graph, name);
	}

	/**
	 * Constructor for an item read from a file.
	 * @param view The view of the item.
	 * @param graph The graph containing the item.
	 */
	protected ControlStructureItem(GraphElementView view, GraphPresenter graph) {
		super(view, graph);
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
		return new ArianeRuntimeException(exception);
	}
}
