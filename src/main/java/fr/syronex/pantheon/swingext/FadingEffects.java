/*
 * Darkens a JFrame by replacing its glass pane with a translucent black panel whose opacity a
 * Swing Timer raises step by step up to 0.4. fadeOut hides that panel and puts back the glass pane
 * that fadeIn saved. The delay, the step size and the saved pane live in static fields shared by
 * every frame, so calls must alternate fadeIn then fadeOut.
 */
package fr.syronex.pantheon.swingext;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class FadingEffects {

  private static final int DEFAULT_DELAY =  40;
  private static final int DEFAULT_ITERATIONS = 10;
  /**
   * The final alpha of the black overlay; the fade never goes past it.
   */
  private static final float MAX_OPACITY = 0.4f;

  /**
   * Set by fadeIn and read later by fadeOut, so a second fadeIn before fadeOut would save the
   * mirror in place of the real glass pane.
   */
  private static Component _glassPane;
  private static int       _delay;
  private static float     _iterationIncrement;

  private FadingEffects() {
    // Empty.
  }
  
  public static void fadeIn(JFrame frame) {
    FadingEffects.fadeIn(frame, 
                         FadingEffects.DEFAULT_DELAY, 
                         FadingEffects.DEFAULT_ITERATIONS);
  }
  
  private static void fadeIn(JFrame frame, int delay, int iterations) {
    FadingEffects._delay = delay;
    // With the defaults, 0.4 / 10 gives a step of 0.04 every 40 ms, so the fade takes roughly ten
    // ticks.
    FadingEffects._iterationIncrement =
      FadingEffects.MAX_OPACITY / (float)iterations;
    FadingEffects._glassPane = frame.getGlassPane();
    FadingMirror glassPane = new FadingMirror();
    frame.setGlassPane(glassPane);
    glassPane.setVisible(true);
    glassPane.beginFade();
  }
  
  public static void fadeOut(JFrame frame) {
    frame.getGlassPane().setVisible(false);
    frame.setGlassPane(FadingEffects._glassPane);
  }

  private static final class FadingMirror extends JPanel 
      implements ActionListener {
    private float _opacity;
    private Timer _fadeTimer;
    
    FadingMirror() {
      super.setBackground(Color.BLACK);
      // Not opaque, so Swing also paints what lies beneath; paintComponent then blends black over
      // it with the current alpha.
      super.setOpaque(false);
    }
    
    void beginFade() {
      _fadeTimer = new Timer(FadingEffects._delay,this);
      // A zero initial delay makes the first step happen at once instead of after 40 ms.
      _fadeTimer.setInitialDelay(0);
      _fadeTimer.start();
    }
    
    public void actionPerformed(ActionEvent ev) {
      _opacity += FadingEffects._iterationIncrement;
      // The fade stops at the first tick that passes 0.4, and clamps to 0.4 so float rounding
      // cannot overshoot.
      if (_opacity > FadingEffects.MAX_OPACITY) {
        _opacity = FadingEffects.MAX_OPACITY;
        _fadeTimer.stop();
      }
      this.repaint();
    }
    
    public void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      g2.setComposite(
          AlphaComposite.getInstance(AlphaComposite.SRC_OVER,_opacity));
      g.setColor(this.getBackground());
      g.fillRect(0,0,this.getWidth(),this.getHeight());
    }
  }
}
