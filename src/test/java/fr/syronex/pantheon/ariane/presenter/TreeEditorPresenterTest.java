/*
 * Drives the operator tree editor, the documentation editor and the subroutine import and export
 * through menu clicks, windows and file choosers of the started application. Menu actions are
 * fired with clickLater, the test thread waits for the window or chooser they open, and then acts
 * on it inside onEdt. Results are read back both from the live explorer tree and from a newly
 * built ItemTreeModel, which reads the saved operator file again. Each operator edit goes through
 * the same open, change and save helper.
 */
package fr.syronex.pantheon.ariane.presenter;

import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.model.tree.OperatorTreeItem;
import fr.syronex.pantheon.ariane.model.tree.SubroutineTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeModel;
import fr.syronex.pantheon.ariane.view.explorer.MutableTreeItem;
import fr.syronex.pantheon.ariane.view.explorer.OperatorTreeEditor;
import fr.syronex.pantheon.swingext.HTMLDocumentEditor;

import java.awt.event.WindowEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Personal operators edited with Options > Operators, subroutines imported and exported with the
 * File menu, from the program's start.
 */
public class TreeEditorPresenterTest {

	/**
	 * JUnit gives each test a new empty folder for the files it imports and exports, and deletes
	 * it afterwards.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@BeforeClass
	public static void startAriane() throws Exception {
		ArianeStart.ensureStarted();
	}

	/**
	 * Builds an operator leaf in category "Mine" whose binary, documentation and signature come
	 * from the name, so for pblur the binary is "/opt/pblur&$i $o"; the checks later expect
	 * exactly these strings back.
	 */
	private static MutableTreeItem leaf(final String name) {
		return new MutableTreeItem(new OperatorTreeItem(TreeItem.Item.OPERATOR, "Mine", name, "/opt/" + name + "&$i $o",
				name + ".html", "$p0:radius=3", 1, 2, 1), false);
	}

	/** Opens Options > Operators, changes its tree and saves it. */
	private static void editOperators(final Consumer<DefaultTreeModel> change) throws Exception {
		ArianeStart.clickLater("Menu.options.operators");
		// The click does not hand back the editor, so the editor is awaited as a window.
		final OperatorTreeEditor editor = ArianeStart.waitForWindow(OperatorTreeEditor.class);
		onEdt(() -> {
			// The change works on the editor's own tree model, found as the JTree in its content
			// pane, and is kept by the editor's save button.
			change.accept((DefaultTreeModel) ArianeStart.find(editor.getContentPane(), JTree.class).getModel());
			ArianeStart.button(editor, "ItemTreeEditor.save").doClick();
			return null;
		});
		// An empty task returns only after the events queued by the save click have run, so the
		// checks that follow see the saved tree.
		onEdt(() -> null);
	}

	/** Clicks the menu item and chooses the file in its file chooser. */
	private static void chooseFile(final String key, final File file) throws Exception {
		ArianeStart.clickLater(key);
		// The chooser is awaited after the click and approved with the given file.
		ArianeStart.approve(ArianeStart.waitForFileChooser(), file);
	}

	@Test
	public void personalOperatorsAreAddedSavedAndRemovedWithTheOperatorTreeEditor() throws Exception {
		editOperators(model -> {
			final MutableTreeItem root = (MutableTreeItem) model.getRoot();
			// Clearing the root first makes the saved personal tree hold only the category built
			// here.
			root.removeAllChildren();
			final MutableTreeItem category = new MutableTreeItem("Renamed", true);
			category.add(leaf("pblur"));
			category.add(leaf("psharp"));
			model.insertNodeInto(category, root, 0);
		});
		// The explorer shows them at once, and a new start reads the personal operator file; the
		// item takes the name of its category node.
		for (final ItemTreeModel tree : new ItemTreeModel[] { Ariane.getPresenter().getTree(), new ItemTreeModel() }) {
			final TreeItem blur = tree.getTreeItem("pblur", "Renamed");
			assertEquals("/opt/pblur&$i $o", blur.getBinaryPath());
			assertEquals("pblur.html", blur.getDocumentationURL());
			assertEquals("$p0:radius=3", blur.getSignature());
			assertEquals(2, blur.getNumberOfInputDataSlots());
		}

		editOperators(model -> model.removeNodeFromParent(
				(MutableTreeItem) ((MutableTreeItem) model.getRoot()).getChildAt(0).getChildAt(0)));
		final ItemTreeModel again = new ItemTreeModel();
		assertNull(Ariane.getPresenter().getTree().getItemEqualsTo("pblur"));
		assertNull(again.getItemEqualsTo("pblur"));
		// Only psharp is left, hence one personal operator.
		assertEquals(1, again.getUserOperatorTreeAsList().size());

		// Removing the last one empties the personal operators of the next start too.
		editOperators(model -> ((MutableTreeItem) model.getRoot()).removeAllChildren());
		assertTrue(new ItemTreeModel().getUserOperatorTreeAsList().isEmpty());
	}

