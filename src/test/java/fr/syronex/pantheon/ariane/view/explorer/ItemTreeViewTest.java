/*
 * Opens the explorer's search dialog and checks that each Find selects the next operator whose
 * name contains the text, whatever its case, that it wraps round to the first match, and that it
 * keeps the selection when nothing matches.
 */
package fr.syronex.pantheon.ariane.view.explorer;

import static fr.syronex.pantheon.ariane.ArianeStart.button;
import static fr.syronex.pantheon.ariane.ArianeStart.find;
import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static org.junit.Assert.assertEquals;

import fr.syronex.pantheon.ariane.ArianeStart;

import javax.swing.JTextField;

import org.junit.Test;

public class ItemTreeViewTest {

	@Test
	public void searchSelectsTheNextMatchingItemAndGoesRound() throws Exception {
		ArianeStart.ensureStarted();
		final ItemTreeView view = find(ArianeStart.workspace(), ItemTreeView.class);
		onEdt(() -> {
			// Clearing the selection makes the first search start from the top of the tree.
			view.clearSelection();
			return null;
		});
		ArianeStart.clickLater("Explorer.menuitem.search");
		final SearchDialog dialog = ArianeStart.waitForWindow(SearchDialog.class);
		try {
			assertEquals("paddcst", search(view, dialog, "ADD"));
			assertEquals("paddimg", search(view, dialog, "add"));
			// After paddimg, the last match, the search goes round to paddcst.
			assertEquals("paddcst", search(view, dialog, "add"));
			// No match: the selection stays.
			assertEquals("paddcst", search(view, dialog, "nothing like it"));
		} finally {
			// Cancel closes the dialog even when an assertion fails.
			onEdt(() -> {
				button(dialog, "button.cancel.text").doClick();
				return null;
			});
		}
	}

	/** Types the text in the search dialog and clicks Find; returns the name selected in the explorer. */
	private static String search(final ItemTreeView view, final SearchDialog dialog, final String text)
			throws Exception {
		return onEdt(() -> {
			find(dialog.getContentPane(), JTextField.class).setText(text);
			button(dialog, "Console.button.find.text").doClick();
			// The selected node's string is the operator's name.
			return view.getSelectionPath().getLastPathComponent().toString();
		});
	}
}
