/*
 * Drives graph editing through the started application's workspace and presenter, inside onEdt
 * calls, and checks the resulting item lists, slot links, selection, undo history and saved files.
 * Each test starts from a fresh loader-to-saver graph built by one helper, so item index 0 is the
 * loader and index 1 the saver. Every test closes the graphs it opened before returning. The save
 * tests compare what comes back after reopening, and one also compares the written files line by
 * line.
 */
package fr.syronex.pantheon.ariane.presenter;

import static fr.syronex.pantheon.ariane.ArianeStart.close;
import static fr.syronex.pantheon.ariane.ArianeStart.item;
import static fr.syronex.pantheon.ariane.ArianeStart.link;
import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static fr.syronex.pantheon.ariane.ArianeStart.subGraph;
import static fr.syronex.pantheon.ariane.ArianeStart.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.model.graph.element.DataFile;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Graphs built, edited, copied and saved as the workspace does it, from the program's start.
 */
public class GraphPresenterTest {

	/**
	 * JUnit gives each test a new empty folder and deletes it afterwards, so saved graph files
	 * never meet between tests.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@BeforeClass
	public static void startAriane() throws Exception {
		// Runs once before the class's tests, which then all work in the same started application
		// and its workspace.
		ArianeStart.ensureStarted();
	}

	/** A new graph tab holding a loader linked to a saver, added as the terminal adds items. */
	private static GraphPresenter newLoaderSaverGraph() {
		// The new tab is taken as the current graph, and the adds below are expected to land in
		// it.
		workspace().createNewGraph();
		final GraphPresenter graph = workspace().getCurrentGraph();
		Ariane.getPresenter().addNewItemInGraphAtRelativePosition(Ariane.getPresenter().getTreeItemWithName("loader"),
				new Point(10, 10));
		Ariane.getPresenter().addNewItemInGraphAtRelativePosition(Ariane.getPresenter().getTreeItemWithName("saver"),
				new Point(200, 10));
		// Items are expected in the order added, so output slot 0 of the loader is joined to input
		// slot 0 of the saver.
		final List<GraphItemModel> items = graph.getListOfGraphItems();
		link(items.get(0), 0, items.get(1), 0);
		return graph;
	}

	private static void assertLinked(final GraphItemModel from, final GraphItemModel to) {
		// Checks identity, not equality: the saver's first input slot must point at the very
		// output slot object of the loader.
		assertSame(from.getOutputDataSlots().get(0), to.getInputDataSlots().get(0).getConnectedSlot());
	}

	@Test
	public void itemsAreAddedMovedDeletedAndTheEditsUndoneAndRedone() throws Exception {
		onEdt(() -> {
			final GraphPresenter graph = newLoaderSaverGraph();
			final GraphItemModel loader = graph.getListOfGraphItems().get(0);
			final GraphItemModel saver = graph.getListOfGraphItems().get(1);
			assertLinked(loader, saver);
			// Adding and linking alone must mark the graph modified.
			assertTrue(graph.isModified());

			graph.selectAll();
			final Point before = loader.getLocation();
			// The right arrow key.
			graph.moveSelection(new Point(-1, 0));
			// A delta of (-1, 0) moves items one pixel right, so a loader at x = 10 ends at x =
			// 11.
			assertEquals(before.x + 1, loader.getLocation().x);
			graph.deleteSelectedItems();
			assertTrue(graph.getListOfGraphItems().isEmpty());
			// The saver object is still held here, but the deletion must also drop its input link.
			assertFalse(saver.getInputDataSlots().get(0).isConnected());

			// One undo brings back both items and their link, the next one the move.
			graph.undo();
			assertEquals(2, graph.getListOfGraphItems().size());
			// The old references are checked again, so the undo restores the same item instances,
			// not copies.
			assertLinked(loader, saver);
			graph.undo();
			assertEquals(before, loader.getLocation());
			graph.redo();
			graph.redo();
			// The two redos replay the move and then the deletion.
			assertTrue(graph.getListOfGraphItems().isEmpty());
			// Undoing the deletion, the move, the link and the two additions empties the graph.
			for (int i = 0; i < 5; i++) {
				graph.undo();
			}
			assertTrue(graph.getListOfGraphItems().isEmpty());
			// Two additions, one link, one move and one deletion make five edits; with nothing
			// left to undo, selectAll was not recorded as an edit.
			assertFalse(graph.canUndo());
			close(graph);
			return null;
		});
	}

