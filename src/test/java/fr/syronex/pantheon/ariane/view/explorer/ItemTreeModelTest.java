/*
 * Tests the explorer's tree of operators. One test swaps the operator library through the Options
 * > Configuration dialog, once by the Browse button and file chooser and once by a typed path
 * confirmed with the default button, and then restores the stub library. The others build a model
 * directly from the stub library's configuration file: one checks that a file without an operator
 * library is refused while the loaded operators stay, the other that name completion merges the
 * library and personal operators.
 */
package fr.syronex.pantheon.ariane.view.explorer;

import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.view.OperatorLibraryPathChooser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ItemTreeModelTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private static List<XMLElement> readStubLibrary() throws IOException {
		// The stub library keeps its settings in lib/ariane.cfg under the library folder.
		return ArianeSettings.readConfigurationFile(new File(ArianeStart.LIBRARY, "lib/ariane.cfg"));
	}

	/** Chooses the library folder with the Browse button of Options > Configuration, and applies it. */
	private static void chooseLibrary(final File folder) throws Exception {
		ArianeStart.clickLater("Menu.options.configuration");
		final OperatorLibraryPathChooser dialog = ArianeStart.waitForWindow(OperatorLibraryPathChooser.class);
		// Browse is queued with invokeLater because it opens a file chooser, which approve then
		// answers with the folder.
		SwingUtilities.invokeLater(() -> ArianeStart.button(dialog, "Ariane.browse").doClick());
		ArianeStart.approve(ArianeStart.waitForFileChooser(), folder);
		onEdt(() -> {
			ArianeStart.button(dialog, "OperatorLibraryPathChooser.button.apply.text").doClick();
			return null;
		});
		// An empty round trip through onEdt lets the event thread handle what the apply queued
		// before the caller reads the tree.
		onEdt(() -> null);
	}

	/** Types the library folder in the field of Options > Configuration, and applies it with Enter. */
	private static void typeLibrary(final File folder) throws Exception {
		ArianeStart.clickLater("Menu.options.configuration");
		final OperatorLibraryPathChooser dialog = ArianeStart.waitForWindow(OperatorLibraryPathChooser.class);
		onEdt(() -> {
			ArianeStart.find(dialog.getContentPane(), JTextField.class).setText(folder.getPath());
			// The default button applies the typed path, as Enter would.
			dialog.getRootPane().getDefaultButton().doClick();
			return null;
		});
		onEdt(() -> null);
	}

	@Test
	public void configurationReloadsTheExplorerWithTheOperatorsOfTheLibraryChosen() throws Exception {
		ArianeStart.ensureStarted();
		// Another library, written as the program writes its settings (under an enclosing root).
		final File other = _folder.newFolder();
		new File(other, "lib").mkdir();
		Files.writeString(new File(other, "lib/ariane.cfg").toPath(), "<Ariane><OperatorLibrary><Operator>"
				+ "<Category>Other</Category><Name>pother</Name><InputImages>3</InputImages></Operator>"
				+ "</OperatorLibrary></Ariane>");
		final ItemTreeModel tree = Ariane.getPresenter().getTree();
		try {
			chooseLibrary(other);
			// The library path stored is the chosen folder itself, not its lib subfolder.
			assertEquals(other.getPath(), ArianeSettings.getLibraryPath());
			// Operators of the stub library are gone, while the new file's operator gets its input
			// slots from InputImages (3 here).
			assertNull(tree.getItemEqualsTo("pthresholding"));
			assertEquals(3, tree.getTreeItem("pother", "Other").getNumberOfInputDataSlots());
			// loader is still found with no category, although the new file does not list it.
			assertNotNull(tree.getTreeItem("loader", null));
		} finally {
			// Restored in finally, so later tests find the stub library whatever the outcome.
			typeLibrary(ArianeStart.LIBRARY);
		}
		final TreeItem threshold = tree.getTreeItem("pthresholding", "Thresholding");
		assertEquals(2, threshold.getNumberOfParameterSlots());
		// The binary path joins the name and the argument template with &.
		assertEquals("pthresholding&[$p] [-m $m] [$i] [$o]", threshold.getBinaryPath());
	}

	@Test
	public void aFileWithoutOperatorLibraryIsRefusedAndTheOperatorsStay() throws IOException {
		final ItemTreeModel model = new ItemTreeModel();
		model.setCommonOperators(readStubLibrary());
		try {
			// A list whose root is a Graph element has no operator library, so it must throw;
			// reaching fail() means it was accepted.
			model.setCommonOperators(Arrays.asList(new XMLElement("Graph")));
			fail();
		} catch (final IOException e) {
			// The refused file did not clear the operators loaded before it.
			assertNotNull(model.getItemEqualsTo("pramp"));
		}
	}

	@Test
	public void completionGivesEachMatchingNameOnceInOrder() throws IOException {
		final ItemTreeModel model = new ItemTreeModel();
		model.setCommonOperators(readStubLibrary());
		// A personal operator of the same name as a library one.
		model.setUserOperatorTree(readStubLibrary());
		// Although pa matches twice in each source, each name comes back once, in alphabetical
		// order.
		assertEquals(Arrays.asList("paddcst", "paddimg"), model.getItemsWithNameStartingWith("pa"));
	}
}
