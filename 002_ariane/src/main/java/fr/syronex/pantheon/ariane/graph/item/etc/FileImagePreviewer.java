package fr.syronex.pantheon.ariane.graph.item.etc;

import fr.syronex.pantheon.ariane.ui.PreferenceChooser;
import fr.syronex.pantheon.ariane.utils.ImageDecoder;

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
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Previewer for images and text files for {@link JFileChooser}.
 */
public final class FileImagePreviewer extends JPanel implements PropertyChangeListener {
    /**
     * MAXSIZE is the thumbnail size passed to ImageDecoder; PREVIEW_LENGTH is the byte count read
     * for text previews.
     */
    private static final int MAXSIZE = 120;
    private static final int PREVIEW_LENGTH = 300;
    private ThumbnailReader _reader;

    public FileImagePreviewer(JFileChooser fc) {
        super(new BorderLayout());
        setPreferredSize(new Dimension(200, 50));
        setBorder(new BevelBorder(BevelBorder.LOWERED));
        // The previewer listens to the chooser so that propertyChange sees every change of
        // selection.
        fc.addPropertyChangeListener(this);
    }

    /**
     * This method is called when the selected file changes.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Text files are read right on the calling thread. Other files go to a ThumbnailReader,
        // and the previous reader is killed so its late result is not added.
        if (e.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            File selectedFile = (File) e.getNewValue();
            removeAll();
            if (selectedFile != null) {
                if (isText(selectedFile, false)) {
                    add(loadText(selectedFile), BorderLayout.CENTER);
                    revalidate();
                    repaint();
                } else {
                    if (_reader != null)
                        _reader.kill();
                    _reader = new ThumbnailReader(this, selectedFile);
                    _reader.start();
                }
            }
        }
    }

    class ThumbnailReader extends Thread {
        private final JComponent _component;
        private final File _selectedFile;
        private Boolean _isKilled = false;

        public ThumbnailReader(JComponent component, File selectedFile) {
            _component = component;
            _selectedFile = selectedFile;
        }

        /**
         * kill only sets a flag that run checks between steps. A thumbnail already being decoded
         * still finishes loading.
         */
        public final void kill() {
            _isKilled = true;
        }

        public final void run() {
            // The previewer must have a parent and a grandparent when the thread runs; the wait
            // cursor is set on the grandparent and cleared on every exit path.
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
            _component.add(label, BorderLayout.CENTER);
            if (_isKilled) {
                _component.getParent().getParent().setCursor(null);
                return;
            }
            _component.getParent().getParent().setCursor(null);
            FileImagePreviewer.this.revalidate();
            FileImagePreviewer.this.repaint();
        }
    }

    private ImageIcon loadImage(File selectedFile) {
        if (selectedFile != null) {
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
                for (int i = 0; i < PREVIEW_LENGTH; i++) {
                    int c = fin.read();
                    if (c == -1)
                        break ;
                    bytesRead++ ;
                    data[i] = (byte) c ;
                }
                s = new String(data, 0, bytesRead);
                fin.close();
                JTextArea ret = new JTextArea(s);
                ret.setEditable(false);
                ret.setBorder(new EmptyBorder(5, 5, 5, 5));
                ret.setFont(PreferenceChooser.getFont(8));
                return ret;
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Décide si un fichier contient du texte.
     * Lit au plus 1024 octets, et utilise une heuristique
     * simple pour juger si c'est du texte.
     * @param f le fichier a scanner
     * @param acceptUTF8encoding si true accepte l'encodage UTF-8
     *                           (en particulier les caractères chinois)
     * @return si true, cela "pourrait" être un fichier texte
     */
    public static boolean isText(File f, boolean acceptUTF8encoding) {
        // Reads at most the first 1024 bytes. It accepts tab, LF, FF, CR, bytes 32..126 and
        // 160..238, and stops at the first byte outside them.
        if (!f.exists())
            return false;
        int len = 1024; // On ne lit que len octets
        boolean res = true;
        byte[] bb = new byte[len];
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                raf.seek(0L);
                int l2 = raf.read(bb);
                int UTF8 = 0;
                for (int i = 0; i < l2 && res; i++) {
                    byte b = bb[i];
                    int b2 = b & 0xff;
                    // oUTF8 is the previous byte shifted left 8 plus the current byte. This lets a
                    // two-byte pair pass as one 16-bit value in the allowed range when UTF-8 is
                    // accepted.
                    int oUTF8 = UTF8 + b2;
                    UTF8 = b2 << 8;
                    res = // Tabs, LF, FF, CR
                    b2 == 9 || b2 == 10 || b2 == 12 || b2 == 13 || (b2 >= 32 && b2 <= 126) || (b2 >= 160 && b2 <= 238) || (acceptUTF8encoding && oUTF8 >= /* pour que ça passe si c'est de l'UTF-8 */11822 && oUTF8 <= 50111);
                }
                // For an empty file read returns -1, so the loop never runs and the file counts as
                // text.
                return res;
            } finally {
                try {
                    raf.close();
                } catch (Throwable ignore) {
                }
            }
        } catch (IOException e) {
            // A file that cannot be opened or read counts as not text.
            return false;
        }
    }
}
