package fr.syronex.pantheon.ariane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the program once for all the tests of a run, through Ariane.main, with one graph named on
 * the command line; helpers to reach its window.
 */
public final class ArianeStart {

	public static final File HOME = new File(System.getProperty("user.home"));
	/** An empty graph, named on the command line. */
	public static final File GRAPH = new File(HOME, "start.aws");

	private ArianeStart() {
	}

	public static synchronized void ensureStarted() throws Exception {
		if (!GRAPH.exists()) {
			writeGraph(GRAPH);
		}
		if (Ariane.getFrame() == null) {
			Ariane.main(new String[] { GRAPH.getAbsolutePath() });
		}
	}

	public static void writeGraph(final File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n<Ariane><Graph><ItemList></ItemList>"
				+ "<ConnectionList></ConnectionList></Graph></Ariane>\n");
	}

	/** Runs on the event dispatch thread and returns the result. */
	public static <T> T onEdt(final Callable<T> callable) throws Exception {
		final AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	/** The first component of that class under the container, or null. */
	public static <T> T find(final Container container, final Class<T> type) {
		for (final Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				final T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The item of the frame's menu bar whose text is that of the key. */
	public static JMenuItem menuItem(final String key) {
		final String text = ArianeSettings.getString(key);
		for (int i = 0; i < Ariane.getFrame().getJMenuBar().getMenuCount(); i++) {
			final JMenu menu = Ariane.getFrame().getJMenuBar().getMenu(i);
			for (int j = 0; menu != null && j < menu.getItemCount(); j++) {
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
					return menu.getItem(j);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Clicks a menu item later, so that a modal dialog it opens does not block the caller. */
	public static void clickLater(final String key) {
		SwingUtilities.invokeLater(() -> menuItem(key).doClick());
	}

	/** Waits (5 s at most) for a showing window of that class. */
	public static <T extends Window> T waitForWindow(final Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (final Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return type.cast(window);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}
}
