package fr.syronex.pantheon.ariane;

import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.model.xml.XMLFileOutputStream;
import fr.syronex.pantheon.ariane.view.Workspace;
import fr.syronex.pantheon.ariane.view.graph.GraphView;
import fr.syronex.pantheon.ariane.view.graph.element.etc.ControlColor;
import fr.syronex.pantheon.ariane.view.graph.element.etc.ControlStructureColor;
import fr.syronex.pantheon.ariane.view.graph.element.etc.DataFileColor;
import fr.syronex.pantheon.ariane.view.graph.element.etc.NoteColor;
import fr.syronex.pantheon.ariane.view.graph.element.etc.OperatorColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ToolTipManager;

/**
 * User parameters stored and managed by Ariane.
 */
public final class UserPreferences {
	// Keys used to map properties
	// Configurable by user
	private static final String UNDO_HISTORY_SIZE = "UndoHistorySize";
	private static final String USE_OPERATOR_LIBRARY = "UseOperatorLibrary";
	private static final String PREFERRED_BINARY_DIRECTORY = "BinaryDirectory";
	private static final String LANGUAGE = "Language";
	private static final String FRAME_SIZE = "Frame.Size";
	private static final String TEXT_EDITOR = "TextEditor";
	private static final String USE_TOOLTIP = "UseToolTip";
	private static final String WEB_BROWSER = "WebBrowser";
	private static final String PREFERRED_FILE_DIRECTORY = "FileDirectory";
	private static final String FONT_SIZE = "FontSize";
	private static final String CODE_GENERATOR_PREFERENCE = "CodeGenerator.Preference";

	// Temporary file properties
	private static final String TEMPORARY_FILE_EXTENSION = "TemporaryFileExtension";

	// State saved at the exit of Ariane
	private static final String FRAME_MAXIMIZED = "Frame.Maximized";
	private static final String SPLITPANE_H1_RATIO = "SplitPane.H1.Ratio";
	private static final String SPLITPANE_H2_RATIO = "SplitPane.H2.Ratio";
	private static final String SPLITPANE_V1_RATIO = "SplitPane.V1.Ratio";
	private static final String SPLITPANE_V2_RATIO = "SplitPane.V2.Ratio";

	// Keys used for advanced configuration
	private static final String COMMAND_STATUS = "Command.Status";
	private static final String COMMAND_VISU = "Command.Visu";
	private static final String DATAFILE_COLOR = "Datafile.Color";
	private static final String OPERATOR_COLOR = "Operator.Color";
	private static final String CONTROL_COLOR = "Control.Color";
	private static final String COMPOSITE_COLOR = "Composite.Color";
	private static final String NOTE_COLOR = "Note.Color";
	private static final String DATA_LINK_COLOR = "Image.Link.Color";
	private static final String VALUE_LINK_COLOR = "Value.Link.Color";
	private static final String MASK_LINK_COLOR = "Mask.Link.Color";

	// Command used to view the status files of an analysis.
	private static String _commandStatus = "";

	// Command used to preview results using an external image viewer.
	private static String _commandVisu = "";

	// Directory where to temporary save data (temporary images).
	private static String _temporaryDirectory;

	// The current directory is used as the default folder to save the current
	// project and also as the default folder to load and save the XML file.
	private static String _currentDirectory;

	// Extension of temporary files (that stores data for run-time engine).
	private static String _temporaryFileExtension = ".tmp";

	// Prefix of temporary file.
	private static final String TEMPORARY_FILE_PREFIX = "data";

	// Preferred language
	private static Locale _locale;

	// Default font (for GUI display)
	private static Font _defaultFont;

	// Map containing user preferences
	private static final Map<String, Object> PREFERENCES = new HashMap<>();

	// Tells if this program is a Pandore graph generator ?
	private static boolean _pandore;

	/**
	 * Class set as a utility class.
	 */
	private UserPreferences() {
	}

	/**
	 * Set default values of all variables managing user preferences.
	 */
	public static void initializePreferencesWithDefaultValues() {
		// The font size must be stored before _defaultFont is created, since getDefaultFontSize
		// reads it from the map. The locale is set before the font, and the font before any
		// preferences are loaded, because loading derives from this font.
		putDimension(new Dimension(1000, 660));
		putInt(SPLITPANE_H1_RATIO, 436);
		putInt(SPLITPANE_V1_RATIO, 232);
		putInt(SPLITPANE_H2_RATIO, 433);
		putInt(SPLITPANE_V2_RATIO, 584);
		putInt(CODE_GENERATOR_PREFERENCE, 0);
		putBoolean(USE_OPERATOR_LIBRARY, true);
		putBoolean(USE_TOOLTIP, true);
		putInt(UNDO_HISTORY_SIZE, 200);
		putInt(FONT_SIZE, 10);
		setDefaultLocale();
		_defaultFont = new Font("Arial", Font.PLAIN, getDefaultFontSize());
		setCurrentDirectory(System.getProperty("user.dir") + File.separator);

		// If the system temporary directory is missing or not writable, _temporaryDirectory stays
		// unset until a loaded preference supplies one.
		try {
			setTemporaryDirectoryBase(getSystemTemporaryDirectory());
		} catch (final IOException e) {
			// ignore exception
		}
	}

	/**
	 * Set area where to store temporary files.
	 * 
	 * @param directory Directory where to save temporary images.
	 */
	public static void setTemporaryDirectoryBase(final String directory) throws IOException {
		// createTemporaryFolder appends "ariane" directly to the given path, so the trailing
		// separator must be present first.
		if (directory.endsWith(File.separator)) {
			createTemporaryFolder(directory);
		} else {
			createTemporaryFolder(directory + File.separator);
		}
	}

	/**
	 * Get area where to store temporary files.
	 * 
	 * @return Directory where to save temporary images.
	 */
	public static String getTemporaryDirectoryBase() {
		// _temporaryDirectory always ends with a separator, and File drops it, so getParent yields
		// the base folder. For example, "/tmp/ariane3/" gives "/tmp" and the method returns
		// "/tmp/". The temporary folder must already have been created, since _temporaryDirectory
		// is read as is.
		final File file = new File(_temporaryDirectory);
		return file.getParent() + File.separator;
	}