	/** Closes the editor's window and answers its question with the button of that key. */
	private static void closeAndAnswer(final HTMLDocumentEditor editor, final String key) throws Exception {
		// The close is posted with invokeLater so the test thread stays free to find the question
		// that closing raises.
		SwingUtilities.invokeLater(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
		// The search skips the editor itself and looks in the other windows for a button with that
		// key.
		final AbstractButton answer = ArianeStart.waitFor(
				window -> window == editor ? null : ArianeStart.button(window, key), key);
		// The click is posted too, so the test thread does not wait on what the answer opens.
		SwingUtilities.invokeLater(answer::doClick);
	}

	@Test
	public void theDocumentationEditorStaysOpenWhenNoFileIsChosenToSaveIn() throws Exception {
		// Built inside onEdt with a null argument; edit is then posted and its window awaited.
		final HTMLDocumentEditor editor = onEdt(() -> new HTMLDocumentEditor(null));
		SwingUtilities.invokeLater(editor::edit);
		ArianeStart.waitForWindow(HTMLDocumentEditor.class);
		closeAndAnswer(editor, "button.save.text");
		// Answering save with no file yet opens a file chooser.
		final JFileChooser chooser = ArianeStart.waitForFileChooser();
		onEdt(() -> {
			// Cancelling the chooser must leave the editor open.
			chooser.cancelSelection();
			return null;
		});
		assertTrue(onEdt(editor::isShowing));
		closeAndAnswer(editor, "button.nosave.text");
		// Closing can finish after the click, so this polls up to 100 × 50 ms, five seconds,
		// before the final check.
		for (int i = 0; i < 100 && onEdt(editor::isShowing); i++) {
			Thread.sleep(50);
		}
		assertFalse(onEdt(editor::isShowing));
	}

	@Test
	public void subroutinesAreImportedOnceAndExported() throws Exception {
		final File imported = _folder.newFile();
		// The library holds one subroutine, smooth in Filters, whose body is a MacroOperator with
		// a Name and an empty SubGraph.
		Files.writeString(imported.toPath(), "<SubroutineLibrary><Subroutine><Category>Filters</Category>"
				+ "<Name>smooth</Name><Signature>$p0:size=3</Signature><MacroOperator><Name>macro-operator</Name>"
				+ "<SubGraph></SubGraph></MacroOperator></Subroutine></SubroutineLibrary>");
		// An import replaces the subroutines of the same name and category.
		chooseFile("Menu.file.importSubroutine", imported);
		// The same file is imported a second time; the count below expects it to replace, not add.
		chooseFile("Menu.file.importSubroutine", imported);
		final ItemTreeModel tree = Ariane.getPresenter().getTree();
		assertEquals(1, tree.getSubroutineTreeAsList().stream().filter(item -> item.getName().equals("smooth")).count());
		final SubroutineTreeItem smooth = (SubroutineTreeItem) tree.getTreeItem("smooth", "Filters");
		assertEquals(TreeItem.Item.MACROOPERATOR, smooth.getType());
		assertEquals("$p0:size=3", smooth.getSignature());
		// The second body element is expected to be the SubGraph written after Name in the
		// imported XML.
		assertEquals("SubGraph", smooth.getBody().get(1).getName());

		// The export copies the subroutine file the import saved.
		final File exported = new File(_folder.getRoot(), "exported.xml");
		chooseFile("Menu.file.exportSubroutine", exported);
		// The exported file must match the saved subroutine file character for character.
		assertEquals(Files.readString(new File(ArianeSettings.getSubroutineFilename()).toPath()),
				Files.readString(exported.toPath()));
	}
}
