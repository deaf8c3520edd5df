package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.NoteElementView;

import java.io.IOException;
import java.util.List;

/**
 * Model to describe a note associated with a sub-graph item.
 * 
 */
public final class NoteItem extends GraphItemModel {

	/** XML tag describing a note element. */
	public static final String TAGNAME = "Note";

	/**
	 * Default constructor, called when a note is added.
	 * 
	 * @param treeItem
	 *            Pointer to the tree item describing the note.
	 * @param graph
	 *            Graph to which the note belongs to.
	 */
	public NoteItem(TreeItem treeItem, GraphPresenter graph) {
		// No slots are created, because a note takes part in no data flow.
		super(new NoteElementView(), treeItem, graph, treeItem.getName(), null);
	}

	/**
	 * Constructor called when reading an XML description of a model note.
	 * 
	 * @param graph
	 *            Graph to which the item belongs.
	 * @param data
	 *            XML data describing the model.
	 * @throws IOException
	 *             An error occurred in the XML stream.
	 */
	public NoteItem(GraphPresenter graph, List<XMLElement> data) throws IOException {
		super(new NoteElementView(), graph);
		createFromXML(data);

		// Reads the old format.
		if (super.getBinary() != null) {
			super.setFormula(super.getBinary());
			super.setBinary(null);
		}
	}

	/**
	 * Returns a string identifying the model.
	 * 
	 * @return The id of the model followed by its tag name.
	 */
	@Override
	public String toString() {
		return "(" + getId() + "):" + TAGNAME;
	}

	/**
	 * Overrides the tagname.
	 * 
	 * @return The XML tag as a string.
	 */
	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * Not used.
	 * 
	 * @return False.
	 */
	@Override
	protected boolean primitiveExecute() {
		// A note has no operation, so execution always reports failure.
		return false;
	}
}