	/**
	 * Set font size used for display and various components.
	 * 
	 * @param fontSize Font size (in number of points using Point instance).
	 */
	public static void setDefaultFontSize(final int fontSize) {
		// This updates only the stored size; the font from getDefaultFont keeps its previous size.
		putInt(FONT_SIZE, fontSize);
	}

	/**
	 * Get font size used for display.
	 * 
	 * @return Font size (in number of points using Point instance).
	 */
	public static int getDefaultFontSize() {
		return getInt(FONT_SIZE);
	}

	/**
	 * Get the default font used in the GUI.
	 * 
	 * @return Default font of all graphical widgets.
	 */
	public static Font getDefaultFont() {
		return _defaultFont;
	}

	/**
	 * Get directory to save temporary data.
	 * 
	 * @return Path to the directory were data are temporary stored.
	 */
	public static String getTemporaryDirectory() {
		return _temporaryDirectory;
	}

	/**
	 * Create a new temporary filename.
	 * 
	 * @param graphIndex Index of the graph in the workspace.
	 * @param portIndex  Index of the item in the graph.
	 * @param slotIndex  Index of the slot of the port
	 * @return Name of the temporary filename.
	 */
	public static String createTemporaryName(final int graphIndex, final int portIndex, final int slotIndex) {
		// For example, graph 2, port 5, slot 0 with ".tmp" gives "data_2_5_0.tmp".
		// deleteTemporaryFiles recognises files only by this prefix and the current extension.
		return TEMPORARY_FILE_PREFIX + "_" + graphIndex + "_" + portIndex + "_" + slotIndex + _temporaryFileExtension;
	}

	/**
	 * Get the prefix of temporary filenames.
	 * 
	 * @return Prefix of temporary files.
	 */
	public static String getTemporaryFilePrefix() {
		return TEMPORARY_FILE_PREFIX;
	}

	/**
	 * Get the extension (suffix) of temporary filenames.
	 * 
	 * @return Extension of temporary files.
	 */
	public static String getTemporaryFileExtension() {
		return _temporaryFileExtension;
	}

	/**
	 * Set the extension of temporary filenames.
	 * 
	 * @param extension Extension given to image data in temporary files.
	 */
	public static void setTemporaryFileExtension(final String extension) {
		_temporaryFileExtension = extension;
	}

	/**
	 * Get the current locale used by Ariane.
	 * 
	 * @return Current locale. The mode of visualization of some measures like dates
	 *         or decimal values is customized using the default locale.
	 */
	public static Locale getCurrentLocale() {
		return _locale;
	}

	/**
	 * Set the state of the tooltip manager.
	 * 
	 * @param mode Set the tooltip mode.
	 */
	public static void setToolTipState(final boolean mode) {
		putBoolean(USE_TOOLTIP, mode);
		// The change applies at once, and to every component, through Swing's shared tooltip
		// manager.
		ToolTipManager.sharedInstance().setEnabled(mode);
	}

	/**
	 * Get information about the state of the tooltip manager.
	 * 
	 * @return State of the tooltip manager.
	 */
	public static boolean isToolTipEnabled() {
		return getBoolean(USE_TOOLTIP);
	}

	/**
	 * Set command used to visualize the results of an analysis (result images).
	 * 
	 * @param cmd Visualization command (executable name or full path).
	 */
	public static void setCommandVisu(final String cmd) {
		// The command is trimmed so that a whitespace-only value counts as empty and is not saved.
		// A null argument throws.
		_commandVisu = cmd.trim();
	}

	/**
	 * Get the command used to visualize the results of an analysis (result images).
	 * 
	 * @return Visualization command (executable name or full path).
	 */
	public static String getCommandVisu() {
		return _commandVisu;
	}

	/**
	 * Set command used to visualize the results of an analysis (status files).
	 * 
	 * @param cmd Name of the command to run to visualize the result status files.
	 */
	public static void setCommandStatus(final String cmd) {
		_commandStatus = cmd.trim();
	}

	/**
	 * Get the command used to visualize the results of an analysis (status files).
	 * 
	 * @return Name of the command to run to visualize the result status files.
	 */
	public static String getCommandStatus() {
		return _commandStatus;
	}

	/**
	 * Change the current language used by GUI.
	 * 
	 * @param newLanguage New language, encoded using string like "English" or
	 *                    "Français".
	 */
	public static void changeLanguage(final String newLanguage) {
		final String currLanguage = get(LANGUAGE);
		// The presenter is notified only on an actual change. LANGUAGE must already be set, which
		// setDefaultLocale does during initialisation.
		if (!currLanguage.equals(newLanguage)) {
			setLocale(newLanguage);
			Ariane.getPresenter().changeLanguage();
		}
	}

	/**
	 * Get current language as a string readable by humain (like English or
	 * Francais).
	 * 
	 * @return Language currently used by the graphical user interface.
	 */
	public static String getLanguage() {
		return get(LANGUAGE);
	}

	/**
	 * Get size of undo history.
	 * 
	 * @return Maximal number of actions related to the undo feature.
	 */
	public static int getHistorySize() {
		return getInt(UNDO_HISTORY_SIZE);
	}

	/**
	 * Set size of undo history.
	 * 
	 * @param size Maximal number of actions related to the undo feature.
	 */
	public static void setHistorySize(final int size) {
		putInt(UNDO_HISTORY_SIZE, size);
	}

	/**
	 * Get the path of the web browser used to browse to locate Ariane on the web
	 * (project web page).
	 * 
	 * @return Path of the web browser command.
	 */
	public static String getWebBrowserPath() {
		return get(WEB_BROWSER);
	}

