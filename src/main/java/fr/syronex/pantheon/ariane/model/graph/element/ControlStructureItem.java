package fr.syronex.pantheon.ariane.model.graph.element;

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
		// This class adds no state of its own, so the arguments go unchanged to ControlItem.
		super(view, treeItem, graph, name);
	}

	/**
	 * Constructor for an item read from a file.
	 * @param view The view of the item.
	 * @param graph The graph containing the item.
	 */
	protected ControlStructureItem(GraphElementView view, GraphPresenter graph) {
		// The item starts empty here and is filled from the saved file afterwards.
		super(view, graph);
	}
}
