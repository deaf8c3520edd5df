package fr.syronex.pantheon.ariane.view.utils;

import fr.syronex.pantheon.ariane.ImageFileUtils;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.imageio.ImageDecoder;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This class defines an image button : a button with an image inside. Displayed
 * image is a thumbnail of the image contained in the file path given by the
 * value of the output data slot binded to the button
 * 
 */
public final class ImageButton extends JButton {

  /** Text displayed in the button. */
  private final String _backgroundText;

  /** Output data slot binded to the button. */
  private final OutputDataSlot _slot;

  /** Maximum height of the thumbnail. */
  private final static int MAX_HEIGHT = 80;

  /** Extra height added to the button around the thumbnail. */
  private final static int OFFSET = 8;

  /**
   * Creates a new image button.
   * 
   * @param slot Output data slot binded to the button.
   * @param text Text displayed in the button.
   */
  public ImageButton(final OutputDataSlot slot, final String text) {
    super(text);
    this._backgroundText = text;
    this._slot = slot;
    // Width 0 leaves the width to the layout; the fixed height fits an 80-pixel thumbnail plus 8
    // pixels of margin, 88 in all.
    super.setMinimumSize(new Dimension(0, MAX_HEIGHT + OFFSET));
    super.setPreferredSize(new Dimension(0, MAX_HEIGHT + OFFSET));
  }

  @Override
  public void setEnabled(final boolean enabled) {
    // if button is enabled, launching an image loading thread.
    if (enabled) {
      // Each call to enable starts a new reader thread, so enabling twice runs two loads and the
      // last one to finish sets the icon.
      new ImageFileReader().start();
    }
    // if button is disabled, removing the Icon and set the foreground label.
    else {
      setIcon(null);
      setText(this._backgroundText);
      setHorizontalAlignment(SwingConstants.CENTER);
    }
    // The superclass is updated after the icon work starts, so the reader may run before the
    // button reports itself enabled.
    super.setEnabled(enabled);
  }

  /**
   * Returns a thumbnail from an image file name.
   * 
   * @param filename The name of the image file.
   * @return Thumbnail of the image, of <code>null</code> if not found.
   */
  ImageIcon getThumbnail(final String filename) {
    final File file = new File(filename);

    // A missing or unreadable file gives null, and the caller then falls back to the background
    // text.
    if (!file.canRead()) {
      return null;
    }
    if (ImageFileUtils.isText(file, false)) {
      return readTextFile(file);
    }
    return ImageDecoder.getThumbnail(filename, MAX_HEIGHT);
  }

  /**
   * Renders the beginning of a text file as an icon.
   * 
   * @param file The text file.
   * @return The rendered text, or <code>null</code> if the file cannot be read.
   */
  private ImageIcon readTextFile(final File file) {
    try (FileInputStream stream = new FileInputStream(file)) {
      // Only the first 300 bytes are shown, so a multibyte character at the cut may decode
      // partially.
      final byte[] data = new byte[300];
      // A single read may return fewer bytes than the file holds; -1 or 0 is treated as an
      // unreadable file.
      final int bytesRead = stream.read(data);

      if (bytesRead <= 0) {
        throw new IOException("Invalid file");
      }

      // Bytes are decoded with the platform default charset.
      final String text = new String(data, 0, bytesRead);
      final String[] lines = text.split("\n");

      final int width = 200;
      BufferedImage img = new BufferedImage(width, MAX_HEIGHT, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = img.createGraphics();
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // A 9-point font matches the 9-pixel line step, so an 80-pixel image holds about 8 lines;
      // later lines fall outside and are clipped.
      g2d.setFont(g2d.getFont().deriveFont(9.0f));

      final int yoffset = 9;
      g2d.setColor(getForeground());
      for (int i = 0; i < lines.length; i++) {
        // Line i is drawn at baseline 9*(i+1): 9, 18, 27... so the first line's ascent stays
        // inside the image.
        g2d.drawString(lines[i], 0, yoffset * (i + 1));
      }

      final ImageIcon icon = new ImageIcon(img);
      // A text is shown left-aligned; the reader thread keeps this alignment with the icon.
      setHorizontalAlignment(SwingConstants.LEFT);
      return icon;
    } catch (IOException e) {
      // Do nothing
    }
    return null;
  }

  /**
   * Child sub thread of the component used to read the original image and to
   * set the ImageIcon and the text consequently.
   */
  private class ImageFileReader extends Thread {
    @Override
    public void run() {
      // The file is read off the event dispatch thread; the button is changed on it, and only
      // while it is still enabled.
      final ImageIcon icon = getThumbnail(_slot.getValue());
      SwingUtilities.invokeLater(() -> {
        if (!isEnabled()) {
          return;
        }
        if (icon != null) {
          setIcon(icon);
          setText(null);
        } else {
          setIcon(null);
          setText(_backgroundText);
          setHorizontalAlignment(SwingConstants.CENTER);
        }
      });
    }
  }
}
