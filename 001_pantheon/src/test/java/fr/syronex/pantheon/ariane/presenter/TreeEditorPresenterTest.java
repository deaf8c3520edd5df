package fr.syronex.pantheon.ariane.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.tree.OperatorTreeItem;
import fr.syronex.pantheon.ariane.model.tree.SubroutineTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeModel;
import fr.syronex.pantheon.ariane.view.explorer.MutableTreeItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;

public class TreeEditorPresenterTest {

	private static MutableTreeItem leaf(final String name) {
		return new MutableTreeItem(new OperatorTreeItem(TreeItem.Item.OPERATOR, "Mine", name, "/opt/" + name + "&$i $o",
				name + ".html", "$p0:radius=3", 1, 2, 1), false);
	}

	@Test
	public void personalOperatorsAreSavedReadBackAndRemoved() throws IOException {
		final ItemTreeModel model = new ItemTreeModel();
		// As the operator tree editor does: edit a copy, then save it.
		final MutableTreeItem tree = (MutableTreeItem) model.getUserOperatorTree().clone();
		final MutableTreeItem category = new MutableTreeItem("Renamed", true);
		category.add(leaf("pblur"));
		category.add(leaf("psharp"));
		tree.add(category);
		final TreeEditorPresenter presenter = new TreeEditorPresenter(model);
		presenter.setAndSaveUserOperatorTree(tree);

		// A new start reads the personal operator file.
		final ItemTreeModel restarted = new ItemTreeModel();
		// The item takes the name of its category node.
		final TreeItem blur = restarted.getTreeItem("pblur", "Renamed");
		assertEquals("/opt/pblur&$i $o", blur.getBinaryPath());
		assertEquals("pblur.html", blur.getDocumentationURL());
		assertEquals("$p0:radius=3", blur.getSignature());
		assertEquals(2, blur.getNumberOfInputDataSlots());

		final MutableTreeItem edited = (MutableTreeItem) restarted.getUserOperatorTree().clone();
		((MutableTreeItem) edited.getChildAt(0)).remove(0);
		new TreeEditorPresenter(restarted).setAndSaveUserOperatorTree(edited);
		final ItemTreeModel again = new ItemTreeModel();
		assertNull(again.getItemEqualsTo("pblur"));
		assertEquals(1, again.getUserOperatorTreeAsList().size());
	}

	@Test
	public void subroutinesAreExportedAndImportedOnce() throws IOException {
		final XMLElement body = new XMLElement("MacroOperator");
		body.addChildren(new XMLElement("Name", "macro-operator"));
		body.addChildren(new XMLElement("SubGraph"));
		final ItemTreeModel model = new ItemTreeModel();
		model.addSubroutine(new SubroutineTreeItem(Arrays.asList(new XMLElement("Category", "Filters"),
				new XMLElement("Name", "smooth"), new XMLElement("Signature", "$p0:size=3"), body)));
		assertTrue(TreeEditorPresenter.saveSubroutineTree(model.getSubroutineTreeAsList()));

		// Export copies the subroutine file; import adds its subroutines, replacing those of the
		// same name and category.
		final File exported = File.createTempFile("subroutines", ".xml");
		exported.deleteOnExit();
		Files.copy(new File(ArianeSettings.getSubroutineFilename()).toPath(), exported.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		final ItemTreeModel other = new ItemTreeModel();
		other.setSubroutineTree(ArianeSettings.readConfigurationFile(exported));
		other.setSubroutineTree(ArianeSettings.readConfigurationFile(exported));
		assertEquals(1, other.getSubroutineTreeAsList().size());
		final SubroutineTreeItem smooth = (SubroutineTreeItem) other.getTreeItem("smooth", "Filters");
		assertEquals(TreeItem.Item.MACROOPERATOR, smooth.getType());
		assertEquals("$p0:size=3", smooth.getSignature());
		assertEquals("SubGraph", smooth.getBody().get(1).getName());
	}
}
