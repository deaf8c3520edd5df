package fr.syronex.pantheon.ariane;

import fr.syronex.pantheon.ariane.model.graph.ThreadDirectoryExecution;
import fr.syronex.pantheon.ariane.model.graph.ThreadGraphExecution;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.Workspace;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Starts the program once for all the tests of a run, through Ariane.main, with preferences that
 * name the stand-in operator library of stubs/pandore and one graph named on the command line;
 * helpers to reach its window and to build, open and run graphs as the user does.
 */
public final class ArianeStart {

	/**
	 * Graphs and temporary graph files go under the user's home folder.
	 */
	public static final File HOME = new File(System.getProperty("user.home"));
	/** An empty graph, named on the command line. */
	public static final File GRAPH = new File(HOME, "start.aws");
	/** The stand-in library, at the root of the repository (the folder the build runs in). */
	public static final File LIBRARY = new File("stubs/pandore").getAbsoluteFile();

	private ArianeStart() {
	}

	/**
	 * Synchronized and guarded by the frame, so only the first caller starts the program and later
	 * ones reuse it.
	 */
	public static synchronized void ensureStarted() throws Exception {
		if (Ariane.getFrame() == null) {
			// The graph must exist before main opens it from the command line.
			writeGraph(GRAPH);
			// Overwrites the preferences file at the path ArianeSettings gives, before main reads
			// it.
			final File preferences = new File(ArianeSettings.getPreferencesFilename());
			preferences.getParentFile().mkdirs();
			Files.writeString(preferences.toPath(), "<Ariane><Preferences><OperatorLibraryDirectory>" + LIBRARY
					+ "</OperatorLibraryDirectory><UseOperatorLibrary>true</UseOperatorLibrary><Command.Visu>pvisu"
					+ "</Command.Visu><Command.Status>pstatus</Command.Status><TemporaryFileExtension>.pan"
					+ "</TemporaryFileExtension></Preferences></Ariane>");
			Ariane.main(new String[] { GRAPH.getAbsolutePath() });
		}
	}

