package fr.syronex.pantheon.ariane.model.tree;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Prototype of a graph item, as shown in the explorer tree: an operator of the library, a personal
 * operator, a subroutine or a built-in item. Dropped on a graph, it creates the graph item it
 * describes.
 */
public abstract class TreeItem implements Cloneable {

	/** Kind of graph item a tree item creates. */
	public enum Item {
		OPERATOR, LOADER, SAVER, VIEWER, CONTROLIF, CONTROLSELECT, CONTROLMERGE, CONTROLFOR, CONTROLWHILE,
		EVAL, FORMAT, CONSTANT, FILENAME, SCRIPT, SYSTEM, NOTE, MACROOPERATOR
	}

	private String _category;
	private String _name;
	/** Command and argument format, joined by '&amp;'. */
	private String _binary;
	private String _docURL;
	private String _signature;
	private int _parameters;
	private int _inputDataSlots;
	private int _outputDataSlots;
	/** An item is an operator unless told otherwise. */
	private Item _type = Item.OPERATOR;

	/**
	 * @param category
	 *            category of the item in the tree.
	 * @param name
	 *            name of the item.
	 * @param binary
	 *            command and argument format, joined by '&amp;'.
	 * @param docURL
	 *            documentation page: an URL, or a file of the library documentation folder.
	 * @param signature
	 *            names and default values of the parameters ($p0:name=default;$p1:...).
	 * @param parameters
	 *            number of parameter slots.
	 * @param inputs
	 *            number of input data slots.
	 * @param outputs
	 *            number of output data slots.
	 */
	protected TreeItem(String category, String name, String binary, String docURL, String signature,
			int parameters, int inputs, int outputs) {
		// Values are stored as given, without checks: counts may be zero or negative, and strings
		// may be null.
		_category = category;
		_name = name;
		_binary = binary;
		_docURL = docURL;
		_signature = signature;
		_parameters = parameters;
		_inputDataSlots = inputs;
		_outputDataSlots = outputs;
	}

	/**
	 * Creates the graph item described by this tree item.
	 * 
	 * @param graph
	 *            graph receiving the item.
	 * @return the new item, or null when none can be made (the user cancelled, or the description is
	 *         wrong).
	 */
	public abstract GraphItemModel createGraphItem(GraphPresenter graph);

	/**
	 * Reads the fields of the item from the children of its XML element.
	 */
	protected abstract void load(List<XMLElement> xmlelements);

	/**
	 * Returns the XML element describing the item, as {@link #load} reads it back.
	 * 
	 * @throws IOException
	 *             the item cannot be described.
	 */
	public abstract XMLElement save() throws IOException;

	/**
	 * Returns the XML element describing the item.
	 * 
	 * @throws UncheckedIOException
	 *             the item cannot be described.
	 */
	public final XMLElement convertToXMLTree() {
		// The IOException is kept as the cause, so callers that cannot throw checked exceptions
		// still see why saving failed.
		try {
			return save();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns a copy of the item, edited without changing this one.
	 */
	@Override
	public TreeItem clone() {
		// Object.clone copies field values only, so list fields of a subclass, such as a
		// subroutine body, stay shared between the copy and the original. The strings and counts
		// declared here are independent.
		try {
			return (TreeItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because this class implements Cloneable.
			throw new InternalError(e);
		}
	}

	/**
	 * The explorer tree shows the name of the item.
	 */
	@Override
	public String toString() {
		// Null when no name was set, as for a subroutine whose XML has no Name child.
		return _name;
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		_category = category;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * Returns the binary as stored: command, '&amp;' and argument format.
	 */
	public String getBinaryPath() {
		return _binary;
	}

	public void setBinary(String binary) {
		_binary = binary;
	}

	/**
	 * Returns the documentation page as stored: an URL, or a page of the library documentation
	 * folder (the HTML viewer resolves both).
	 */
	public String getDocumentationURL() {
		return _docURL;
	}

	public void setDocURL(String docURL) {
		_docURL = docURL;
	}

	public String getSignature() {
		return _signature;
	}

	public void setSignature(String signature) {
		_signature = signature;
	}

	public int getNumberOfParameterSlots() {
		return _parameters;
	}

	public void setParameters(int parameters) {
		_parameters = parameters;
	}

	public int getNumberOfInputDataSlots() {
		return _inputDataSlots;
	}

	public void setInputDataSlots(int inputs) {
		_inputDataSlots = inputs;
	}

	public int getNumberOfOutputDataSlots() {
		return _outputDataSlots;
	}

	public void setOutputDataSlots(int outputs) {
		_outputDataSlots = outputs;
	}

	public Item getType() {
		return _type;
	}

	public void setType(Item type) {
		_type = type;
	}
}
