/*
 * Shows a preview of the file selected in a JFileChooser, and the constructor registers it as the
 * chooser's property listener. Each change of selection clears the panel and kills the running
 * ThumbnailReader. Text files are read at once into a read-only text area, and other files are
 * decoded by a new ThumbnailReader thread. That thread sets a wait cursor two containers up and
 * loads the thumbnail. It then adds the thumbnail through invokeLater, checking its kill flag both
 * before queueing and again on the event dispatch thread.
 */
package fr.syronex.pantheon.ariane.graph.item.etc;

import fr.syronex.pantheon.ariane.ImageFileUtils;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.imageio.ImageDecoder;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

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
 * Previewer for images and text files for {@link JFileChooser}.
 */
public final class FileImagePreviewer extends JPanel implements PropertyChangeListener {
    private static final int MAXSIZE = 120;
    private static final int PREVIEW_LENGTH = 300;
    private ThumbnailReader _reader;

    public FileImagePreviewer(JFileChooser fc) {
        super(new BorderLayout());
        setPreferredSize(new Dimension(200, 50));
        setBorder(new BevelBorder(BevelBorder.LOWERED));
        fc.addPropertyChangeListener(this);
    }

    /**
     * This method is called when the selected file changes.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Other chooser properties are ignored.
        if (e.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            File selectedFile = (File) e.getNewValue();
            // The panel is cleared first, so a null selection leaves it empty.
            removeAll();
            // Killing the old reader keeps its queued label from appearing after this newer
            // selection.
            if (_reader != null)
                _reader.kill();
            if (selectedFile != null) {
                // Text is read synchronously here; only images are loaded on a thread.
                if (ImageFileUtils.isText(selectedFile, false)) {
                    add(loadText(selectedFile), BorderLayout.CENTER);
                    revalidate();
                    repaint();
                } else {
                    if (_reader != null)
                        _reader.kill();
                    // Kept in _reader so that the next selection can kill it.
                    _reader = new ThumbnailReader(this, selectedFile);
                    _reader.start();
                }
            }
        }
    }

    class ThumbnailReader extends Thread {
        private final JComponent _component;
        private final File _selectedFile;
        /**
         * Set only by kill; run and its queued task both check it.
         */
        private Boolean _isKilled = false;

        public ThumbnailReader(JComponent component, File selectedFile) {
            _component = component;
            _selectedFile = selectedFile;
        }

        public final void kill() {
            _isKilled = true;
        }

        public final void run() {
            // The cursor goes on the panel's grandparent, so the panel must sit two containers
            // deep; every exit path below resets the cursor to null.
            _component.getParent().getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ImageIcon imageIcon = loadImage(_selectedFile);
            if (_isKilled) {
                _component.getParent().getParent().setCursor(null);
                return;
            }
            JLabel label = new JLabel(imageIcon);
            if (_isKilled) {
                _component.getParent().getParent().setCursor(null);
                return;
            }
            // The panel is changed on the event dispatch thread, where a new selection kills the
            // reader.
            SwingUtilities.invokeLater(() -> {
                // Checked again because a kill can arrive after the task was queued but before it
                // runs.
                if (!_isKilled) {
                    _component.add(label, BorderLayout.CENTER);
                    FileImagePreviewer.this.revalidate();
                    FileImagePreviewer.this.repaint();
                }
            });
            if (_isKilled) {
                _component.getParent().getParent().setCursor(null);
                return;
            }
            // The cursor is reset as soon as the task is queued, which can be before the label is
            // shown.
            _component.getParent().getParent().setCursor(null);
        }
    }

    private ImageIcon loadImage(File selectedFile) {
        if (selectedFile != null) {
            // MAXSIZE, 120, is passed as the thumbnail size.
            return ImageDecoder.getThumbnail(selectedFile.getPath(), MAXSIZE);
        }
        return null;
    }

    private JTextArea loadText(File selectedFile) {
        if (selectedFile != null) {
            String s = "";
            try {
                FileInputStream fin = new FileInputStream(selectedFile);
                byte[] data = new byte[PREVIEW_LENGTH];
                int bytesRead = 0;
                // Reads at most PREVIEW_LENGTH (300) bytes and stops early at end of file.
                for (int i = 0; i < PREVIEW_LENGTH; i++) {
                    int c = fin.read();
                    if (c == -1)
                        break ;
                    bytesRead++ ;
                    data[i] = (byte) c ;
                }
                // Decoded with the platform default charset.
                s = new String(data, 0, bytesRead);
                fin.close();
                JTextArea ret = new JTextArea(s);
                ret.setEditable(false);
                ret.setBorder(new EmptyBorder(5, 5, 5, 5));
                ret.setFont(UserPreferences.getDefaultFont().deriveFont(8f));
                return ret;
            } catch (IOException ex) {
                // An unreadable file gives null instead of a text area.
                return null;
            }
        }
        return null;
    }
}
