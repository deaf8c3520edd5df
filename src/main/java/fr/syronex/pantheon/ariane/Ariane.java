package fr.syronex.pantheon.ariane;

import fr.syronex.pantheon.ariane.presenter.Presenter;
import fr.syronex.pantheon.ariane.view.ArianeFrame;
import fr.syronex.pantheon.ariane.view.SplashScreen;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeModel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Starts Ariane: the main window with the graphs named on the command line, or, with
 * <code>-g script graph.aws</code>, the script of a graph written without any window.
 */
public final class Ariane {

	/** The main window; null when no window is opened (script generation). */
	private static ArianeFrame _frame;

	/** The presenter of the whole program. */
	private static Presenter _presenter;

	/**
	 * Class set as a utility class.
	 */
	private Ariane() {
	}

	/**
	 * Get the main window.
	 * 
	 * @return The frame of Ariane.
	 */
	public static ArianeFrame getFrame() {
		return _frame;
	}

	/**
	 * Get the presenter of the program.
	 * 
	 * @return The presenter, which reaches the workspace and the item tree.
	 */
	public static Presenter getPresenter() {
		return _presenter;
	}

	/**
	 * Starts the program.
	 * 
	 * @param args Graph files to open, or <code>-g script graph.aws</code> to write the script of
	 *             the graph (its suffix picks the language) without opening a window.
	 */
	public static void main(final String[] args) {
		// Script mode is chosen only when "-g" is the first argument. Anywhere else it is taken as
		// a graph file name.
		if (args.length > 0 && "-g".equals(args[0])) {
			// The console of the workspace keeps a thread alive, so the program always ends here.
			int status = 1;
			try {
				// If generation throws, the trace is printed and the status stays 1.
				status = generateScript(args);
			} catch (final RuntimeException e) {
				e.printStackTrace();
			}
			System.exit(status);
		}
		// The window's steps run on the event dispatch thread, which paints the splash screen
		// between them; main returns once the window shows.
		try {
			start(Arrays.asList(args));
		} catch (final InterruptedException | InvocationTargetException e) {
			// When a step throws on the event dispatch thread, the InvocationTargetException is
			// unwrapped so the real cause is rethrown. An interruption has no cause, so it is
			// wrapped itself.
			throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
		}
	}

	/**
	 * Opens the main window.
	 * 
	 * @param graphFilenames Graph files to display in tabs.
	 */
	private static void start(final List<String> graphFilenames)
			throws InterruptedException, InvocationTargetException {
		// Defaults come first, because loading the preference file derives from the default font
		// and reads integers that must already be stored.
		UserPreferences.initializePreferencesWithDefaultValues();

		final SplashScreen splash = new SplashScreen(ArianeSettings.getIcon("splash.png"));
		splash.setVisible(true);

		// Messages of the steps before the console exists are kept and printed once it does.
		final List<String> errors = new ArrayList<>();
		splash.showProgress(ArianeSettings.getString("Ariane.splash.preferences"), 10);
		loadUserPreferences(errors);

		SwingUtilities.invokeAndWait(() -> {
			_frame = new ArianeFrame();
			// This runs before the item tree, the presenter and the workspace components are
			// built.
			_frame.installLookAndFeel();
		});

		splash.showProgress(ArianeSettings.getString("Ariane.splash.operators"), 30);
		// The item tree is built off the event dispatch thread. Its reading errors are kept rather
		// than shown, since the console does not exist yet.
		final ItemTreeModel itemTreeModel = new ItemTreeModel();
		errors.addAll(itemTreeModel.getReadingErrors());

		splash.showProgress(ArianeSettings.getString("Ariane.splash.workspace"), 60);
		SwingUtilities.invokeAndWait(() -> {
			_presenter = new Presenter(itemTreeModel);
			for (final String error : errors) {
				_presenter.printErrorMessage(error);
			}
			// The presenter's content must exist before the frame is filled from it and before the
			// workspace builds the menu bar.
			_presenter.initContent();
			_frame.initFrame(_presenter);
			_frame.setJMenuBar(_presenter.getWorkspace().buildMenuBar());
			_frame.restoreFrameSize();
		});

		splash.showProgress(ArianeSettings.getString("Ariane.splash.graphs"), 90);
		// Graphs are opened only once the frame and the presenter are fully set up.
		SwingUtilities.invokeAndWait(() -> _presenter.display(graphFilenames));

		splash.showProgress("", 100);
		SwingUtilities.invokeAndWait(() -> {
			_frame.setVisible(true);
			// The dividers are placed once the frame has its size.
			_presenter.restoreSplitPanesLocation();
			// The splash screen is disposed only after the frame shows, so a window is always on
			// screen.
			splash.dispose();
		});
	}

	/**
	 * Writes the script of a graph without opening a window.
	 * 
	 * @param args <code>-g script graph.aws</code>
	 * @return The exit status: 0 when the script is written, 1 otherwise.
	 */
	private static int generateScript(final String[] args) {
		// Exactly three arguments are needed: the flag, the script file and the graph file.
		if (args.length != 3) {
			System.err.println("Usage: ariane [graph.aws ...] | -g script.{cpp,bat,pl,py} graph.aws");
			return 1;
		}
		UserPreferences.initializePreferencesWithDefaultValues();
		final List<String> errors = new ArrayList<>();
		loadUserPreferences(errors);
		final ItemTreeModel itemTreeModel = new ItemTreeModel();
		errors.addAll(itemTreeModel.getReadingErrors());
		// No frame is created in this mode, so getFrame stays null for the whole run.
		_presenter = new Presenter(itemTreeModel);
		for (final String error : errors) {
			System.err.println(ArianeSettings.getString("error") + error);
		}
		// The script file is args[1]. The graph file is passed as a one-element list.
		if (_presenter.generatesScriptCodeFromCurrentGraph(args[1], Arrays.asList(args[2]))) {
			return 0;
		}
		System.err.println(ArianeSettings.getString("error") + ArianeSettings.getString("Ariane.generation.error")
				+ " " + args[1] + " (" + args[2] + ")");
		return 1;
	}

	/**
	 * Reads the preference file, when there is one.
	 * 
	 * @param errors Where the reading error is kept.
	 */
	private static void loadUserPreferences(final List<String> errors) {
		// The file lies in the ".ariane" folder of the user's home directory.
		final File file = new File(ArianeSettings.getPreferencesFilename());
		// The file does not exist until the preferences are saved once.
		if (file.exists()) {
			ArianeSettings.readConfigurationFile(file, UserPreferences::load, errors);
		}
	}
}
