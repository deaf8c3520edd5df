package fr.syronex.pantheon.ariane.view.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ItemTreeModelTest {

	/** The stand-in operator library of the repository. */
	static List<XMLElement> readStubLibrary() throws IOException {
		return ArianeSettings.readConfigurationFile(new File("stubs/pandore/lib/ariane.cfg"));
	}

	@Test
	public void libraryOperatorsAreReplacedWhenTheLibraryChanges() throws IOException {
		final ItemTreeModel model = new ItemTreeModel();
		model.setCommonOperators(readStubLibrary());
		final TreeItem threshold = model.getTreeItem("pthresholding", "Thresholding");
		assertEquals(2, threshold.getNumberOfParameterSlots());
		assertEquals("pthresholding&[$p] [-m $m] [$i] [$o]", threshold.getBinaryPath());

		// Another library, written as the program writes its settings (under an enclosing root).
		final File other = File.createTempFile("ariane", ".cfg");
		other.deleteOnExit();
		Files.writeString(other.toPath(), "<Ariane><OperatorLibrary><Operator><Category>Other</Category>"
				+ "<Name>pother</Name><InputImages>3</InputImages></Operator></OperatorLibrary></Ariane>");
		model.setCommonOperators(ArianeSettings.readConfigurationFile(other));
		assertNull(model.getItemEqualsTo("pthresholding"));
		assertEquals(3, model.getTreeItem("pother", "Other").getNumberOfInputDataSlots());
		assertNotNull(model.getTreeItem("loader", null));
	}

	@Test
	public void aFileWithoutOperatorLibraryIsRefusedAndTheOperatorsStay() throws IOException {
		final ItemTreeModel model = new ItemTreeModel();
		model.setCommonOperators(readStubLibrary());
		try {
			model.setCommonOperators(Arrays.asList(new XMLElement("Graph")));
			fail();
		} catch (final IOException e) {
			assertNotNull(model.getItemEqualsTo("pramp"));
		}
	}

	@Test
	public void completionGivesEachMatchingNameOnceInOrder() throws IOException {
		final ItemTreeModel model = new ItemTreeModel();
		model.setCommonOperators(readStubLibrary());
		// A personal operator of the same name as a library one.
		model.setUserOperatorTree(readStubLibrary());
		assertEquals(Arrays.asList("paddcst", "paddimg"), model.getItemsWithNameStartingWith("pa"));
	}
}
