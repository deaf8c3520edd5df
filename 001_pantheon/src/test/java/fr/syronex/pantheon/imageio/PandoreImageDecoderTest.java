package fr.syronex.pantheon.imageio;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class PandoreImageDecoderTest {

	@Test
	public void fileWithoutPandoreMagicIsRefused() throws IOException {
		final File file = File.createTempFile("image", ".pan");
		file.deleteOnExit();
		Files.write(file.toPath(), ("PANDORE99" + "\0".repeat(64)).getBytes("ISO-8859-1"));
		assertFalse(new PandoreImageDecoder(100).readImage(file.getPath()));
	}
}
