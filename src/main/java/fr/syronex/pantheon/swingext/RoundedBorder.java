/*
 * Paints a 2-pixel rounded outline whose corner arcs match RoundedPanel.CORNER_ARC. The lowered
 * type draws it in a highlight colour, and any other type draws it fully transparent. The insets
 * are fixed and match in both getBorderInsets overloads.
 */
package fr.syronex.pantheon.swingext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public final class RoundedBorder extends AbstractBorder {

  /** Field for etchedBorder type. */
  private static final int LOWERED  = 1;

  private static final Color TRANSPARENT = new Color(0,0,0,0);

  private static final int SHADOW_GAP = 1;

  private final int _etchType;

  /**
   * When null, the highlight is taken from the component's background each time the border is
   * painted.
   */
  private Color  _highlight;

  public RoundedBorder(int etchType) {
    _etchType = etchType;
  }

  public RoundedBorder(int etchType, java.awt.Color highlight) {
    _etchType = etchType;
    _highlight = highlight;
  }

  public void paintBorder(Component c, 
                          Graphics g, 
                          int x, 
                          int y, 
                          int width, 
                          int height) {
    Graphics2D g2 = (Graphics2D)g;
    // The stroke is saved so it can be restored after drawing with the 2-pixel stroke.
    final java.awt.Stroke stroke = g2.getStroke();
    // Translating lets the drawing start at the origin; width-1 and height-1 keep the outline
    // inside the border area.
    g.translate(x,y);
    g.setColor(this._etchType == LOWERED ?
        this.getHighlightColor(c) : TRANSPARENT);
    g2.setStroke(new BasicStroke(2));
    g2.drawRoundRect(0,0,width-1,height-1,
        RoundedPanel.CORNER_ARC.width,
        RoundedPanel.CORNER_ARC.height);
    // The graphics context is given back as it came.
    g2.setStroke(stroke);
    g.translate(-x,-y);
  }

  public Insets getBorderInsets(Component c) {
    return new Insets(2,2,3,3);
  }

  /**
   * Fills the given Insets with the same values as the other overload, so both layout paths agree.
   */
  public Insets getBorderInsets(Component c, final Insets insets) {
    insets.top    = 2;
    insets.left   = 2;
    insets.bottom = 3;
    insets.right  = 3;
    
    return insets;
  }

  public boolean isBorderOpaque(){
    return true;
  }

  private Color getHighlightColor(final Component c) {
    return _highlight == null 
      ? c.getBackground().brighter()
      :  _highlight;
  }

}