	/**
	 * Set the path of the web browser used by Ariane to show web pages.
	 * 
	 * @param newBrowser Path to the new web browser (including the browser command,
	 *                   like "firefox", "chrome", "safari", "iexplorer", "iceweasel"
	 *                   or "konqueror").
	 */
	public static void setWebBrowserPath(final String newBrowser) {
		put(WEB_BROWSER, newBrowser);
	}

	/**
	 * Get the path of the text editor (used to read / edit text files).
	 * 
	 * @return Path to the text editor.
	 */
	public static String getTextEditorPath() {
		return get(TEXT_EDITOR);
	}

	/**
	 * Set the path of the text editor.
	 * 
	 * @param newEditor Path to the new text editor.
	 */
	public static void setTextEditorPath(final String newEditor) {
		put(TEXT_EDITOR, newEditor);
	}

	/**
	 * Get path to the Pandore binary directory (used to find Pandore operators).
	 * 
	 * @return Path to a directory where Pandore binary executables are stored.
	 */
	public static String getPreferredBinaryDirectory() {
		return get(PREFERRED_BINARY_DIRECTORY);
	}

	/**
	 * Set path to the operator binary directory. If you plan to use Ariane to only
	 * load Ariane graphs without any execution and without generation of any code,
	 * you do not need to set this directory (but in this case you will not be able
	 * to execute any application using Ariane).
	 * 
	 * @param path Path to binaries of the lowest level language (can be C++, C or
	 *             any language used to implement legacy code).
	 */
	public static void setBinaryDirectory(final String path) {
		// A blank path is stored as null, so the preference is left out of the saved file and
		// getAbsoluteBinary skips the preferred directory.
		if (path.trim().isEmpty()) {
			put(PREFERRED_BINARY_DIRECTORY, null);
		} else {
			put(PREFERRED_BINARY_DIRECTORY, path.trim());
		}
	}

	/**
	 * Read using configuration file if Ariane must use Pandore library.
	 * 
	 * @return {@code true} if Ariane uses Pandore, otherwise {@code false}.
	 */
	public static boolean isOperatorLibraryUsed() {
		return getBoolean(USE_OPERATOR_LIBRARY);
	}

	/**
	 * Set a property used to exclude Pandore.
	 * 
	 * @param value Tells if Ariane must use or not the Pandore library.
	 */
	public static void setOperatorLibraryState(final boolean value) {
		putBoolean(USE_OPERATOR_LIBRARY, value);
	}

	/**
	 * Get the path of the directory preferred by user in some ariane dialogs
	 * (opening files, operator signature, ...).
	 *
	 * @return Default path to search data files.
	 */
	public static String getPreferredFileDirectory() {
		return get(PREFERRED_FILE_DIRECTORY);
	}

	/**
	 * Set path of the directory frequently used to retrieve data files. The
	 * explored directory is user by Ariane to open user interface windows (open
	 * file dialog, describe operator dialog, ...).
	 *
	 * @param path a directory where to search data.
	 */
	public static void setPreferedFileDirectory(final String path) {
		// Blank becomes null, so no FileDirectory element is written on save.
		if (path.trim().isEmpty()) {
			put(PREFERRED_FILE_DIRECTORY, null);
		} else {
			put(PREFERRED_FILE_DIRECTORY, path.trim());
		}
	}

	/**
	 * Get the index of the binary code generator preferred by the user.
	 * 
	 * @return Index of the binary code generator.
	 */
	public static int getCodeGeneratorIndex() {
		return getInt(CODE_GENERATOR_PREFERENCE);
	}

	/**
	 * Set the index of the binary code generator used by the user interface.
	 * 
	 * @param generatorPreference Index of the binary code generator.
	 */
	public static void setCodeGeneratorIndex(final int generatorPreference) {
		putInt(CODE_GENERATOR_PREFERENCE, generatorPreference);
	}

	/**
	 * Get the size of the frame of the GUI, tuned by the preferences chooser.
	 * 
	 * @return Frame size of the last saved configuration.
	 */
	public static Dimension getFrameSize() {
		return getDimension();
	}

	/**
	 * Get the preferred directory used to save data and graphs.
	 * 
	 * @return Current (default) directory used to saved data.
	 */
	public static String getCurrentDirectory() {
		return _currentDirectory;
	}

	/**
	 * Set the default directory used to save data (data file, graph).
	 * 
	 * @param directory Working directly of Ariane (to load or store data).
	 */
	public static void setCurrentDirectory(final String directory) {
		_currentDirectory = directory;
	}

	/**
	 * Gets if the main frame is maximized.
	 * 
	 * @return Return true if the frame is maximized otherwise false.
	 */
	public static boolean isFrameMaximized() {
		return getBoolean(FRAME_MAXIMIZED);
	}

	/**
	 * Get the spacing between split panes of the GUI.
	 * 
	 * @return Relative sizes of the 4 split panes (H level 1, V level 1, H level 2,
	 *         V level 2).
	 */
	public static int[] getSplitPaneH1Ratio() {
		// The order is H1, V1, H2, V2, which is not the order of the method name; callers depend
		// on it.
		return new int[] { getInt(SPLITPANE_H1_RATIO), getInt(SPLITPANE_V1_RATIO), getInt(SPLITPANE_H2_RATIO),
				getInt(SPLITPANE_V2_RATIO), };
	}

	/**
	 * Get color names and current colors.
	 * 
	 * @return List of paired couples [Color, String], where the String can be used
	 *         to display the association between a feature of Ariane and a color.
	 */
	public static NamedColor[] getConfigurableColors() {
		// The order here is the contract with setConfigurableColors, which reads the array back by
		// position. Adding or moving an entry means changing both methods together.
		final NamedColor[] colors = new NamedColor[] {
				new NamedColor(NoteColor.getColor(), ArianeSettings.getString("PreferenceChooser.note")),
				new NamedColor(DataFileColor.getColor(), ArianeSettings.getString("PreferenceChooser.datafile")),
				new NamedColor(OperatorColor.getColor(), ArianeSettings.getString("PreferenceChooser.operator")),
				new NamedColor(ControlColor.getColor(), ArianeSettings.getString("PreferenceChooser.controlItem")),
				new NamedColor(ControlStructureColor.getColor(),
						ArianeSettings.getString("PreferenceChooser.controlStructureItem")),
				new NamedColor(GraphView.getBackgroundColor(), ArianeSettings.getString("PreferenceChooser.background")),
				new NamedColor(GraphView.getImageLinkColor(), ArianeSettings.getString("PreferenceChooser.imagelinks")),
				new NamedColor(GraphView.getValueLinkColor(), ArianeSettings.getString("PreferenceChooser.numericlinks")),
				new NamedColor(GraphView.getMaskLinkColor(), ArianeSettings.getString("PreferenceChooser.masklinks")) };
		return colors;
	}

