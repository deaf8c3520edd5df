package fr.syronex.pantheon.ariane.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.EtchedBorder;

// ============================================================
/** 
    Title Splash screen <br>. 
   
    <p>
    This class displays the splash screen, at launching time.
 */

public final @SuppressWarnings("serial") class SplashScreen extends JWindow 
 {

  /**
   *  The sub class entitled display a progress bar at the bottom of the splash 
   *  screen. This progress bar allows to know the progress of the application
   *  loading.
   *  
   */

  private final  class ProgressBar extends JPanel 
   {

    private final JLabel _messageText = new JLabel();
    private final JProgressBar _progressIndicator = new JProgressBar();

    ProgressBar() 
     {
      _progressIndicator.setMinimum(0);
      // Range 0 to 100; JProgressBar clamps values outside it to these bounds.
      _progressIndicator.setMaximum(100);
      _progressIndicator.setMinimumSize(new Dimension(100,20));
      _progressIndicator.setSize(new Dimension(100,20));
      _messageText.setMinimumSize(new Dimension(300,20));
      _messageText.setSize(new Dimension(300,20));
      _messageText.setFont(_messageText.getFont().deriveFont(Font.BOLD, 9f));
      _messageText.setForeground(Color.black);
      setLayout(new BorderLayout());
      setBorder(new EtchedBorder(EtchedBorder.LOWERED));
      add(_messageText, BorderLayout.CENTER);
      add(_progressIndicator, BorderLayout.EAST);
     }

     void showStatus(final String message) 
      {
           _messageText.setText(message);
           // Paints now instead of queueing a repaint, so the message appears during loading.
           paintImmediately(getVisibleRect());
      }

    void showProgress(final int percent) 
      {
        _progressIndicator.setValue(percent);
      }

   }

  //-----------  BEGIN Constructor

  /**
   * SplashScreen constructor   
   * @param splashImage  icon containing the splash screen image
   *
   */

  public SplashScreen(final ImageIcon splashImage) 
   {
    JLabel splashButton = new JLabel("");
    // With no image, the label stays empty, the window keeps its default location and no version
    // text is drawn.
    if(splashImage != null)
     {
      int imgWidth = splashImage.getIconWidth();
      int imgHeight = splashImage.getIconHeight();
      Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers the image on the screen, for example a 600x400 image on 1920x1080 gives (660,
      // 340). The progress bar packed below the image is not counted.
      this.setLocation((scrSize.width)/2-(imgWidth/2), (scrSize.height)/2-(imgHeight/2));
      splashButton.setIcon(this.addReleaseNumberOntoImage(splashImage));
     }
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    this.getContentPane().setLayout(new BorderLayout(0, 0));
    this.getContentPane().add(splashButton, BorderLayout.CENTER);
    // _progressBar is declared at the end of the class, but field initializers run before this
    // constructor body.
    this.getContentPane().add(_progressBar, BorderLayout.SOUTH);
    this.setAlwaysOnTop(true);
    this.pack();
   }

  /**
  * @param message  Current message of progression
  * @param percent  Current percent of progresssion (0 < percent < 100)
  *
 */

  public void showProgress(final String message, final int percent) 
   {
    _progressBar.showStatus(message);
    _progressBar.showProgress(percent);
   }

  //-----------  BEGIN private methods
  /**
  * Draws the release number onto a copy of an image.
  * @param imageIcon   the image we want to write something on
  */

   private ImageIcon addReleaseNumberOntoImage(ImageIcon imageIcon) 
    {
      final Image image = imageIcon.getImage();
      // The image must be fully loaded; an unloaded image reports -1, which BufferedImage rejects.
      final int width = image.getWidth(null);
      final int height = image.getHeight(null);
      final BufferedImage bufferedImage = new BufferedImage(width, height,
         BufferedImage.TYPE_INT_RGB);
      final Graphics2D g2d = bufferedImage.createGraphics();
      g2d.drawImage(image, 0 , 0, this);

      final Graphics graphics = bufferedImage.getGraphics();
      // Drawn in image pixels; an image smaller than about 80 by 220 clips or hides the text.
      graphics.drawString("Version: 3.5.1 (sept 30, 2018)",80,220);
      graphics.dispose();
      g2d.dispose();
		  
      final ImageIcon finalImageIcon = new ImageIcon(bufferedImage);
      return finalImageIcon;
    }

  private final ProgressBar _progressBar = new ProgressBar();
 }
