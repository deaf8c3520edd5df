/*
 * Drives the running application's workspace through its menus and presenter, with each action and
 * each read of the result done on the Swing event thread through onEdt. The tests check that the
 * File commands create, close and reopen graphs and that a confirmed quit deletes temporary files
 * and writes the recent files into the preferences file. They check that Help shows the manual in
 * the built-in viewer, or passes it to the browser command set in the preferences. They also cover
 * the About box and the console, whose messages carry their error code and whose search dialog
 * closes with Escape.
 */
package fr.syronex.pantheon.ariane.view;

import static fr.syronex.pantheon.ariane.ArianeStart.GRAPH;
import static fr.syronex.pantheon.ariane.ArianeStart.HOME;
import static fr.syronex.pantheon.ariane.ArianeStart.clickLater;
import static fr.syronex.pantheon.ariane.ArianeStart.find;
import static fr.syronex.pantheon.ariane.ArianeStart.menuItem;
import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static fr.syronex.pantheon.ariane.ArianeStart.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.swingext.GDialog;
import fr.syronex.pantheon.swingext.HTMLDocumentViewer;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;

import org.junit.Before;
import org.junit.Test;

public class WorkspaceTest {

	private Workspace _workspace;

	@Before
	public void start() throws Exception {
		// Runs before each test, and the workspace is read again each time from the presenter.
		ArianeStart.ensureStarted();
		_workspace = Ariane.getPresenter().getWorkspace();
	}

	@Test
	public void fileMenuCreatesOpensClosesAndQuitSavesAndCleans() throws Exception {
		// A new graph becomes the current one, and it takes the default file name from the
		// settings.
		final GraphPresenter created = onEdt(() -> {
			menuItem("Menu.file.new").doClick();
			return _workspace.getCurrentGraph();
		});
		assertEquals(ArianeSettings.getString("defaultfilename"), created.getName());
		// Closing the new graph makes some other graph current, or none, so the current graph can
		// no longer be the one just created.
		assertNotEquals(created, onEdt(() -> {
			menuItem("Menu.file.close").doClick();
			return _workspace.getCurrentGraph();
		}));
		// After Close All there is no current graph, so GRAPH is no longer reported as loaded.
		assertNull(onEdt(() -> {
			menuItem("Menu.file.closeAll").doClick();
			return _workspace.getCurrentGraph();
		}));
		assertFalse(_workspace.isGraphAlreadyLoaded(GRAPH.getPath()));

		onEdt(() -> {
			// The graph is opened by its absolute path, yet isGraphAlreadyLoaded finds it by
			// GRAPH.getPath(), and it heads the recent-file list.
			Ariane.getPresenter().openFile(GRAPH.getAbsolutePath());
			return null;
		});
		assertTrue(_workspace.isGraphAlreadyLoaded(GRAPH.getPath()));
		assertEquals(GRAPH.getAbsolutePath(), Workspace.getRecentProjectFilenames().get(0));

		// A temporary file named as the program names its own; a confirmed quit must delete it.
		final File temporary = new File(UserPreferences.getTemporaryDirectory(), UserPreferences.createTemporaryName(0, 0, 0));
		temporary.createNewFile();
		// With nothing left to save, the quit is confirmed, and as a side effect the temporary
		// file is removed and the preferences, holding the recent file, are written.
		assertTrue(onEdt(_workspace::isQuitConfirmed));
		assertFalse(temporary.exists());
		assertTrue(Files.readString(new File(ArianeSettings.getPreferencesFilename()).toPath()).contains(GRAPH.getAbsolutePath()));
		// Reopens GRAPH, so the shared application again holds it after the Close All above.
		onEdt(() -> {
			Ariane.getPresenter().openFile(GRAPH.getAbsolutePath());
			return null;
		});
	}

