package fr.syronex.pantheon.ariane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class ArianeSettingsTest {

	@After
	public void restoreLocale() {
		ArianeSettings.setCurrentLocale(Locale.ROOT);
	}

	@Test
	public void stringsFollowTheCurrentLocale() {
		ArianeSettings.setCurrentLocale(Locale.ENGLISH);
		final String english = ArianeSettings.getString("Console.menuitem.clear.text");
		ArianeSettings.setCurrentLocale(Locale.FRANCE);
		final String french = ArianeSettings.getString("Console.menuitem.clear.text");
		assertNotEquals(english, french);
		assertEquals(french, ArianeSettings.getLanguage().getString("Console.menuitem.clear.text"));
	}

	@Test
	public void configurationFileIsReadWithItsRootFirst() throws IOException {
		final File file = File.createTempFile("ariane", ".cfg");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<OperatorLibrary><Operator><Name>padd</Name>"
				+ "<Parameters>1</Parameters></Operator></OperatorLibrary>");
		final List<XMLElement> elements = ArianeSettings.readConfigurationFile(file);
		final XMLElement operator = elements.get(0).getChildren().get(0);
		assertEquals("OperatorLibrary", elements.get(0).getName());
		assertEquals("padd", operator.getChildren().get(0).getValue());
		assertEquals("1", operator.getChildren().get(1).getValue());
	}

	@Test
	public void malformedConfigurationFileIsAnIOException() throws IOException {
		final File file = File.createTempFile("ariane", ".cfg");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<OperatorLibrary><Operator></OperatorLibrary>");
		try {
			ArianeSettings.readConfigurationFile(file);
			fail("a malformed file must not be read");
		} catch (final IOException e) {
			// expected
		}
	}
}
