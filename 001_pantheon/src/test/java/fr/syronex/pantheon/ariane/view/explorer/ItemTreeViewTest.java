package fr.syronex.pantheon.ariane.view.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

public class ItemTreeViewTest {

	@Test
	public void searchSelectsTheNextMatchingItemAndGoesRound() throws IOException {
		final ItemTreeModel model = new ItemTreeModel();
		model.setCommonOperators(ItemTreeModelTest.readStubLibrary());
		final ItemTreeView view = new ItemTreeView(null, model);
		assertEquals("paddcst", view.selectNextItem("ADD").getName());
		assertEquals("paddimg", view.selectNextItem("add").getName());
		assertEquals("paddcst", view.selectNextItem("add").getName());
		assertEquals("paddcst", ((MutableTreeItem) view.getSelectionPath().getLastPathComponent()).toString());
		assertNull(view.selectNextItem("nothing like it"));
	}
}
