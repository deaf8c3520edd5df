package fr.syronex.pantheon.ariane;

import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.model.xml.XMLFileInputStream;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.parsers.ParserConfigurationException;
import javax.swing.ImageIcon;

import org.xml.sax.SAXException;

/**
 * Settings shared by the whole program: strings and icons of the resource folder, error codes,
 * operator library location and the names of the per-user files.
 */
public final class ArianeSettings {

	/** Error codes shown by number (their ordinal) in the console. */
	public enum ErrorCode {
		/**
		 * The console shows the ordinal, so a code added anywhere but the end renumbers every code
		 * after it.
		 */
		RUNTIME, INPUT_OUTPUT, MISSINGINPUT, MISSINGPARAMETER, MISSINGFORMULA, ARITHMETICS,
		INTERRUPTED_EXECUTION, MISSING_FILE, UNKNOWN_FILE
	}

	/** Authors shown in the about box. */
	public static final List<String> AUTHORS = List.of("The Ariane developers");

	private static final String RESOURCES = "/fr/syronex/pantheon/ariane/resources/";
	private static final String BUNDLE = "fr.syronex.pantheon.ariane.resources.Ariane";
	/**
	 * This is read once, when the class loads. A later change of user.home is not seen.
	 */
	private static final String USER_DIRECTORY = System.getProperty("user.home") + File.separator + ".ariane";

	/** The default bundle is English: the system's locale is not a fallback. */
	private static final ResourceBundle.Control CONTROL = ResourceBundle.Control
			.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	/**
	 * Locale.ROOT loads the base properties file, the English one, whatever the system locale is.
	 */
	private static ResourceBundle _language = ResourceBundle.getBundle(BUNDLE, Locale.ROOT, CONTROL);
	private static String _libraryPath = "";

	private ArianeSettings() {
	}

	public static ResourceBundle getLanguage() {
		return _language;
	}

	public static void setCurrentLocale(final Locale locale) {
		// A locale without its own file resolves to the base bundle through the parent chain,
		// never to the system locale.
		_language = ResourceBundle.getBundle(BUNDLE, locale, CONTROL);
	}

	public static String getString(final String key) {
		// An unknown key throws MissingResourceException rather than returning null.
		return _language.getString(key);
	}

	/** Returns the icon of that name from the resource folder, or null when there is none. */
	public static ImageIcon getIcon(final String name) {
		final URL url = ArianeSettings.class.getResource(RESOURCES + "icons/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	/** Returns the address of a page of the program's own documentation, or null. */
	public static URL getDocumentationURI(final String page) {
		return ArianeSettings.class.getResource(RESOURCES + "doc/" + page);
	}

	/** Operator library root, without trailing separator. */
	public static String getLibraryPath() {
		return _libraryPath;
	}

	public static void setLibraryPath(final String path) {
		_libraryPath = path;
	}

	public static String getLibraryConfigFilename() {
		// This path and the documentation path start with a separator, so they can follow
		// getLibraryPath, which has none at its end.
		return "/lib/ariane.cfg";
	}

	public static String getLibraryDocumentationPath() {
		return "/doc";
	}

	public static String getPreferencesFilename() {
		return USER_DIRECTORY + File.separator + "preferences.xml";
	}

	public static String getSubroutineFilename() {
		return USER_DIRECTORY + File.separator + "subroutines.xml";
	}

	public static String getPersonalOperatorFilename() {
		return USER_DIRECTORY + File.separator + "operators.xml";
	}

	/**
	 * Reads an XML settings file.
	 * 
	 * @return the elements read; element 0 is the document root.
	 * @throws IOException the file cannot be read or is not well formed.
	 */
	public static List<XMLElement> readConfigurationFile(final File file) throws IOException {
		final XMLFileInputStream in = new XMLFileInputStream(file);
		try {
			in.parse();
		} catch (final SAXException | ParserConfigurationException e) {
			// Parser failures become an IOException that keeps the cause, so callers handle a
			// single exception type.
			throw new IOException(file + ": " + e.getLocalizedMessage(), e);
		} finally {
			// The stream is closed whether or not parsing succeeded. The elements are read from it
			// after closing.
			in.close();
		}
		return in.getElements();
	}

	/** What is made of the elements of an XML settings file. */
	public interface ConfigurationReader {
		void read(List<XMLElement> elements) throws IOException;
	}

	/**
	 * Reads an XML settings file and gives its elements to a reader. When the file cannot be read,
	 * or the reader refuses its elements, the message is added to the errors.
	 */
	public static void readConfigurationFile(final File file, final ConfigurationReader reader,
			final List<String> errors) {
		try {
			reader.read(readConfigurationFile(file));
		} catch (final IOException e) {
			// Every IOException, from reading the file or from the reader, becomes one message
			// naming the file. None reaches the caller.
			errors.add(getString("Workspace.addsubroutine.error") + " " + file + ". " + e.getLocalizedMessage());
		}
	}
}
