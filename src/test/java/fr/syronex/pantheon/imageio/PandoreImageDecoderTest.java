package fr.syronex.pantheon.imageio;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

public class PandoreImageDecoderTest {

	/** A big-endian Pandore file of that type: the header, its values, then the data. */
	private static File pandore(final int type, final int[] values, final byte[] data) throws IOException {
		// The header is 36 bytes: 9 of magic, 3 zero, the type's 4, then 20 zero.
		final ByteBuffer buffer = ByteBuffer.allocate(36 + 4 * values.length + data.length);
		buffer.put("PANDORE04".getBytes(US_ASCII)).put(new byte[3]).putInt(type).put(new byte[20]);
		for (final int value : values) {
			buffer.putInt(value);
		}
		buffer.put(data);
		final File file = File.createTempFile("image", ".pan");
		file.deleteOnExit();
		Files.write(file.toPath(), buffer.array());
		return file;
	}

	/** The ARGB value of the only pixel of an image. */
	private static int pixel(final File file) throws InterruptedException {
		final PandoreImageDecoder decoder = new PandoreImageDecoder(100);
		assertTrue(decoder.readImage(file.getPath()));
		final int[] pixels = new int[1];
		// The decoder is the image producer; only the top-left pixel is grabbed.
		new PixelGrabber(decoder, 0, 0, 1, 1, pixels, 0, 1).grabPixels();
		return pixels[0];
	}

	@Test
	public void fileWithoutPandoreMagicIsRefused() throws IOException {
		final File file = File.createTempFile("image", ".pan");
		file.deleteOnExit();
		// Another magic, padded with 64 zero bytes so the length is not what refuses it.
		Files.write(file.toPath(), ("PANDORE99" + "\0".repeat(64)).getBytes("ISO-8859-1"));
		assertFalse(new PandoreImageDecoder(100).readImage(file.getPath()));
		// A 2 x 2 image that holds only two pixels.
		assertFalse(new PandoreImageDecoder(100).readImage(pandore(5, new int[] { 0, 2, 2 }, new byte[2]).getPath()));
	}

	@Test
	public void volumesShowTheirMiddlePlane() throws Exception {
		// Three planes of one pixel in each of the red, green and blue bands.
		final byte[] bands = { 10, 11, 12, 20, 21, 22, 30, 31, 32 };
		// Data are band after band, so the middle plane gives 11, 21 and 31: 0x0B, 0x15 and 0x1F
		// in 0xFF0B151F.
		assertEquals(0xFF0B151F, pixel(pandore(19, new int[] { 0, 3, 1, 1 }, bands)));
		final ByteBuffer integers = ByteBuffer.allocate(4 * bands.length);
		for (final byte value : bands) {
			// The same bands as 4-byte integers must give the same pixel.
			integers.putInt(value);
		}
		assertEquals(0xFF0B151F, pixel(pandore(20, new int[] { 0, 3, 1, 1 }, integers.array())));
		// 300 regions take two bytes a label: region 5 in the middle plane.
		assertNotEquals(0xFF000000, pixel(pandore(13, new int[] { 0, 3, 1, 1, 299 }, new byte[] { 0, 0, 0, 5, 0, 0 })));
	}
}