	/**
	 * Set new colors.
	 * 
	 * @param colors New color values paired with their names.
	 */
	public static void setConfigurableColors(final NamedColor[] colors) {
		// The array needs at least nine entries in the order built by getConfigurableColors; the
		// last one, index 8, is read without incrementing.
		int index = 0;
		NoteColor.setColor(colors[index++].getColor());
		DataFileColor.setColor(colors[index++].getColor());
		OperatorColor.setColor(colors[index++].getColor());
		ControlColor.setColor(colors[index++].getColor());
		ControlStructureColor.setColor(colors[index++].getColor());
		GraphView.setBackgroundColor(colors[index++].getColor());
		GraphView.setImageLinkColor(colors[index++].getColor());
		GraphView.setValueLinkColor(colors[index++].getColor());
		GraphView.setMaskLinkColor(colors[index].getColor());
	}

	/**
	 * Delete all the temporary images stored in the directory defined by method
	 * {@link #setTemporaryDirectoryBase(String)}.
	 * 
	 * @return Number of erased data files.
	 */
	public static int deleteTemporaryFiles() {
		final File directory = new File(getTemporaryDirectory());

		// Look for temporary files
		final String[] filenames = directory.list();
		// list() returns null when the folder is missing or unreadable, and that counts as nothing
		// deleted.
		if (filenames == null) {
			return 0;
		}

		int numberOfErasedFiles = 0;
		for (final String filename : filenames) {
			// Only names with both the prefix and the current extension are removed. Files created
			// under an earlier extension are left in place.
			if (filename.startsWith(getTemporaryFilePrefix()) && filename.endsWith(getTemporaryFileExtension())) {
				// The temporary directory ends with a separator, so plain concatenation gives a
				// valid path.
				final File file = new File(getTemporaryDirectory() + filename);
				// A failed deletion is reported per file and not counted, so the result may be
				// lower than the number of matching files.
				if (file.delete()) {
					++numberOfErasedFiles;
				} else {
					Ariane.getPresenter().printErrorMessage(
							ArianeSettings.getString("PreferenceChooser.environment.error1") + " " + filename);
				}
			}
		}

		return numberOfErasedFiles;
	}

	/**
	 * Save current preferences in preference file (defined by
	 * {@link ArianeSettings#getPreferencesFilename()}). If the parent directory of
	 * file doesn't exists, it is created.
	 * 
	 * @return Status of the preference file saving ({@code true} if no error
	 *         happened).
	 */
	public static boolean updateUserPreferenceFile() {
		final File file = new File(ArianeSettings.getPreferencesFilename());
		// Preferences are written before RecentFiles; load accepts them in either order.
		final List<XMLElement> preferences = Arrays.asList(convertPreferencesToXml(), convertRecentFilesToXml());
		return saveInSettingFile(file, preferences);
	}

	/**
	 * Save preferences in preference file. If the parent directory of file doesn't
	 * exists, it is created.
	 * 
	 * @param file        File where preferences must be saved.
	 * @param preferences Preferences to save (list of XML tree).
	 * @return Status of the preference file saving ({@code true} if no error
	 *         happened).
	 */
	public static boolean saveInSettingFile(final File file, final List<XMLElement> preferences) {
		// Look if directory exists
		File directory;
		directory = file.getParentFile();
		try {
			// A failed mkdirs is turned into an IOException so that it reports through the same
			// message as a directory problem.
			if (!directory.exists() && !directory.mkdirs()) {
				throw new IOException();
			}
		} catch (final IOException ex) {
			Ariane.getPresenter().printErrorMessage(
					ArianeSettings.getString("PreferenceChooser.save.error1") + " " + directory);
			return false;
		}

		try {
			final XMLFileOutputStream out = new XMLFileOutputStream(file, null);
			try {
				for (final XMLElement xmlTree : preferences) {
					out.write(xmlTree);
				}
			} finally {
				out.close();
			}
		} catch (final IOException ex) {
			Ariane.getPresenter().printErrorMessage(
					ArianeSettings.getString("PreferenceChooser.save.error2") + " " + ArianeSettings.getPreferencesFilename());
			return false;
		}
		return true;
	}

	/**
	 * Set preferences from the information given by user preference file.
	 * 
	 * @param xmlTree XML object containing user preferences.
	 */
	public static void load(final List<XMLElement> xmlTree) {
		// The children of the first tree are scanned for Preferences and RecentFiles elements,
		// matched ignoring case; anything else is ignored. An empty list throws.
		final List<XMLElement> properties = xmlTree.get(0).getChildren();
		final Iterator<XMLElement> iterator = properties.iterator();
		// An IOException from an unusable temporary directory ends the whole loop silently.
		// Elements after it, including a later RecentFiles element, are then not applied.
		// Unchecked exceptions from malformed numbers or colours are not caught here at all.
		try {
			while (iterator.hasNext()) {
				final XMLElement element = iterator.next();
				if ("Preferences".equalsIgnoreCase(element.getName())) {
					loadPreferences(element.getChildren());
				} else if ("RecentFiles".equalsIgnoreCase(element.getName()) && element.getChildren() != null) {
					convertXMLToRecentFiles(element.getChildren());
				}
			}
		} catch (final IOException e) {
			// ignore exception
		}
	}

	/**
	 * Indicates to Ariane using user interface that it will be used as a Pandore
	 * graph maker.
	 */
	public static void setPandore() {
		_pandore = true;
	}