	@Test
	public void helpShowsTheManualInTheBuiltInViewerOrTheWebBrowserOfThePreferences() throws Exception {
		// An empty browser path makes Help use the built-in viewer.
		UserPreferences.setWebBrowserPath("");
		assertTrue(showPage(() -> menuItem("Menu.help.help").doClick()).endsWith("/doc/manual.html"));
		// An operator's page that is missing: the page telling so.
		assertTrue(showPage(() -> Ariane.getPresenter().displayLibraryDocumentationPage("none", "none.html"))
				.endsWith("/doc/item.html"));

		// A shell script that writes its first argument, the page it is asked to show, into
		// browsed.txt.
		final File browser = new File(HOME, "browser.sh");
		final File browsed = new File(HOME, "browsed.txt");
		// The old output is deleted so that the wait below starts from an empty file.
		browsed.delete();
		Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" > " + browsed.getAbsolutePath() + "\n");
		browser.setExecutable(true);
		UserPreferences.setWebBrowserPath(browser.getAbsolutePath());
		try {
			onEdt(() -> {
				menuItem("Menu.help.help").doClick();
				return null;
			});
			// The browser runs as a separate process, so the output is polled for at most 100 × 50
			// ms, that is 5 seconds.
			for (int i = 0; i < 100 && browsed.length() == 0; i++) {
				Thread.sleep(50);
			}
			assertTrue(Files.readString(browsed.toPath()).trim().endsWith("manual.html"));
		} finally {
			// Resets the preference even on failure, so later tests get the built-in viewer again.
			UserPreferences.setWebBrowserPath("");
		}
	}

	@Test
	public void aboutBoxOpensAndConsoleShowsErrorsWithTheirCode() throws Exception {
		// The click is queued instead of run through onEdt, and waitForWindow then picks up the
		// About box it opens.
		clickLater("Menu.help.about");
		final AboutBox about = waitForWindow(AboutBox.class);
		assertEquals(ArianeSettings.getString("AboutBox.title"), about.getTitle());
		onEdt(() -> {
			about.dispose();
			return null;
		});

		Ariane.getPresenter().printErrorMessage(ArianeSettings.ErrorCode.MISSING_FILE, "Loader", 3, "no file");
		Ariane.getPresenter().printWarning("take care");
		final String text = ArianeStart.console("take care");
		// Expected line for an error: the source, then the number in parentheses, then the error
		// label followed by # and the code's ordinal, then the message, for example "Loader (3):
		// …#n: no file".
		assertTrue(text, text.contains("Loader (3): " + ArianeSettings.getString("error") + "#"
				+ ArianeSettings.ErrorCode.MISSING_FILE.ordinal() + ": no file"));
		assertTrue(text, text.contains(ArianeSettings.getString("warning") + "take care"));

		// The search dialog of the console's popup menu closes with Escape.
		final Console console = find(_workspace, Console.class);
		onEdt(() -> {
			// A right-button press flagged as a popup trigger at (5, 5) opens the console's popup
			// menu, which is then the first element of the selected menu path.
			console.dispatchEvent(new MouseEvent(console, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true,
					MouseEvent.BUTTON3));
			final JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			ArianeStart.button(popup, "Console.menuitem.search.text").doClick();
			return null;
		});
		final GDialog search = waitForWindow(GDialog.class);
		onEdt(() -> {
			// Looks up the action that the root pane binds to Escape and runs it directly, as the
			// key press would.
			final Object escape = search.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			search.getRootPane().getActionMap().get(escape).actionPerformed(null);
			return null;
		});
		assertFalse(search.isShowing());
	}

	/** Shows a page and returns the address the built-in viewer shows. */
	private static String showPage(final Runnable display) throws Exception {
		// Runs the display action on the event thread, then waits for the viewer window it opens.
		onEdt(() -> {
			display.run();
			return null;
		});
		final HTMLDocumentViewer viewer = waitForWindow(HTMLDocumentViewer.class);
		try {
			// The string form of the page URL loaded in the viewer's editor pane, for example one
			// ending with /doc/manual.html.
			return onEdt(() -> find(viewer.getContentPane(), JEditorPane.class).getPage().toString());
		} finally {
			// Disposed in finally even when the lookup fails, so later waitForWindow calls do not
			// pick up a leftover viewer.
			onEdt(() -> {
				viewer.dispose();
				return null;
			});
		}
	}
}
