package fr.syronex.pantheon.imageio;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Public class used to handle image files readable by ImageIO or in the
 * Pandore format. It is able to create an image preview to display it in
 * Swing graphical components.
 * 
 */
public final class ImageDecoder {

  private ImageDecoder() {
  }

  /**
   * Returns a new thumbnail
   * 
   * @param filename The image filename to decode.
   * @param maxSize The maximum size of the image.
   * @return The image decoded from the path, or <code>null</code> if it
   *         cannot be read.
   */
  public static ImageIcon getThumbnail(String filename, int maxSize) {
    Image image;
    try {
      // ImageIO.read returns null for formats it cannot decode, and this is handled the same way
      // as an I/O error.
      image = ImageIO.read(new File(filename));
    } catch (IOException e) {
      image = null;
    }
    if (image == null) {
      // The Pandore decoder is tried only after ImageIO fails.
      PandoreImageDecoder pan = new PandoreImageDecoder(maxSize);
      if (pan.readImage(filename)) {
        // Images made by the Toolkit load asynchronously, so getWidth(null) may return -1 and then
        // no scaling happens.
        image = Toolkit.getDefaultToolkit().createImage(pan);
      }
    }
    if (image == null) {
      return null;
    }

    // The longer side is limited to maxSize; images already within it are returned unscaled.
    if (image.getWidth(null) > image.getHeight(null)) {
      if (image.getWidth(null) > maxSize) {
        // Custom-type rasters are copied into an RGB image first, so they can be drawn when
        // scaling.
        if (image instanceof BufferedImage
            && ((BufferedImage) image).getType() == BufferedImage.TYPE_CUSTOM) {
          final BufferedImage converted = new BufferedImage(
              image.getWidth(null),
              image.getHeight(null),
              BufferedImage.TYPE_INT_RGB);
          converted.setData(((BufferedImage) image).getData());
          image = scaleImage(converted, maxSize, -1);
        } else {
          image = scaleImage(image, maxSize, -1);
        }
      }
    } else {
      if (image.getHeight(null) > maxSize) {
        if (image instanceof BufferedImage
            && ((BufferedImage) image).getType() == BufferedImage.TYPE_CUSTOM) {
          final BufferedImage converted = new BufferedImage(
              image.getWidth(null),
              image.getHeight(null),
              BufferedImage.TYPE_INT_RGB);
          converted.setData(((BufferedImage) image).getData());
          image = scaleImage(converted, -1, maxSize);
        } else {
          image = scaleImage(image, -1, maxSize);
        }
      }
    }
    return new ImageIcon(image);
  }

  /**
   * Returns an image resized from an input image
   * 
   * @param image the original image.
   * @param newWidth new width of the image (-1 if newHeight is set).
   * @param newHeight new height of the image (-1 if newWidth is set).
   * @return the resized image.
   */
  private static Image scaleImage(Image image, int newWidth, int newHeight) {
    // compute the target size and the scale factor
    int width, height;
    if (newWidth < 0) {
      // Keeps the aspect ratio. Example: 400x200 scaled to width 80 gives height
      // (int)(80/400*200)=40.
      width = (int) (newHeight / (double) image.getHeight(null)
          * image.getWidth(null));
      height = newHeight;
    } else if (newHeight < 0) {
      height = (int) (newWidth / (double) image.getWidth(null)
          * image.getHeight(null));
      width = newWidth;
    } else {
      width = newWidth;
      height = newHeight;
    }
    // One scale factor from the height serves both axes, because width and height were derived
    // with the same ratio.
    double scaleFactor = (double) height / image.getHeight(null);

    BufferedImage scaled = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_RGB);
    Graphics2D imgG2d = (Graphics2D) scaled.getGraphics();
    AffineTransform scaleTransform =
        AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
    imgG2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    imgG2d.setTransform(scaleTransform);
    imgG2d.drawImage(image, 0, 0, null);

    imgG2d.dispose();

    return scaled;
  }

}