	/**
	 * Check if Ariane is used in a Pandore graph generation program.
	 * 
	 * @return {@code true} if this program is used to build Pandore graphs.
	 */
	public static boolean isPandore() {
		return _pandore;
	}

	/**
	 * Set font size used for display and various components.
	 * 
	 * @param fontSize Font size (in number of points using Point instance).
	 */
	private static void setFontSize(final int fontSize) {
		// Deriving from the current font keeps its family and style, and changes only the point
		// size.
		_defaultFont = _defaultFont.deriveFont((float) fontSize);
		setDefaultFontSize(fontSize);
	}

	/**
	 * Set current language from the environment.
	 */
	private static void setDefaultLocale() {
		_locale = Locale.getDefault();
		// Both display names are rendered in the current default locale, so any French-language
		// locale, whatever its country, selects French. Every other language falls back to English
		// with Locale.US.
		if (_locale.getDisplayLanguage().equals(Locale.FRENCH.getDisplayLanguage())) {
			setLocale("Fran\u00e7ais");
		} else {
			setLocale("English");
		}
	}

	/**
	 * Set a boolean property.
	 * 
	 * @param key   Label associated to the property.
	 * @param value Boolean property associated to the key value.
	 */
	private static void putBoolean(final String key, final boolean value) {
		PREFERENCES.put(key, value);
	}

	/**
	 * Get a boolean property.
	 * 
	 * @param key Label related to property.
	 * @return Boolean value associated to the property, {@code false} if absent.
	 */
	private static boolean getBoolean(final String key) {
		// Unlike getInt, a missing key is tolerated here and reads as false.
		if (PREFERENCES.containsKey(key)) {
			return (Boolean) PREFERENCES.get(key);
		}
		return false;
	}

	/**
	 * Set a string property.
	 * 
	 * @param key   Label associated to the property.
	 * @param value String property associated to the key value.
	 */
	private static void put(final String key, final String value) {
		PREFERENCES.put(key, value);
	}

	/**
	 * Get a string property.
	 * 
	 * @param key Label related to property.
	 * @return String value associated to the property.
	 */
	private static String get(final String key) {
		return (String) PREFERENCES.get(key);
	}

	/**
	 * Set a dimension property.
	 * 
	 * @param value Dimension associated to the property.
	 */
	private static void putDimension(final Dimension value) {
		PREFERENCES.put(FRAME_SIZE, value);
	}

	/**
	 * Get a dimension property.
	 * 
	 * @return Dimension value associated to the property.
	 */
	private static Dimension getDimension() {
		// This returns the stored instance itself, so changes made through it change the
		// preference; see the frame size loading. A missing key yields a zero-size Dimension.
		if (PREFERENCES.containsKey(FRAME_SIZE)) {
			return (Dimension) PREFERENCES.get(FRAME_SIZE);
		}
		return new Dimension();
	}

	/**
	 * Set an integer property.
	 * 
	 * @param key   Label related to integer property.
	 * @param value Integer property associated to the key value.
	 */
	private static void putInt(final String key, final int value) {
		PREFERENCES.put(key, value);
	}

	/**
	 * Get an integer property.
	 * 
	 * @param key Label related to integer property.
	 * @return Integer value associated to the integer property.
	 */
	private static int getInt(final String key) {
		// Unboxing throws if the key was never stored, so initializePreferencesWithDefaultValues
		// must run before any integer getter.
		return (Integer) PREFERENCES.get(key);
	}

	/**
	 * Create subfolder of temporary directory.
	 * 
	 * <p>
	 * The implementation will test for the existence of a number of folders in an
	 * incremental manner and will attempt to create the first folder that does not
	 * exists.
	 * </p>
	 * 
	 * @param temponaryDir To create sub folder of it.
	 * @throws IOException If the temporary directory does not exists or if it is
	 *                     not writable.
	 */
	private static void createTemporaryFolder(final String temponaryDir) throws IOException {
		final File dir = new File(temponaryDir);

		if (dir.isDirectory()) {
			if (Files.isWritable(dir.toPath())) {
				File file;
				long suffix = 1;
				// mkdirs returns false when the folder already exists, so the suffix keeps rising
				// until a fresh folder is made. If "/tmp/ariane1" exists, "/tmp/ariane2" is
				// created. Each run therefore gets its own subfolder.
				do {
					file = new File(temponaryDir + "ariane" + suffix++);
				} while (!file.mkdirs());

				_temporaryDirectory = file.getAbsolutePath() + File.separator;
			} else {
				throw new IOException(ArianeSettings.getLanguage().getString("UserPreferences.error2") + ": " + temponaryDir);
			}
		} else {
			throw new IOException(ArianeSettings.getLanguage().getString("UserPreferences.error1") + ": " + temponaryDir);
		}
	}

	/**
	 * Get system temporary directory.
	 * 
	 * @return System temporary directory.
	 */
	private static String getSystemTemporaryDirectory() {
		return System.getProperty("java.io.tmpdir") + File.separator;
	}

	/**
	 * Set locale (country, language) parameters.
	 * 
	 * @param language Language used by the GUI (formatted like "English" or
	 *                 "Français").
	 */
	private static void setLocale(final String language) {
		put(LANGUAGE, language);
		// Only "Français" and "English" map to a locale. Any other string is still stored under
		// LANGUAGE, but the previous locale stays in effect.
		if ("Fran\u00e7ais".equals(language)) {
			_locale = Locale.FRANCE;
		} else if ("English".equals(language)) {
			_locale = Locale.US;
		}
		// This changes the JVM-wide default locale, which also affects formatting outside Ariane's
		// own settings.
		Locale.setDefault(_locale);
		ArianeSettings.setCurrentLocale(_locale);
	}

	/**
	 * Code a color as a "Red,Green,Blue" triplet.
	 * 
	 * @param color Color to code.
	 * @return Color code (red, green, blue)
	 */
	private static String codeAsTriplet(final Color color) {
		// Alpha is not stored, so a translucent colour is reloaded as opaque.
		return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
	}

