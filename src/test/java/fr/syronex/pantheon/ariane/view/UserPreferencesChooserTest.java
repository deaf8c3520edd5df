/*
 * Checks the preferences dialog, both opened through the Options menu and built directly: applying
 * a new language must rewrite the menu texts and the preferences file, and cancelling must change
 * nothing. The application is ensured started before each test, and the language is set back to
 * English after each. The applied choice is checked in the saved file and in the frame's menu bar.
 */
package fr.syronex.pantheon.ariane.view;

import static fr.syronex.pantheon.ariane.ArianeStart.button;
import static fr.syronex.pantheon.ariane.ArianeStart.clickLater;
import static fr.syronex.pantheon.ariane.ArianeStart.find;
import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static fr.syronex.pantheon.ariane.ArianeStart.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.UserPreferences;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UserPreferencesChooserTest {

	/**
	 * The language as the dialog's combo box lists it and as the saved preferences file is
	 * expected to contain it.
	 */
	private static final String FRENCH = "Fran\u00e7ais";

	@Before
	public void start() throws Exception {
		ArianeStart.ensureStarted();
	}

	@After
	public void backToEnglish() throws Exception {
		onEdt(() -> {
			UserPreferences.changeLanguage("English");
			return null;
		});
	}

	@Test
	public void appliedPreferencesChangeTheLanguageAtOnceAndAreSaved() throws Exception {
		// Read before applying, to check afterwards that applying without a new folder leaves it
		// as it was.
		final String temporaryDirectory = UserPreferences.getTemporaryDirectory();
		clickLater("Menu.options.preferences");
		final UserPreferencesChooser chooser = waitForWindow(UserPreferencesChooser.class);
		onEdt(() -> {
			find(chooser.getContentPane(), JComboBox.class).setSelectedItem(FRENCH);
			button(chooser, "PreferenceChooser.apply").doClick();
			return null;
		});
		final File preferences = new File(ArianeSettings.getPreferencesFilename());
		// The file can be written after the click returns, so this polls up to 100 × 50 ms, five
		// seconds, until it names the new language.
		for (int i = 0; i < 100 && !(preferences.exists() && Files.readString(preferences.toPath()).contains(FRENCH)); i++) {
			Thread.sleep(50);
		}
		assertTrue(Files.readString(preferences.toPath()).contains(FRENCH));
		// The frame's first menu must already show the text of the new language.
		assertEquals(ArianeSettings.getString("Menu.file.title"),
				onEdt(() -> Ariane.getFrame().getJMenuBar().getMenu(0).getText()));
		assertEquals("Fichier", ArianeSettings.getString("Menu.file.title"));
		// Applying without another folder keeps the temporary folder (and its files).
		assertEquals(temporaryDirectory, UserPreferences.getTemporaryDirectory());
	}

	@Test
	public void cancelLeavesThePreferences() throws Exception {
		final String language = UserPreferences.getLanguage();
		final UserPreferencesChooser chooser = onEdt(() -> {
			// Built, changed and cancelled inside one onEdt task, with no menu click.
			final UserPreferencesChooser dialog = new UserPreferencesChooser();
			find(dialog.getContentPane(), JComboBox.class).setSelectedItem(FRENCH);
			button(dialog, "button.cancel.text").doClick();
			return dialog;
		});
		// Cancel leaves the dialog unvalidated and the language as it was, although French was
		// selected.
		assertFalse(chooser.isValidatedByUser());
		assertEquals(language, UserPreferences.getLanguage());
	}
}
