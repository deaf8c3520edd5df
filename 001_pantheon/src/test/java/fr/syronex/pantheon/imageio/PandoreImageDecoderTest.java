package fr.syronex.pantheon.imageio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.junit.Test;

public class PandoreImageDecoderTest {

	/** Writes a 2-D unsigned char image: header, then bands, height, width and the pixels. */
	private static File writeImage(final String magic, final int[][] pixels) throws IOException {
		final File file = File.createTempFile("image", ".pan");
		file.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes(magic);
			out.write(new byte[3]);
			out.writeInt(5);
			out.write(new byte[8 + 1 + 9 + 2]);
			out.writeInt(1);
			out.writeInt(pixels.length);
			out.writeInt(pixels[0].length);
			for (final int[] row : pixels) {
				for (final int value : row) {
					out.write(value);
				}
			}
		}
		return file;
	}

	@Test
	public void greyImageIsDecoded() throws IOException {
		final File file = writeImage("PANDORE04", new int[][] { { 0, 10, 20 }, { 200, 250, 255 } });
		final ImageIcon icon = ImageDecoder.getThumbnail(file.getPath(), 100);
		assertEquals(3, icon.getIconWidth());
		assertEquals(2, icon.getIconHeight());
		final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		assertEquals(0xFAFAFA, image.getRGB(1, 1) & 0xFFFFFF);
		assertEquals(0x0A0A0A, image.getRGB(1, 0) & 0xFFFFFF);
	}

	@Test
	public void fileWithoutPandoreMagicIsRefused() throws IOException {
		final File file = writeImage("PANDORE99", new int[][] { { 1 } });
		assertFalse(new PandoreImageDecoder(100).readImage(file.getPath()));
	}
}