	/**
	 * Create a color from a "Red,Green,Blue" triplet.
	 * 
	 * @param color String built using the
	 *              {@link #codeAsTriplet(java.awt.Color)} method.
	 * @return Color object corresponding to the string.
	 */
	private static Color decodeFromTriplet(final String color) {
		// The value must be three comma-separated integers from 0 to 255, such as "255,128,0".
		// Fewer tokens, non-numbers or values out of range throw, and extra tokens are ignored.
		final StringTokenizer colorValuePart = new StringTokenizer(color, ",");
		final int red = Integer.parseInt(colorValuePart.nextToken());
		final int green = Integer.parseInt(colorValuePart.nextToken());
		final int blue = Integer.parseInt(colorValuePart.nextToken());
		return new Color(red, green, blue);
	}

	/**
	 * Convert User preferences into meta-data.
	 * 
	 * @return Converted meta-data.
	 */
	private static XMLElement convertPreferencesToXml() {
		final XMLElement element = new XMLElement("Preferences");
		element.addChildren(new XMLElement("CurrentDirectory", getCurrentDirectory()));

		// The base is written only when it differs from the system default, compared as strings,
		// so a default setup stores no TemporaryDirectory element.
		if (!getSystemTemporaryDirectory().equals(getTemporaryDirectoryBase())) {
			element.addChildren(new XMLElement("TemporaryDirectory", getTemporaryDirectoryBase()));
		}

		element.addChildren(new XMLElement("OperatorLibraryDirectory", ArianeSettings.getLibraryPath()));

		if (!getCommandVisu().isEmpty()) {
			element.addChildren(new XMLElement(COMMAND_VISU, getCommandVisu()));
		}

		if (!getCommandStatus().isEmpty()) {
			element.addChildren(new XMLElement(COMMAND_STATUS, getCommandStatus()));
		}

		// Each colour is saved only when it differs from its default. A colour the user never
		// changed keeps following whatever the default is on the next start.
		if (!NoteColor.getDefaultColor().equals(NoteColor.getColor())) {
			element.addChildren(new XMLElement(NOTE_COLOR, codeAsTriplet(NoteColor.getColor())));
		}
		if (!OperatorColor.getDefaultColor().equals(OperatorColor.getColor())) {
			element.addChildren(new XMLElement(OPERATOR_COLOR, codeAsTriplet(OperatorColor.getColor())));
		}
		if (!DataFileColor.getDefaultColor().equals(DataFileColor.getColor())) {
			element.addChildren(new XMLElement(DATAFILE_COLOR, codeAsTriplet(DataFileColor.getColor())));
		}
		if (!ControlColor.getDefaultColor().equals(ControlColor.getColor())) {
			element.addChildren(new XMLElement(CONTROL_COLOR, codeAsTriplet(ControlColor.getColor())));
		}
		if (!ControlStructureColor.getDefaultColor().equals(ControlStructureColor.getColor())) {
			element.addChildren(new XMLElement(COMPOSITE_COLOR, codeAsTriplet(ControlStructureColor.getColor())));
		}
		if (!GraphView.getDefaultBackgroundColor().equals(GraphView.getBackgroundColor())) {
			element.addChildren(new XMLElement("Graph.Background.Color", codeAsTriplet(GraphView.getBackgroundColor())));
		}
		if (!GraphView.getDefaultImageLinkColor().equals(GraphView.getImageLinkColor())) {
			element.addChildren(new XMLElement(DATA_LINK_COLOR, codeAsTriplet(GraphView.getImageLinkColor())));
		}
		if (!GraphView.getDefaultValueLinkColor().equals(GraphView.getValueLinkColor())) {
			element.addChildren(new XMLElement(VALUE_LINK_COLOR, codeAsTriplet(GraphView.getValueLinkColor())));
		}
		if (!GraphView.getDefaultMaskLinkColor().equals(GraphView.getMaskLinkColor())) {
			element.addChildren(new XMLElement(MASK_LINK_COLOR, codeAsTriplet(GraphView.getMaskLinkColor())));
		}
		element.addChildren(new XMLElement("Language", get(LANGUAGE)));
		element.addChildren(new XMLElement("FontSize", Integer.toString(getInt(FONT_SIZE))));
		element.addChildren(new XMLElement("ToolTip", Boolean.toString(getBoolean(USE_TOOLTIP))));
		final String web = get(WEB_BROWSER);
		// Null or blank paths are left out of the file, so loading keeps whatever value was
		// already present.
		if (web != null && !web.trim().isEmpty()) {
			element.addChildren(new XMLElement(WEB_BROWSER, web));
		}

		final String editor = get(TEXT_EDITOR);
		if (editor != null && !editor.trim().isEmpty()) {
			element.addChildren(new XMLElement(TEXT_EDITOR, editor));
		}

		final Dimension dimension = Ariane.getFrame().getFinalSize();
		element.addChildren(new XMLElement("Frame.Width", Integer.toString(dimension.width)));
		element.addChildren(new XMLElement("Frame.Height", Integer.toString(dimension.height)));
		// Only full maximisation on both axes counts; a frame maximised on one axis is saved as
		// false.
		element.addChildren(new XMLElement(FRAME_MAXIMIZED, Boolean.toString((Ariane.getFrame().getExtendedState() == Frame.MAXIMIZED_BOTH))));

		int[] ratios = Ariane.getPresenter().getSplitPaneRatios();
		// The XML names here differ from the internal keys, such as SPLITPANE_H1_RATIO.
		// loadPreferences maps them back, so a renamed element must change in both places. The
		// presenter's array must hold at least four values, in the order H1, V1, H2, V2.
		element.addChildren(new XMLElement("SplitH1.ratio", Integer.toString(ratios[0])));
		element.addChildren(new XMLElement("SplitV1.ratio", Integer.toString(ratios[1])));
		element.addChildren(new XMLElement("SplitH2.ratio", Integer.toString(ratios[2])));
		element.addChildren(new XMLElement("SplitV2.ratio", Integer.toString(ratios[3])));
		element.addChildren(new XMLElement("UseOperatorLibrary", Boolean.toString(getBoolean(USE_OPERATOR_LIBRARY))));
		element.addChildren(new XMLElement("TemporaryFileExtension", _temporaryFileExtension));
		element.addChildren(new XMLElement("UndoHistorySize", Integer.toString(getInt(UNDO_HISTORY_SIZE))));
		element.addChildren(new XMLElement("CodeGenerator.Preference", Integer.toString(getInt(CODE_GENERATOR_PREFERENCE))));
		if (get(PREFERRED_FILE_DIRECTORY) != null) {
			element.addChildren(new XMLElement("FileDirectory", get(PREFERRED_FILE_DIRECTORY)));
		}
		if (get(PREFERRED_BINARY_DIRECTORY) != null) {
			element.addChildren(new XMLElement("BinaryDirectory", get(PREFERRED_BINARY_DIRECTORY)));
		}

		return element;
	}

