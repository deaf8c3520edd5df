package fr.syronex.pantheon.ariane.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.model.graph.ThreadDirectoryExecution;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.LoaderItem;
import fr.syronex.pantheon.ariane.model.graph.element.MacroOperatorItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.model.xml.XMLFileOutputStream;
import fr.syronex.pantheon.ariane.view.Workspace;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Graphs built, edited, copied, saved and run as the workspace does it, from the program's start.
 */
public class GraphPresenterTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private interface Step {
		void run() throws Exception;
	}

	@BeforeClass
	public static void startAriane() throws Exception {
		ArianeStart.ensureStarted();
	}

	/** Runs the step on the event dispatch thread, as the user's actions run. */
	private static void edt(final Step step) throws Exception {
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (final Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private static Workspace workspace() {
		return Ariane.getPresenter().getWorkspace();
	}

	/** A new graph tab holding a loader linked to a saver, added as the terminal adds items. */
	private static GraphPresenter newLoaderSaverGraph() {
		workspace().createNewGraph();
		final GraphPresenter graph = workspace().getCurrentGraph();
		Ariane.getPresenter().addNewItemInGraphAtRelativePosition(Ariane.getPresenter().getTreeItemWithName("loader"),
				new Point(10, 10));
		Ariane.getPresenter().addNewItemInGraphAtRelativePosition(Ariane.getPresenter().getTreeItemWithName("saver"),
				new Point(200, 10));
		final List<GraphItemModel> items = graph.getListOfGraphItems();
		items.get(0).getOutputDataSlots().get(0).connectWith(items.get(1).getInputDataSlots().get(0));
		return graph;
	}

	private static void assertLinked(final GraphItemModel from, final GraphItemModel to) {
		assertSame(from.getOutputDataSlots().get(0), to.getInputDataSlots().get(0).getConnectedSlot());
	}

	private static void close(final GraphPresenter graph) {
		graph.setModified(false);
		graph.close();
	}

	@Test
	public void itemsAreAddedMovedDeletedAndTheEditsUndoneAndRedone() throws Exception {
		edt(() -> {
			final GraphPresenter graph = newLoaderSaverGraph();
			final GraphItemModel loader = graph.getListOfGraphItems().get(0);
			final GraphItemModel saver = graph.getListOfGraphItems().get(1);
			assertLinked(loader, saver);
			assertTrue(graph.isModified());

			graph.selectAll();
			final Point before = loader.getLocation();
			// The right arrow key.
			graph.moveSelection(new Point(-1, 0));
			assertEquals(before.x + 1, loader.getLocation().x);
			graph.deleteSelectedItems();
			assertTrue(graph.getListOfGraphItems().isEmpty());
			assertFalse(saver.getInputDataSlots().get(0).isConnected());

			// One undo brings back both items and their link, the next one the move.
			graph.undo();
			assertEquals(2, graph.getListOfGraphItems().size());
			assertLinked(loader, saver);
			graph.undo();
			assertEquals(before, loader.getLocation());
			graph.redo();
			graph.redo();
			assertTrue(graph.getListOfGraphItems().isEmpty());
			// Undoing the deletion, the move, the link and the two additions empties the graph.
			for (int i = 0; i < 5; i++) {
				graph.undo();
			}
			assertTrue(graph.getListOfGraphItems().isEmpty());
			assertFalse(graph.canUndo());
			close(graph);
		});
	}

	@Test
	public void copiedItemsArePastedWithTheirLinkIntoAnotherGraph() throws Exception {
		edt(() -> {
			final GraphPresenter source = newLoaderSaverGraph();
			source.selectAll();
			workspace().copy();
			workspace().createNewGraph();
			final GraphPresenter target = workspace().getCurrentGraph();
			workspace().paste();
			workspace().paste();

			final List<GraphItemModel> pasted = target.getListOfGraphItems();
			assertEquals(4, pasted.size());
			// Each paste links its own copies, and only the last paste stays selected.
			assertLinked(pasted.get(0), pasted.get(1));
			assertLinked(pasted.get(2), pasted.get(3));
			assertFalse(pasted.get(0).isSelected());
			assertTrue(pasted.get(2).isSelected());
			assertNotSame(source.getListOfGraphItems().get(0), pasted.get(0));
			assertEquals(2, source.getListOfGraphItems().size());

			workspace().cut();
			assertEquals(2, target.getListOfGraphItems().size());
			target.undo();
			assertEquals(4, target.getListOfGraphItems().size());
			close(source);
			close(target);
		});
	}

	@Test
	public void aSavedGraphOpensAgainUnchanged() throws Exception {
		final File file = new File(_folder.getRoot(), "flow.aws");
		final File copy = new File(_folder.getRoot(), "copy.aws");
		edt(() -> {
			final GraphPresenter graph = newLoaderSaverGraph();
			((LoaderItem) graph.getListOfGraphItems().get(0)).setBinary(new File(_folder.getRoot(), "in.pan").getPath());
			graph.getListOfGraphItems().get(1).setNickName("result");
			graph.save(file);
			close(graph);

			Ariane.getPresenter().openFile(file.getPath());
			final GraphPresenter opened = workspace().getCurrentGraph();
			assertEquals("flow", opened.getName());
			assertFalse(opened.isModified());
			assertEquals(2, opened.getListOfGraphItems().size());
			assertLinked(opened.getListOfGraphItems().get(0), opened.getListOfGraphItems().get(1));
			opened.save(copy);
			close(opened);
		});
		assertEquals(Files.readAllLines(file.toPath()), Files.readAllLines(copy.toPath()));
	}

	@Test
	public void aLoaderRunsTheGraphOnEachFileOfItsFolder() throws Exception {
		final File in = _folder.newFolder("in");
		final File out = _folder.newFolder("out");
		write(new File(in, "a.txt"), "first");
		write(new File(in, "b.txt"), "second");
		write(new File(in, "c.dat"), "other suffix");
		edt(() -> {
			final GraphPresenter graph = newLoaderSaverGraph();
			final LoaderItem loader = (LoaderItem) graph.getListOfGraphItems().get(0);
			loader.setBinary(new File(in, "a.txt").getPath());
			graph.getListOfGraphItems().get(1).setBinary(new File(out, "result.txt").getPath());
			graph.executeFolder(loader);
		});
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ThreadDirectoryExecution) {
				thread.join(20000);
			}
		}
		// Each result keeps the saver's folder and suffix and takes the input's name.
		assertEquals("first", read(new File(out, "a.txt")));
		assertEquals("second", read(new File(out, "b.txt")));
		assertEquals(2, out.list().length);
		edt(() -> {
			// The run leaves the running flag set until a stop, as 002 did.
			workspace().getCurrentGraph().stopExecution();
			close(workspace().getCurrentGraph());
		});
	}

	@Test
	public void aMacroOperatorShowsItsSubGraphInATabAndIsSavedWithIt() throws Exception {
		final File file = new File(_folder.getRoot(), "macro.aws");
		final File saved = new File(_folder.getRoot(), "saved.aws");
		final XMLElement macro = new XMLElement("MacroOperator");
		macro.addChildren(new XMLElement("NickName", "blur"));
		macro.addChildren(new XMLElement("Name", "macro-operator"));
		macro.addChildren(new XMLElement("Identifier", "1"));
		macro.addChildren(new XMLElement("X-coordinate", "20"));
		macro.addChildren(new XMLElement("Y-coordinate", "20"));
		macro.addChildren(new XMLElement("InputImages", "1"));
		macro.addChildren(new XMLElement("OutputImages", "1"));
		final XMLElement body = new XMLElement("SubGraph");
		body.addChildren(new XMLElement("ItemList"));
		body.addChildren(new XMLElement("ConnectionList"));
		macro.addChildren(body);
		final XMLElement graph = new XMLElement("Graph");
		final XMLElement items = new XMLElement("ItemList");
		items.addChildren(macro);
		graph.addChildren(items);
		graph.addChildren(new XMLElement("ConnectionList"));
		final XMLFileOutputStream out = new XMLFileOutputStream(file, null);
		out.write(graph);
		out.close();

		edt(() -> {
			Ariane.getPresenter().openFile(file.getPath());
			final GraphPresenter root = workspace().getCurrentGraph();
			final MacroOperatorItem item = (MacroOperatorItem) root.getListOfGraphItems().get(0);
			final SubGraphPresenter sub = item.getSubGraph();
			item.viewSubgraph();
			assertSame(sub, workspace().getCurrentGraph());
			assertEquals("macro::blur", sub.getName());
			assertSame(root, sub.getRoot());
			// The virtual item holds the ends of the sub-graph.
			assertEquals(1, sub.getListOfGraphItems().size());

			sub.addItemAtAbsolutePosition(Ariane.getPresenter().getTreeItemWithName("note"), new Point(100, 100));
			assertEquals(2, sub.getListOfGraphItems().size());
			assertTrue(root.isModified());
			root.save(saved);
			close(root);
			assertFalse(workspace().getGraphEditor().isOpen(sub));

			Ariane.getPresenter().openFile(saved.getPath());
			final GraphPresenter reopened = workspace().getCurrentGraph();
			final SubGraphPresenter reopenedSub = reopened.getListOfGraphItems().get(0).getSubGraph();
			assertEquals(2, reopenedSub.getListOfGraphItems().size());
			close(reopened);
		});
	}

	private static void write(final File file, final String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(final File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
