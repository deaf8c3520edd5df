/*
 * Shows a preview of the file named by an output slot's value as the face of a button. Enabling
 * starts a FileReader thread that builds the preview away from the event dispatch thread. Text
 * files are drawn as their first lines on a small image, and other files go to ImageDecoder. The
 * result is applied through invokeLater, and only then is the button enabled. _reader marks the
 * latest load, so a later enable or a disable makes an older load drop its result.
 */
package fr.syronex.pantheon.ariane.graph.item.etc;

import fr.syronex.pantheon.ariane.ImageFileUtils;
import fr.syronex.pantheon.ariane.UserPreferences;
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

public final class ButtonImage extends JButton
{
    private final String _text ;
    private final OutputDataSlot _slot ;
    private static final int MAX_HEIGHT = 80 ;
    // The load that may still change the button: a later enable or a disable replaces it.
    private FileReader _reader ;

    public ButtonImage(OutputDataSlot slot, String text)
    {
        super(text) ;
        // The height of 88 is MAX_HEIGHT plus 8, so a thumbnail MAX_HEIGHT pixels tall fits inside
        // the button.
        setMinimumSize(new Dimension (0, MAX_HEIGHT+8)) ;
        setPreferredSize(new Dimension (0, MAX_HEIGHT+8)) ;
        _text = text ;
        _slot = slot ;
    }

    public void setEnabled(boolean b)
    {
        // Enabling doesn't call super.setEnabled here, so the button keeps its old state until the
        // thread's result is applied on the event dispatch thread.
        if (b)
        {
            FileReader w = new FileReader() ;
            _reader = w ;
            w.start();
        }
        else
        {
            // With _reader cleared, a result still queued by a running load returns without
            // touching the button.
            _reader = null ;
            super.setIcon(null);
            super.setText(_text);
            super.setHorizontalAlignment(SwingConstants.CENTER) ;
            super.setEnabled(false) ;
        }
    }

    private ImageIcon getThumbnail(String nom)
    {
        File file = new File(nom);
        if (file.exists() && ImageFileUtils.isText(file, false))
        {
                  try
          {
            int longueurPreview  = 300 ;
            FileInputStream fin = new FileInputStream(file);
            byte[] data = new byte[longueurPreview] ;
            int bytesRead = 0 ;
            // Reads one byte at a time and stops at end of file, so bytesRead is at most 300, and
            // less for short files.
            for(int i=0;i<longueurPreview;i++)
            {
            	int c = fin.read();
            	if (c == -1) break ;
            	bytesRead++ ;
            	data[i] = (byte) c ;
            }
            // Decoded with the platform default charset.
            String s = new String(data, 0, bytesRead) ;
            fin.close();

            String[] lignes = s.split("\n") ;
            int l = 200 ;
            int h = MAX_HEIGHT ;
            BufferedImage img = new BufferedImage(l, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = img.createGraphics() ;
  			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.setFont(UserPreferences.getDefaultFont().deriveFont(9f) ) ;
            // Baselines fall at 9, 18, 27 and so on, so about eight lines fit in the 80-pixel
            // image; later lines and text beyond 200 pixels wide are clipped.
            final int yoffset = 9 ;
            g2d.setColor(getForeground()) ;
            for(int i=0; i< lignes.length; i++)
            	g2d.drawString(lignes[i], 0 , yoffset * ( i + 1) );
            ImageIcon ret = new ImageIcon(img) ;
            super.setHorizontalAlignment(SwingConstants.LEFT) ;
            return ret ;
          }
          catch (IOException ex)
          {
          	// A null icon makes FileReader fall back to the plain text label.
          	return null ;
          }
        }
        super.setHorizontalAlignment(SwingConstants.CENTER) ;
        return ImageDecoder.getThumbnail(nom, MAX_HEIGHT) ;
    }

    public final class FileReader extends Thread
    {
        public void run()
        {
            ImageIcon ico = getThumbnail(_slot.getValue());
            // The button is changed on the event dispatch thread, unless this load was replaced.
            SwingUtilities.invokeLater(() -> {
                if (_reader != this)
                    return ;
                if (ico == null)
                {
                    ButtonImage.super.setIcon(null);
                    ButtonImage.super.setText(_text) ;
                    ButtonImage.super.setHorizontalAlignment(SwingConstants.CENTER) ;
                }
                else
                {
                    ButtonImage.super.setIcon(ico);
                    ButtonImage.super.setText(null) ;
                }
                ButtonImage.super.setEnabled(true) ;
            });
        }
    }
}
