package fr.syronex.pantheon.ariane.model.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes trees of {@link XMLElement} into an XML file, one element a line, indented by depth,
 * enclosed in a root element: read back, element 0 is that root and the trees are its children.
 */
public class XMLFileOutputStream {

	private final Writer _out;
	/**
	 * The whole document is built in memory and written by close. Nothing reaches the file before
	 * then.
	 */
	private final StringBuilder _body = new StringBuilder();
	private final String _root;

	/**
	 * @param file file to write.
	 * @param root name of the enclosing root element; null for "Ariane".
	 */
	public XMLFileOutputStream(final File file, final String root) throws IOException {
		final File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// The file is created or emptied here, so it stays empty if close is never called.
		_out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		_root = root == null ? "Ariane" : root;
	}

	public void write(final XMLElement element) {
		write(element, 1);
	}

	/** Writes the file with all the trees written. */
	public void close() throws IOException {
		try {
			// Names are written as given, without escaping. Only text values are escaped.
			_out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + _root + ">\n" + _body + "</" + _root + ">\n");
		} finally {
			_out.close();
		}
	}

	private void write(final XMLElement element, final int depth) {
		// Trees written by write(element) start at depth 1, two spaces inside the root.
		final String indent = "  ".repeat(depth);
		_body.append(indent).append('<').append(element.getName()).append('>');
		if (element.getChildren().isEmpty()) {
			// A null value is written as an empty element, which reads back as "" rather than
			// null.
			_body.append(escape(element.getValue()));
		} else {
			// The newlines and indents around children read back as text of a parent that has
			// children, so the reader drops them and leaf values are unchanged.
			_body.append('\n');
			for (final XMLElement child : element.getChildren()) {
				write(child, depth + 1);
			}
			_body.append(indent);
		}
		_body.append("</").append(element.getName()).append(">\n");
	}

	private static String escape(final String text) {
		if (text == null) {
			return "";
		}
		// '&' is replaced first so the entities added for '<' and '>' are not escaped twice.
		// Example: "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
