package fr.syronex.pantheon.ariane.model.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import org.junit.Test;

public class XMLFileStreamTest {

	@Test
	public void treesWrittenAreReadBackEqualUnderTheRoot() throws Exception {
		final XMLElement graph = new XMLElement("Graph");
		final XMLElement items = new XMLElement("ItemList");
		items.addChildren(new XMLElement("Name", "a < b & \"c\""));
		items.addChildren(new XMLElement("Comment", "two\nlines"));
		graph.addChildren(items);
		final File file = File.createTempFile("graph", ".aws");
		file.deleteOnExit();
		final XMLFileOutputStream out = new XMLFileOutputStream(file, null);
		out.write(graph);
		out.write(new XMLElement("RecentFiles", "x"));
		out.close();

		final XMLFileInputStream in = new XMLFileInputStream(file);
		in.parse();
		in.close();
		final List<XMLElement> roots = in.getElements().get(0).getChildren();
		assertEquals(2, roots.size());
		assertEquals(describe(graph), describe(roots.get(0)));
		assertEquals("x", roots.get(1).getValue());
	}

	@Test
	public void anElementIsItsOwnClipboardContent() throws Exception {
		final Transferable element = new XMLElement("ClipBoard");
		assertSame(element, element.getTransferData(XMLElement.FLAVOR));
	}

	private static String describe(final XMLElement element) {
		final StringBuilder text = new StringBuilder(element.getName()).append('[');
		if (element.getChildren().isEmpty()) {
			text.append(element.getValue());
		}
		for (final XMLElement child : element.getChildren()) {
			text.append(describe(child));
		}
		return text.append(']').toString();
	}
}