	/**
	 * Convert meta-data to user preferences.
	 * 
	 * @param xmlTree Meta-data to convert.
	 * @throws IOException If a temporary directory cannot be created or is not
	 *                     writable.
	 */
	private static void loadPreferences(final List<XMLElement> xmlTree) throws IOException {
		for (final XMLElement child : xmlTree) {
			final String name = child.getName();
			// Both the short and the long element name are accepted for this entry and the next
			// two.
			if ("CurrentDir".equalsIgnoreCase(name) || "CurrentDirectory".equalsIgnoreCase(name)) {
				setCurrentDirectory(child.getValue());
			} else if ("TempDir".equalsIgnoreCase(name) || "TemporaryDirectory".equalsIgnoreCase(name)) {
				setTemporaryDirectoryBase(child.getValue());
			} else if ("PandoreDir".equalsIgnoreCase(name) || "OperatorLibraryDirectory".equalsIgnoreCase(name)) {
				ArianeSettings.setLibraryPath(child.getValue());
			} else if (COMMAND_VISU.equalsIgnoreCase(name)) {
				setCommandVisu(child.getValue());
			} else if (COMMAND_STATUS.equalsIgnoreCase(name)) {
				setCommandStatus(child.getValue());
			} else if (NOTE_COLOR.equalsIgnoreCase(name)) {
				NoteColor.setColor(decodeFromTriplet(child.getValue()));
			} else if (OPERATOR_COLOR.equalsIgnoreCase(name)) {
				OperatorColor.setColor(decodeFromTriplet(child.getValue()));
			} else if (DATAFILE_COLOR.equalsIgnoreCase(name)) {
				DataFileColor.setColor(decodeFromTriplet(child.getValue()));
			} else if (CONTROL_COLOR.equalsIgnoreCase(name)) {
				ControlColor.setColor(decodeFromTriplet(child.getValue()));
			} else if (COMPOSITE_COLOR.equalsIgnoreCase(name)) {
				ControlStructureColor.setColor(decodeFromTriplet(child.getValue()));
			} else if ("Graph.Background.Color".equalsIgnoreCase(name)) {
				GraphView.setBackgroundColor(decodeFromTriplet(child.getValue()));
			} else if (DATA_LINK_COLOR.equalsIgnoreCase(name)) {
				GraphView.setImageLinkColor(decodeFromTriplet(child.getValue()));
			} else if (VALUE_LINK_COLOR.equalsIgnoreCase(name)) {
				GraphView.setValueLinkColor(decodeFromTriplet(child.getValue()));
			} else if (MASK_LINK_COLOR.equalsIgnoreCase(name)) {
				GraphView.setMaskLinkColor(decodeFromTriplet(child.getValue()));
			} else if ("Language".equalsIgnoreCase(name)) {
				// This sets the locale without calling the presenter, unlike changeLanguage, so
				// loading does not trigger a GUI refresh.
				setLocale(child.getValue());
			} else if ("FontSize".equalsIgnoreCase(name)) {
				// setFontSize derives from the current font, so the defaults must have created
				// _defaultFont before loading.
				final int fontSize = Integer.parseInt(child.getValue());
				setFontSize(fontSize);
			} else if ("ToolTip".equalsIgnoreCase(name)) {
				setToolTipState(Boolean.parseBoolean(child.getValue()));
			} else if ("WebBrowser".equalsIgnoreCase(name)) {
				put(WEB_BROWSER, child.getValue());
			} else if ("TextEditor".equalsIgnoreCase(name)) {
				put(TEXT_EDITOR, child.getValue());
			} else if ("Frame.Width".equalsIgnoreCase(name)) {
				// Width and height arrive as separate elements, so each one updates the single
				// stored Dimension in place. Either one may appear alone, and the other keeps its
				// earlier value.
				final Dimension dimension = getDimension();
				dimension.width = Integer.parseInt(child.getValue());
				putDimension(dimension);
			} else if ("Frame.Height".equalsIgnoreCase(name)) {
				final Dimension dimension = getDimension();
				dimension.height = Integer.parseInt(child.getValue());
				putDimension(dimension);
			} else if (FRAME_MAXIMIZED.equalsIgnoreCase(name)) {
				putBoolean(FRAME_MAXIMIZED, Boolean.parseBoolean(child.getValue()));
			} else if ("SplitH1.ratio".equalsIgnoreCase(name)) {
				putInt(SPLITPANE_H1_RATIO, Integer.parseInt(child.getValue()));
			} else if ("SplitH2.ratio".equalsIgnoreCase(name)) {
				putInt(SPLITPANE_H2_RATIO, Integer.parseInt(child.getValue()));
			} else if ("SplitV1.ratio".equalsIgnoreCase(name)) {
				putInt(SPLITPANE_V1_RATIO, Integer.parseInt(child.getValue()));
			} else if ("SplitV2.ratio".equalsIgnoreCase(name)) {
				putInt(SPLITPANE_V2_RATIO, Integer.parseInt(child.getValue()));
			} else if ("UseOperatorLibrary".equalsIgnoreCase(name)) {
				putBoolean(USE_OPERATOR_LIBRARY, Boolean.parseBoolean(child.getValue()));
			} else if ("TemporaryFileExtension".equalsIgnoreCase(name)) {
				_temporaryFileExtension = child.getValue();
			} else if ("UndoHistorySize".equalsIgnoreCase(name)) {
				putInt(UNDO_HISTORY_SIZE, Integer.parseInt(child.getValue()));
			} else if ("CodeGenerator.Preference".equalsIgnoreCase(name)) {
				putInt(CODE_GENERATOR_PREFERENCE, Integer.parseInt(child.getValue()));
			} else if ("FileDirectory".equalsIgnoreCase(name)) {
				child.addChildren(new XMLElement("FileDirectory", get(PREFERRED_FILE_DIRECTORY)));
				put(PREFERRED_FILE_DIRECTORY, child.getValue());
			} else if ("BinaryDirectory".equalsIgnoreCase(name)) {
				child.addChildren(new XMLElement("BinaryDirectory", get(PREFERRED_BINARY_DIRECTORY)));
				put(PREFERRED_BINARY_DIRECTORY, child.getValue());
			}
		}
	}

