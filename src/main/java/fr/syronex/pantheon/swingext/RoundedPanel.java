package fr.syronex.pantheon.swingext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

public class RoundedPanel extends JPanel {

  /**
   * A <code>Dimension</code> representing the common arc sizes of the corners
   * of this class's <code>Shape</code>s.
   */
  public static final Dimension CORNER_ARC = new Dimension(12,12);

  protected RoundedPanel() {
    // Not opaque, so the parent shows through outside the rounded corners.
    super.setOpaque(false);
  }
  
  protected final void paintComponent(Graphics g) {
    int width  = this.getWidth();
    int height = this.getHeight();
    Graphics2D g2 = (Graphics2D)g;
    // Antialiasing smooths the curved corners.
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
    Area shape = new Area(new RoundRectangle2D.Float(0,
                                                     0,
                                                     width,
                                                     height,
                                                     CORNER_ARC.width,
                                                     CORNER_ARC.height));
    
    // Top to bottom gradient
    Point2D start  = new Point2D.Float(0,0);
    Point2D end    = new Point2D.Float(0,height);
    float   offset = CORNER_ARC.width;
    // White blends into the background over the first 12 pixels, then darkens toward the bottom.
    // For a height of 120 the fractions are {0, 0.1, 1}. LinearGradientPaint needs strictly rising
    // fractions, so the band takes at most half of a lower panel, and an empty one is not painted.
    if (height == 0) {
      return;
    }
    offset = Math.min(offset, height / 2.0f);
    float[] fractions = {0.0f,offset/height,1.0f};
    Color[]  colors = {Color.WHITE,
                       this.getBackground(),
                       this.getBackground().darker()};

    LinearGradientPaint gradient =
      new LinearGradientPaint(start,end,fractions,colors);
    g2.setPaint(gradient);
    g2.fill(shape);
  }

}
