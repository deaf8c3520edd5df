/*
 * Describes an operator or built-in item of the explorer tree and turns it into a graph item. The
 * XML constructor starts from empty fields and lets load fill those whose child element is
 * present, while save writes back all eight children that load reads. For drag and drop the item
 * hands itself over under its one flavor, and on drop createGraphItem picks the graph item class
 * from the item's type.
 */
package fr.syronex.pantheon.ariane.model.tree;

import fr.syronex.pantheon.ariane.model.graph.element.ConstantItem;
import fr.syronex.pantheon.ariane.model.graph.element.EvalItem;
import fr.syronex.pantheon.ariane.model.graph.element.FileNameItem;
import fr.syronex.pantheon.ariane.model.graph.element.ForControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.FormatItem;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.IfControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.LoaderItem;
import fr.syronex.pantheon.ariane.model.graph.element.MacroOperatorItem;
import fr.syronex.pantheon.ariane.model.graph.element.MergeControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.NoteItem;
import fr.syronex.pantheon.ariane.model.graph.element.OperatorItem;
import fr.syronex.pantheon.ariane.model.graph.element.SaverItem;
import fr.syronex.pantheon.ariane.model.graph.element.ScriptItem;
import fr.syronex.pantheon.ariane.model.graph.element.SelectControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.SystemItem;
import fr.syronex.pantheon.ariane.model.graph.element.ViewerItem;
import fr.syronex.pantheon.ariane.model.graph.element.WhileControlStructureItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

/**
 * Tree item of an operator (of the library or personal) or of a built-in item. Operators are read
 * from and written to the "Operator" elements of the library configuration and of the personal
 * operator file.
 */
public final class OperatorTreeItem extends TreeItem implements Transferable {

	/** Flavor of a tree item dragged from the explorer onto a graph. */
	public static final DataFlavor[] MIME_TYPE = {
			new DataFlavor("application/x-java-serialized-operator-item-tree", "OperatorTreeItem Flavor") };

	/**
	 * Operator read from the children of an "Operator" element.
	 */
	public OperatorTreeItem(List<XMLElement> xmlTree) {
		// Fields start null and counts at zero, so any child missing from the XML leaves them so;
		// the type stays OPERATOR, the default of TreeItem, since only the other constructor sets
		// it.
		super(null, null, null, null, null, 0, 0, 0);
		load(xmlTree);
	}

	/**
	 * Item of the given kind.
	 */
	public OperatorTreeItem(Item type, String category, String name, String binary, String docURL,
			String signature, int parameters, int inputs, int outputs) {
		super(category, name, binary, docURL, signature, parameters, inputs, outputs);
		// The type is no parameter of the TreeItem constructor, so it is set here, after the other
		// fields.
		setType(type);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return MIME_TYPE;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Only the single flavor held in MIME_TYPE is accepted.
		return flavor.equals(MIME_TYPE[0]);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// The item itself is the payload.
		if (isDataFlavorSupported(flavor))
			return this;
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public GraphItemModel createGraphItem(GraphPresenter graph) {
		try {
			// A null type makes this switch throw NullPointerException, which the catch below does
			// not handle.
			switch (getType()) {
			case OPERATOR:
				return new OperatorItem(this, graph);
			case LOADER:
				return new LoaderItem(this, graph);
			case SAVER:
				return new SaverItem(this, graph);
			case VIEWER:
				return new ViewerItem(this, graph);
			case CONTROLIF:
				return new IfControlStructureItem(this, graph);
			case CONTROLSELECT:
				return new SelectControlStructureItem(this, graph);
			case CONTROLMERGE:
				return new MergeControlStructureItem(this, graph);
			case CONTROLFOR:
				return new ForControlStructureItem(this, graph);
			case CONTROLWHILE:
				return new WhileControlStructureItem(this, graph);
			case EVAL:
				return new EvalItem(this, graph);
			case FORMAT:
				return new FormatItem(this, graph);
			case CONSTANT:
				return new ConstantItem(this, graph);
			case FILENAME:
				return new FileNameItem(this, graph);
			case SCRIPT:
				return new ScriptItem(this, graph);
			case SYSTEM:
				return new SystemItem(this, graph);
			case NOTE:
				return new NoteItem(this, graph);
			case MACROOPERATOR:
				return new MacroOperatorItem(this, graph);
			// Each constant of Item has its case above, so this is reached only by a kind added to
			// Item without a case here.
			default:
				return null;
			}
		} catch (InterruptedException e) {
			// The user cancelled the prototype dialog of the item: no item.
			return null;
		}
	}

	/**
	 * Reads Category, Name, Binary, Documentation, Signature, Parameters, InputImages and
	 * OutputImages; a count that is no number throws NumberFormatException.
	 */
	@Override
	protected void load(List<XMLElement> xmlelements) {
		// Names match whatever their case; unknown children are skipped, and when a name repeats
		// the last value wins.
		for (XMLElement item : xmlelements) {
			// For the three counts the text is trimmed before parsing, so " 3 " gives 3.
			String value = item.getValue();
			if (item.getName().equalsIgnoreCase("Category"))
				setCategory(value);
			else if (item.getName().equalsIgnoreCase("Name"))
				setName(value);
			else if (item.getName().equalsIgnoreCase("Binary"))
				setBinary(value);
			else if (item.getName().equalsIgnoreCase("Documentation"))
				setDocURL(value);
			else if (item.getName().equalsIgnoreCase("Signature"))
				setSignature(value);
			else if (item.getName().equalsIgnoreCase("Parameters"))
				setParameters(Integer.parseInt(value.trim()));
			else if (item.getName().equalsIgnoreCase("InputImages"))
				setInputDataSlots(Integer.parseInt(value.trim()));
			else if (item.getName().equalsIgnoreCase("OutputImages"))
				setOutputDataSlots(Integer.parseInt(value.trim()));
		}
	}

	/**
	 * The type is not written, so an item read back from this element through the XML constructor
	 * is an OPERATOR.
	 */
	@Override
	public XMLElement save() {
		XMLElement element = new XMLElement("Operator");
		// A null field gives a child with no value, which XMLFileOutputStream writes as an empty
		// element and XMLFileInputStream reads back as the empty string.
		element.addChildren(new XMLElement("Category", getCategory()));
		element.addChildren(new XMLElement("Name", getName()));
		element.addChildren(new XMLElement("Binary", getBinaryPath()));
		element.addChildren(new XMLElement("Documentation", getDocumentationURL()));
		element.addChildren(new XMLElement("Signature", getSignature()));
		// Counts are written in decimal, the form Integer.parseInt in load reads back: 2 is saved
		// as "2" and read as 2.
		element.addChildren(new XMLElement("Parameters", Integer.toString(getNumberOfParameterSlots())));
		element.addChildren(new XMLElement("InputImages", Integer.toString(getNumberOfInputDataSlots())));
		element.addChildren(new XMLElement("OutputImages", Integer.toString(getNumberOfOutputDataSlots())));
		return element;
	}
}