	public static void writeGraph(final File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), graph("", ""));
	}

	/** Runs on the event dispatch thread (at once when already on it) and returns the result. */
	public static <T> T onEdt(final Callable<T> callable) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return callable.call();
		}
		// Carries the result out of the event thread.
		final AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(callable.call());
				} catch (final Exception e) {
					// Checked exceptions cannot leave a Runnable, so they are wrapped here and
					// unwrapped below.
					throw new CompletionException(e);
				}
			});
		} catch (final InvocationTargetException e) {
			// The caller gets the original exception, not the InvocationTargetException wrapper or
			// the CompletionException wrapper.
			final Throwable cause = e.getCause() instanceof CompletionException ? e.getCause().getCause() : e.getCause();
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw (Exception) cause;
		}
		return result.get();
	}

	/** The first component under the container that passes the test, or null. */
	private static Component find(final Container container, final Predicate<Component> test) {
		for (final Component component : container.getComponents()) {
			// Depth first. A matching container is returned without searching inside it.
			final Component found = test.test(component) ? component
					: component instanceof Container ? find((Container) component, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first component of that class under the container, or null. */
	public static <T> T find(final Container container, final Class<T> type) {
		return type.cast(find(container, type::isInstance));
	}

	/** The first button under the container whose text is that of the key, or null. */
	public static AbstractButton button(final Container container, final String key) {
		// Texts come from ArianeSettings.getString, so the search follows the texts the program
		// shows.
		return (AbstractButton) find(container, component -> component instanceof AbstractButton
				&& ArianeSettings.getString(key).equals(((AbstractButton) component).getText()));
	}

	/** The item of the frame's menu bar whose text is that of the key. */
	public static JMenuItem menuItem(final String key) {
		final String text = ArianeSettings.getString(key);
		for (int i = 0; i < Ariane.getFrame().getJMenuBar().getMenuCount(); i++) {
			final JMenu menu = Ariane.getFrame().getJMenuBar().getMenu(i);
			// getMenu gives null for a menu bar entry that is not a JMenu, and getItem gives null
			// for a separator.
			for (int j = 0; menu != null && j < menu.getItemCount(); j++) {
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
					return menu.getItem(j);
				}
			}
		}
		// A missing item fails the test at once instead of returning null.
		throw new AssertionError("no menu item " + text);
	}

	/** Clicks a menu item later, so that a modal dialog it opens does not block the caller. */
	public static void clickLater(final String key) {
		SwingUtilities.invokeLater(() -> menuItem(key).doClick());
	}

	/** Waits (5 s at most) for a showing window where the function finds something; returns it. */
	public static <T> T waitFor(final Function<Window, T> function, final String what) throws InterruptedException {
		// 100 rounds of 50 ms give the 5 s limit.
		for (int i = 0; i < 100; i++) {
			for (final Window window : Window.getWindows()) {
				// Hidden windows are skipped, so a dialog that was closed is not found again.
				final T found = window.isShowing() ? function.apply(window) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + what);
	}

	/** Waits (5 s at most) for a showing window of that class. */
	public static <T extends Window> T waitForWindow(final Class<T> type) throws InterruptedException {
		return waitFor(window -> type.isInstance(window) ? type.cast(window) : null, type.getSimpleName());
	}

	/** Waits for the file chooser of a dialog that a menu item opened. */
	public static JFileChooser waitForFileChooser() throws InterruptedException {
		return waitFor(window -> find(window, JFileChooser.class), "file chooser");
	}

	/** Chooses the file in the file chooser and waits for the end of the action that opened it. */
	public static void approve(final JFileChooser chooser, final File file) throws Exception {
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		// This empty task is queued behind any work the approval posted, so returning means that
		// work has run.
		onEdt(() -> null);
	}

	/** Waits (5 s at most) until the console shows the text; returns all it shows. */
	public static String console(final String expected) throws Exception {
		final JTextComponent console = (JTextComponent) find(workspace(),
				component -> "Console".equals(component.getClass().getSimpleName()));
		String text = "";
		// After 5 s the last text is returned without failing, so the caller must check it.
		for (int i = 0; i < 100 && !text.contains(expected); i++) {
			Thread.sleep(50);
			text = onEdt(() -> console.getDocument().getText(0, console.getDocument().getLength()));
		}
		return text;
	}

	public static Workspace workspace() {
		return Ariane.getPresenter().getWorkspace();
	}

	/** A new graph tab. */
	public static GraphPresenter newGraph() throws Exception {
		return onEdt(() -> {
			workspace().createNewGraph();
			return workspace().getCurrentGraph();
		});
	}

	/** Adds the item of the explorer tree with that name, as a drop does; returns it. */
	public static GraphItemModel add(final GraphPresenter graph, final String name) throws Exception {
		return onEdt(() -> {
			graph.addItemAtAbsolutePosition(Ariane.getPresenter().getTreeItemWithName(name),
					new Point(20 + 150 * graph.getListOfGraphItems().size(), 20));
			final List<GraphItemModel> items = graph.getListOfGraphItems();
			// The added item is taken to be the last one in the list.
			return items.get(items.size() - 1);
		});
	}

	/** Links an image output to an image input. */
	public static void link(final GraphItemModel from, final int output, final GraphItemModel to, final int input) {
		// Slot indexes start at 0; an index out of range throws.
		from.getOutputDataSlots().get(output).connectWith(to.getInputDataSlots().get(input));
	}

	public static void setParameters(final GraphItemModel item, final String... values) {
		for (int i = 0; i < values.length; i++) {
			// Values fill the parameter slots from the first; slots past the last value keep
			// theirs.
			item.getInputParameterSlots().get(i).setValue(values[i]);
		}
	}

	/** A saved graph. */
	public static String graph(final String items, final String connections) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Ariane><Graph><ItemList>" + items
				+ "</ItemList><ConnectionList>" + connections + "</ConnectionList></Graph></Ariane>\n";
	}

	/** An item of a saved graph, with its slot counts. */
	public static String item(final String tag, final int id, final String name, final String more,
			final int inputs, final int parameters, final int outputs) {
		// The x coordinate is 150 times the id, so item 2 sits at 300.
		return "<" + tag + "><NickName>" + name + "</NickName><Name>" + name + "</Name><Identifier>" + id
				+ "</Identifier><X-coordinate>" + (150 * id) + "</X-coordinate><Y-coordinate>20</Y-coordinate>"
				+ more + "<InputImages>" + inputs + "</InputImages><Parameters>" + parameters
				+ "</Parameters><OutputImages>" + outputs + "</OutputImages></" + tag + ">";
	}

	/** An operator of the stand-in library, found in the explorer tree by its name and category. */
	public static String operator(final int id, final String name, final String category, final int inputs,
			final int parameters, final int outputs) {
		return item("Operator", id, name, "<Category>" + category + "</Category>", inputs, parameters, outputs);
	}

	/** A link from an output of an item to an input of another; item 0 is the inside of a sub-graph. */
	private static String link(final int startId, final String startType, final int startIndex, final int endId,
			final String endType, final int endIndex) {
		return "<Connection><EndItemId>" + endId + "</EndItemId><EndSlotType>" + endType
				+ "</EndSlotType><EndSlotIndex>" + endIndex + "</EndSlotIndex><StartItemId>" + startId
				+ "</StartItemId><StartSlotType>" + startType + "</StartSlotType><StartSlotIndex>" + startIndex
				+ "</StartSlotIndex></Connection>";
	}

	/** An image link. */
	public static String image(final int startId, final int startIndex, final int endId, final int endIndex) {
		return link(startId, "OutSlotImage", startIndex, endId, "InSlotImage", endIndex);
	}

	/** A mask link, from the first image output to the mask of an item. */
	public static String mask(final int startId, final int endId) {
		return link(startId, "OutSlotImage", 0, endId, "InSlotMask", 0);
	}

	/** A value link, from a result to a parameter. */
	public static String result(final int startId, final int endId, final int endIndex) {
		return link(startId, "OutSlotResult", 0, endId, "InSlotParameter", endIndex);
	}

	/** The value typed in a parameter. */
	public static String value(final int endId, final int endIndex, final String value) {
		return "<Connection><EndItemId>" + endId + "</EndItemId><EndSlotType>InSlotParameter</EndSlotType>"
				+ "<EndSlotIndex>" + endIndex + "</EndSlotIndex><ParameterValue>" + value
				+ "</ParameterValue></Connection>";
	}

	/** The sub-graph of a composite item. */
	public static String subGraph(final String items, final String connections) {
		return "<SubGraph><ItemList>" + items + "</ItemList><ConnectionList>" + connections
				+ "</ConnectionList></SubGraph>";
	}

	/** Writes the graph in a file and opens it, as File > Open does; returns it. */
	public static GraphPresenter open(final String items, final String connections) throws Exception {
		// Created in the home folder and deleted when the JVM exits.
		final File file = File.createTempFile("graph", ".aws", HOME);
		file.deleteOnExit();
		Files.writeString(file.toPath(), graph(items, connections));
		return onEdt(() -> {
			Ariane.getPresenter().openFile(file.getPath());
			return workspace().getCurrentGraph();
		});
	}

	/** Selects the items (all when none is given) and runs them as the Execute button does; waits for the end. */
	public static void execute(final GraphPresenter graph, final GraphItemModel... items) throws Exception {
		onEdt(() -> {
			graph.unSelectAll();
			// List.of throws on a null item.
			for (final GraphItemModel item : items.length == 0 ? graph.getListOfGraphItems() : List.of(items)) {
				graph.addInSelection(item, true);
			}
			graph.startExecution();
			return null;
		});
		waitForRuns();
	}

	/** Waits (30 s at most each) for the executions that run. */
	public static void waitForRuns() throws InterruptedException {
		// Only threads alive at this moment are awaited. A run that outlasts 30 s is left running
		// without a failure.
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ThreadGraphExecution || thread instanceof ThreadDirectoryExecution) {
				thread.join(30000);
			}
		}
	}

	/** Closes the graph without asking to save it. */
	public static void close(final GraphPresenter graph) throws Exception {
		onEdt(() -> {
			// Clearing the modified flag stops close from asking to save; the result of close is
			// discarded.
			graph.setModified(false);
			return graph.close();
		});
	}
}
