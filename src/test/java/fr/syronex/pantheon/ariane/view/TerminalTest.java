/*
 * Checks the main window's terminal: its completion helper and how its text area answers the paste
 * and cut keys. The terminal is found inside the workspace of the started application. Key
 * bindings are fired by looking them up in the area's own input map and action map, so no real key
 * events are sent.
 */
package fr.syronex.pantheon.ariane.view;

import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static org.junit.Assert.assertEquals;

import fr.syronex.pantheon.ariane.ArianeStart;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.BeforeClass;
import org.junit.Test;

/** The terminal of the main window, where items are added by name. */
public class TerminalTest {

	@BeforeClass
	public static void startAriane() throws Exception {
		ArianeStart.ensureStarted();
	}

	@Test
	public void completionKeepsAccentedLettersWhole() throws Exception {
		final Terminal terminal = ArianeStart.find(ArianeStart.workspace(), Terminal.class);
		// The first characters, é and è, differ, so nothing is common.
		assertEquals("", terminal.commonBaseName("\u00e9b", "\u00e8b"));
		// é then b are shared, so the result is the shorter name "éb", its accented letter kept
		// whole.
		assertEquals("\u00e9b", terminal.commonBaseName("\u00e9bc", "\u00e9b"));
	}

	@Test
	public void cutAndPasteKeysLeaveTheCommandLineAndTheOutput() throws Exception {
		final Terminal terminal = ArianeStart.find(ArianeStart.workspace(), Terminal.class);
		final JTextArea area = ArianeStart.find(terminal, JTextArea.class);
		// The clipboard holds other text, so any paste that reached the area would show in the
		// final check.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("pasted"), null);
		// The menu shortcut modifier depends on the platform, so paste and cut use the one this
		// platform binds.
		final int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		onEdt(() -> {
			// Clearing first makes the command line exactly "pa" before the keys are tried.
			terminal.clear();
			terminal.addCharacter('p');
			terminal.addCharacter('a');
			for (final KeyStroke key : new KeyStroke[] { KeyStroke.getKeyStroke(KeyEvent.VK_V, menu),
					KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_DOWN_MASK),
					KeyStroke.getKeyStroke(KeyEvent.VK_X, menu),
					KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK) }) {
				// The prompt is selected, as a drag of the mouse over it does.
				area.select(0, 2);
				// A keystroke with no binding in the area has no action and is skipped.
				final Action action = area.getActionMap().get(area.getInputMap().get(key));
				if (action != null) {
					action.actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, null));
				}
			}
			terminal.addCharacter('d');
			return null;
		});
		// None of the four keys changed anything: "pa" plus the typed d gives "pad", and the area
		// still starts with its "$ " prompt.
		assertEquals("pad", terminal.getCommandLine());
		assertEquals("$ pad", area.getText());
	}
}
