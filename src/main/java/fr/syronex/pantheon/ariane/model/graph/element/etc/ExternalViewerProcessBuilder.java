package fr.syronex.pantheon.ariane.model.graph.element.etc;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.ImageFileUtils;
import fr.syronex.pantheon.ariane.UserPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a data file in an external program: the text editor of the
 * preferences for a text file, the visualisation command otherwise.
 */
public final class ExternalViewerProcessBuilder {

	private final File _file;

	/**
	 * @param file The data file to show.
	 */
	public ExternalViewerProcessBuilder(File file) {
		// The file need not exist yet; start checks it on every call.
		_file = file;
	}

	/**
	 * Starts the program on the file. A start failure is written to the console.
	 */
	public void start() {
		// Only IOException is caught here; any other exception from the checks or the start
		// reaches the caller.
		try {
			List<String> commandLine = new ArrayList<String>();
			// A missing file is not treated as text, so it goes to the file viewer.
			if (_file.exists() && ImageFileUtils.isText(_file, false)) { // if outfile is type text
				String editorCommand = UserPreferences.getTextEditorPath();
				// With no text editor configured, nothing is opened and no message is shown.
				if (editorCommand == null || editorCommand.isEmpty()) return;
				commandLine.add(editorCommand);
			} else {
				commandLine.add(UserPreferences.getVisuCommandPath()); // File viewer
			}
			// The file is passed as the last command argument, after the editor or viewer.
			commandLine.add(_file.getPath());
			new OperatorProcessBuilder(commandLine).start();
		} catch (IOException e) {
			// Only an IOException from start is reported, along with the path.
			Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Slot.error5") + _file.getPath());
		}
	}
}
