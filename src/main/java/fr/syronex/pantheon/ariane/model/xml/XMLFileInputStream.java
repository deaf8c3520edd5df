/*
 * Parses a whole XML file with the JDK DOM parser and copies it into a tree of XMLElement. The
 * constructor opens the file, parse reads it and adds the converted root to the list, and close
 * only releases the stream, since the copied tree no longer depends on it.
 */
package fr.syronex.pantheon.ariane.model.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an XML file into a tree of {@link XMLElement}. The elements stay readable after close.
 */
public class XMLFileInputStream {

	private final InputStream _in;
	private final List<XMLElement> _elements = new ArrayList<XMLElement>();

	public XMLFileInputStream(final File file) throws IOException {
		_in = new FileInputStream(file);
	}

	public void parse() throws IOException, SAXException, ParserConfigurationException {
		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_in)
				.getDocumentElement();
		_elements.add(convert(root));
	}

	/** Returns the elements read; element 0 is the document root. */
	public List<XMLElement> getElements() {
		return _elements;
	}

	public void close() throws IOException {
		_in.close();
	}

	/**
	 * Copies an element and, recursively, its child elements; attributes, comments and processing
	 * instructions are dropped.
	 */
	private static XMLElement convert(final Element node) {
		final XMLElement element = new XMLElement(node.getTagName());
		final StringBuilder text = new StringBuilder();
		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				element.addChildren(convert((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE
					|| child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		// Only a leaf keeps its text: <Name>Add</Name> gives "Add" and <Name/> gives "", while an
		// element with children keeps a null value.
		if (element.getChildren().isEmpty()) {
			element.setValue(text.toString());
		}
		return element;
	}
}