	/**
	 * Convert recent files to meta-data.
	 * 
	 * @return Recent files converted as meta-data.
	 */
	private static XMLElement convertRecentFilesToXml() {
		final XMLElement element = new XMLElement("RecentFiles");
		Workspace.getRecentProjectFilenames().forEach(filename -> element.addChildren(new XMLElement("File", filename)));
		return element;
	}

	/**
	 * Convert meta-data to the list of recent files.
	 * 
	 * @param xmlTree Meta-data to convert.
	 */
	private static void convertXMLToRecentFiles(final List<XMLElement> xmlTree) {
		final Iterator<XMLElement> iterator = xmlTree.iterator();
		final List<String> filenames = new ArrayList<>();
		while (iterator.hasNext()) {
			final XMLElement element = iterator.next();
			if ("File".equalsIgnoreCase(element.getName())) {
				filenames.add(element.getValue());
			}
		}
		// The recent-files list is replaced as a whole, in file order. Children not named File are
		// ignored.
		Workspace.setRecentProjectFilenames(filenames);
	}

	/**
	 * Representation of a color as a pair of value. The color can be named by
	 * users.
	 */
	public static final class NamedColor {
		/**
		 * Color.
		 */
		// CHECKSTYLE: DeclarationOrder-OFF
		private Color _color;
		// CHECKSTYLE: DeclarationOrder-ON

		/**
		 * Name of the color.
		 */
		private final String _name;

		/**
		 * Package-private constructor.
		 * 
		 * @param color Color that can be changed later.
		 * @param name  Name used to display the color.
		 */
		NamedColor(final Color color, final String name) {
			_color = color;
			_name = name;
		}

		/**
		 * Get the current color.
		 * 
		 * @return Red-Green-Blue color.
		 */
		public Color getColor() {
			return _color;
		}

		/**
		 * Get the name of the color, depending on current locale.
		 * 
		 * @return Name of the color.
		 */
		public String getName() {
			return _name;
		}

		/**
		 * Change the color associated to the name.
		 * 
		 * @param color New color assigned to the name.
		 */
		public void setColor(final Color color) {
			_color = color;
		}
	}

	/**
	 * Get the path to the binary file used to visualize result images.
	 * 
	 * @return Visualization command path, or null if no command is set.
	 */
	public static String getVisuCommandPath() {
		return getAbsoluteBinary(getCommandVisu());
	}

	/**
	 * Get the path to the binary file used to visualize status files.
	 * 
	 * @return Status visualization command path, or null if no command is set.
	 */
	public static String getStatusCommandPath() {
		return getAbsoluteBinary(getCommandStatus());
	}

	/**
	 * Get full path to a binary. The preferred binary directory is searched first,
	 * then the 'bin' directory of the operator library, each time trying the
	 * '.exe' Windows version before the plain name.
	 * 
	 * @param binary Name of the binary or the relative path to the binary.
	 * @return Updated path to the file, the binary itself if no file is found, or
	 *         null if the binary is null or empty.
	 */
	public static String getAbsoluteBinary(final String binary) {
		// Lookup order: first the preferred binary directory, .exe before the plain name, accepted
		// only if it is a regular file. Next, a name containing a separator is returned unchanged.
		// Last, the library's bin folder is tried, where mere existence is enough. For "visu" with
		// the preferred directory "/opt/p/bin", the first candidates are "/opt/p/bin/visu.exe",
		// then "/opt/p/bin/visu". If nothing is found, the bare name is returned for the caller to
		// resolve.
		if (binary != null && !binary.isEmpty()) {
			final String binaryDirectory = getPreferredBinaryDirectory();
			if (binaryDirectory != null) {
				final File windowsFile = new File(
						binaryDirectory + File.separator + File.separator + binary + ".exe");
				if (windowsFile.exists() && windowsFile.isFile()) {
					return windowsFile.getAbsolutePath();
				}

				final File unixFile = new File(binaryDirectory + File.separator + File.separator + binary);
				if (unixFile.exists() && unixFile.isFile()) {
					return unixFile.getAbsolutePath();
				}
			}

			// Look if the 'binary' is a real path
			if (binary.contains(File.separator)) {
				return binary;
			}

			// Look some files in standard Pandore directories
			// Windows case
			File windowsFile = new File(ArianeSettings.getLibraryPath() + File.separator + "bin" + File.separator + binary
					+ ".exe");
			if (windowsFile.exists()) {
				return windowsFile.getAbsolutePath();
			}

			// Unix case
			File unixFile = new File(ArianeSettings.getLibraryPath() + File.separator + "bin" + File.separator + binary);
			if (unixFile.exists()) {
				return unixFile.getAbsolutePath();
			}
			// No candidate exists, so the bare name goes back unchanged rather than null; null is
			// reserved for a null or empty input.
			return binary;
		}

		return null;
	}
}
