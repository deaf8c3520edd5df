/*
 * Serves as a preview panel for a JFileChooser. On each change of the selected file it clears
 * itself, stops any thumbnail still loading, and either shows the first 300 bytes of a text file
 * or starts a thread that decodes a thumbnail. That thread shows a wait cursor while it works, and
 * adds the image on the event dispatch thread only if no newer selection has killed it. The
 * _reader field links the listener to the latest thread.
 */
package fr.syronex.pantheon.swingext;

import fr.syronex.pantheon.ariane.ImageFileUtils;
import fr.syronex.pantheon.imageio.ImageDecoder;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * A thumbnail viewer for multimedia files. 
 */
public final class ImageFilePreviewer 
    extends JPanel 
    implements PropertyChangeListener, ImageFileUtils {

  /**
   * MAXSIZE is the size passed to ImageDecoder.getThumbnail; PREVIEW_LENGTH is the number of bytes
   * read for a text preview.
   */
  private static final int MAXSIZE        = 120;
  private static final int PREVIEW_LENGTH = 300;

  private ThumbnailReader _reader;
  
  public ImageFilePreviewer(JFileChooser fc) {
    super(new BorderLayout());
    super.setPreferredSize(new Dimension(200,50));
    super.setBorder(new BevelBorder(BevelBorder.LOWERED));
    // The panel follows the chooser by listening to all of its property changes.
    fc.addPropertyChangeListener(this);
  }
  
  private void displayTextPreview(File selectedFile) {
    JTextArea preview = loadText(selectedFile);
    // An unreadable file leaves the panel empty.
    if (preview == null) {
      return;
    }
    add(preview,BorderLayout.CENTER);
    revalidate();
    repaint();
  }
  
  private void displayImagePreview(File selectedFile) {
    // The previous reader is killed before it is replaced, so only the newest reader can add a
    // thumbnail.
    if (_reader != null) {
      _reader.kill();
    }
    _reader = new ThumbnailReader(this,selectedFile);
    _reader.start();
  }
  
  public void propertyChange(PropertyChangeEvent e){
    String propertyName = e.getPropertyName();
    if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
      File selectedFile = (File)e.getNewValue();
      removeAll();
      // A reader still decoding the previous image must not add it to the new preview.
      if (_reader != null) {
        _reader.kill();
      }
      if (selectedFile != null) {
        // The text test decides between the two preview kinds; everything else is treated as an
        // image.
        if (ImageFileUtils.isText(selectedFile,false)) {
          displayTextPreview(selectedFile);
        } else {
          displayImagePreview(selectedFile);
        }
      }
    }
  }

  private final class ThumbnailReader extends Thread {
    
    private final JComponent _component; 
    private final File       _selectedFile;
    
    /**
     * Set only by kill and checked after each slow step of run.
     */
    private Boolean _isKilled = false;
    
    ThumbnailReader(JComponent component, File selectedFile) {
      _component    = component;
      _selectedFile = selectedFile;
    }

    void kill() {
      _isKilled = true;
    }
    
    private boolean isKilled() {
      return _isKilled;
    }
    
    public void run() {
      // The wait cursor goes on the panel's grandparent, so the panel must sit at least two
      // containers deep; every exit below resets that cursor to null.
      _component.
        getParent().
        getParent().
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      ImageIcon imageIcon = loadImage(_selectedFile);
      // Checked after decoding, which is the slowest step, so a stale result is dropped.
      if (isKilled()) {
        _component.
          getParent().
          getParent().
          setCursor(null);
        return;
      }
      JLabel thumbnail = new JLabel(imageIcon);
      if (isKilled()) {
        _component.
          getParent().
          getParent().
          setCursor(null);
        return;
      }
      // The panel is changed on the event dispatch thread, where a new selection kills the reader.
      SwingUtilities.invokeLater(() -> {
        // Checked again on the event dispatch thread, because a new selection may kill the reader
        // between scheduling and running.
        if (!isKilled()) {
          _component.add(thumbnail,BorderLayout.CENTER);
          ImageFilePreviewer.this.revalidate();
          ImageFilePreviewer.this.repaint();
        }
      });
      if (isKilled()) {
        _component.
          getParent().
          getParent().
          setCursor(null);
        return;
      }
      _component.
        getParent().
        getParent().
        setCursor(null);
    }
    
  }

  private ImageIcon loadImage(File selectedFile) {
    if (selectedFile != null){
      // A null file gives a null icon, which the JLabel shows as empty.
      return ImageDecoder.getThumbnail(selectedFile.getPath(),MAXSIZE);
    } else {
      return null;
    }
  }

  private JTextArea loadText(File selectedFile) {
    if (selectedFile != null){
      FileInputStream fin;
      try {
        fin = new FileInputStream(selectedFile);
        try {
          byte[] data = new byte[PREVIEW_LENGTH];
          int length = 0;
          // Reads one byte at a time up to 300, stopping at end of file; a 120-byte file gives
          // length 120.
          for (int i = 0; i < PREVIEW_LENGTH; ++i) {
            int c = fin.read();
            if (c == -1) break;
            ++length;
            data[i] = (byte)c;
          }
          // The bytes are decoded with the platform default charset, so a multibyte character cut
          // at byte 300 may show as a replacement character.
          String preview = new String(data,0,length);
          JTextArea textPreview = new JTextArea(preview);
          textPreview.setEditable(false);
          textPreview.setBorder(new EmptyBorder(5,5,5,5));
          textPreview.setFont(textPreview.getFont().deriveFont(8.0f));
          return textPreview;
        } finally {
          // The stream is closed even if a read fails; any IOException gives null.
          fin.close();
        }
      } catch(IOException e) {
        // Something is wrong with the file. Ignore it, we cannot display 
        // its content.
        return null;
      }
    } else {
      return null;
    }
  }

}
