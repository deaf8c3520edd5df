/*
 * Checks that reading a configuration file that is not well-formed XML ends in an IOException
 * instead of returning normally.
 */
package fr.syronex.pantheon.ariane;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class ArianeSettingsTest {

	@Test
	public void malformedConfigurationFileIsAnIOException() throws IOException {
		final File file = File.createTempFile("ariane", ".cfg");
		file.deleteOnExit();
		// The Operator element is still open when OperatorLibrary closes, so the text is not
		// well-formed.
		Files.writeString(file.toPath(), "<OperatorLibrary><Operator></OperatorLibrary>");
		try {
			ArianeSettings.readConfigurationFile(file);
			fail("a malformed file must not be read");
		} catch (final IOException e) {
			// expected
		}
	}
}