	@Test
	public void copiedItemsArePastedWithTheirLinkIntoAnotherGraph() throws Exception {
		onEdt(() -> {
			final GraphPresenter source = newLoaderSaverGraph();
			source.selectAll();
			// Copy works on the source's selection, and the paste then goes into the new current
			// tab.
			workspace().copy();
			workspace().createNewGraph();
			final GraphPresenter target = workspace().getCurrentGraph();
			workspace().paste();
			workspace().paste();

			final List<GraphItemModel> pasted = target.getListOfGraphItems();
			// Two pastes of one copy give two separate pairs: 2 + 2 = 4 items.
			assertEquals(4, pasted.size());
			// Each paste links its own copies, and only the last paste stays selected.
			assertLinked(pasted.get(0), pasted.get(1));
			assertLinked(pasted.get(2), pasted.get(3));
			assertFalse(pasted.get(0).isSelected());
			assertTrue(pasted.get(2).isSelected());
			// Pasted items are new objects, and the source keeps its own two.
			assertNotSame(source.getListOfGraphItems().get(0), pasted.get(0));
			assertEquals(2, source.getListOfGraphItems().size());

			// Cut takes the selection, which is the pair from the second paste, leaving 4 - 2 = 2
			// items; one undo restores all four.
			workspace().cut();
			assertEquals(2, target.getListOfGraphItems().size());
			target.undo();
			assertEquals(4, target.getListOfGraphItems().size());
			close(source);
			close(target);
			return null;
		});
	}

	@Test
	public void aSavedGraphOpensAgainUnchanged() throws Exception {
		// The .aws extension is dropped when the graph is named on opening, as the check for
		// "flow" shows.
		final File file = new File(_folder.getRoot(), "flow.aws");
		final File copy = new File(_folder.getRoot(), "copy.aws");
		// A folder beside the graph's, whose name begins with it.
		final File input = new File(_folder.getRoot().getPath() + "2", "in.pan");
		// Characters that XML escapes.
		final String name = "<result> & \"copy\"";
		onEdt(() -> {
			final GraphPresenter graph = newLoaderSaverGraph();
			// The binary path lies in a folder whose path starts with the graph folder's path, and
			// must come back intact after the save and reopen.
			graph.getListOfGraphItems().get(0).setBinary(input.getPath());
			graph.getListOfGraphItems().get(1).setNickName(name);
			graph.getListOfGraphItems().get(1).getInputParameterSlots().get(0).setValue("out.pan");
			// Saved before closing, so the file exists to be opened again.
			graph.save(file);
			close(graph);

			Ariane.getPresenter().openFile(file.getPath());
			final GraphPresenter opened = workspace().getCurrentGraph();
			assertEquals("flow", opened.getName());
			// A graph just read from file counts as unmodified.
			assertFalse(opened.isModified());
			assertEquals(2, opened.getListOfGraphItems().size());
			assertLinked(opened.getListOfGraphItems().get(0), opened.getListOfGraphItems().get(1));
			assertEquals(name, opened.getListOfGraphItems().get(1).getNickName());
			assertEquals(input.getPath(), opened.getListOfGraphItems().get(0).getBinary());
			assertEquals("out.pan", opened.getListOfGraphItems().get(1).getInputParameterSlots().get(0).getValue());
			// Saving the reopened graph gives the second file compared with the first at the end,
			// once the onEdt block has returned.
			opened.save(copy);
			close(opened);

			// A file name without a dot names the graph whole; an empty path stays empty.
			final File plain = new File(_folder.getRoot(), "plain");
			// Same content under a name with no dot, so the whole name "plain" becomes the graph
			// name.
			Files.copy(file.toPath(), plain.toPath());
			Ariane.getPresenter().openFile(plain.getPath());
			assertEquals("plain", workspace().getCurrentGraph().getName());
			close(workspace().getCurrentGraph());
			assertEquals("", DataFile.setPathToFilename("", _folder.getRoot().getPath()));
			return null;
		});
		// A load followed by a save must reproduce the first file line for line.
		assertEquals(Files.readAllLines(file.toPath()), Files.readAllLines(copy.toPath()));
	}

	@Test
	public void aSubGraphIsSavedWithItsItem() throws Exception {
		final File saved = new File(_folder.getRoot(), "saved.aws");
		// The root graph is built and opened before the onEdt block, and its first item carries
		// the sub-graph used below.
		final GraphPresenter root = ArianeStart.open(item("MacroOperator", 1, "blur", subGraph("", ""), 1, 0, 1), "");
		onEdt(() -> {
			final SubGraphPresenter sub = root.getListOfGraphItems().get(0).getSubGraph();
			// The virtual item holds the ends of the sub-graph.
			assertEquals(1, sub.getListOfGraphItems().size());
			sub.addItemAtAbsolutePosition(Ariane.getPresenter().getTreeItemWithName("note"), new Point(100, 100));
			// An edit inside the sub-graph marks the root graph modified, since the sub-graph is
			// saved with its item.
			assertTrue(root.isModified());
			root.save(saved);
			close(root);

			Ariane.getPresenter().openFile(saved.getPath());
			final GraphPresenter reopened = workspace().getCurrentGraph();
			// After reopening, the sub-graph holds the virtual item plus the added note: 1 + 1 =
			// 2.
			assertEquals(2, reopened.getListOfGraphItems().get(0).getSubGraph().getListOfGraphItems().size());
			close(reopened);
			return null;
		});
	}
}
