package fr.syronex.pantheon.ariane.model.xml;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of an XML tree: a name, a text value and child nodes. An element is also the content
 * put on the clipboard when graph items are copied.
 */
public class XMLElement implements Transferable {

	/** Clipboard flavor of a copied XML tree. */
	public static final DataFlavor FLAVOR = new DataFlavor(XMLElement.class, "Ariane XML tree");

	private final String _name;
	private String _value;
	/**
	 * Created with the element and never replaced. getChildren hands out this list itself.
	 */
	private final List<XMLElement> _children = new ArrayList<XMLElement>();

	public XMLElement(final String name) {
		this(name, null);
	}

	public XMLElement(final String name, final String value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	/** Returns the text of the element, or null when it has none. */
	public String getValue() {
		return _value;
	}

	public void setValue(final String value) {
		_value = value;
	}

	public List<XMLElement> getChildren() {
		return _children;
	}

	public void addChildren(final XMLElement child) {
		_children.add(child);
	}

	public void addChildren(final List<XMLElement> children) {
		// The same child objects are added, not copies, so one element can hang under two parents.
		_children.addAll(children);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A new array on each call, so callers may change it freely.
		return new DataFlavor[] { FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return FLAVOR.equals(flavor);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// The payload is this element itself, so a later change to the tree shows in what was
		// copied.
		return this;
	}
}
