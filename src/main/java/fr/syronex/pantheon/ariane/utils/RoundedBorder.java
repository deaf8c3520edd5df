package fr.syronex.pantheon.ariane.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public final class RoundedBorder extends AbstractBorder 
{
	/** Type used to indicate a raised etched border. */
	public static final int RAISED  = 0;

	/** Type used to indicate a lowered etched border. */
	public static final int LOWERED = 1;
	/**  Transparent color. */
	private final static Color TRANSPARENT = new Color(0,0,0,0);

	private static final int SHADOW_GAP = 1;

	private final int _etchType;
	private Color _highlight;

	public RoundedBorder(final int etchType) 
	{
		_etchType = etchType;
	}

	public RoundedBorder(final int etchType, final Color highlight) 
	{
		_etchType = etchType;
		_highlight = highlight;
	}

	/**
	 * Paint the border for the specified component with the specified position and size.
	 *
	 * @param component
	 * @param grap
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void paintBorder( final Component component, final Graphics grap, final int x, final int y, 
							 final int w, final int h ) 
	{
		Graphics2D g2d = (Graphics2D) grap;
		final java.awt.Stroke stroke = g2d.getStroke();
		grap.translate( x, y );

		// A raised border is drawn in a fully transparent colour, so only the lowered type is
		// visible.
		grap.setColor( _etchType == LOWERED ? getHighlightColor( component ) : TRANSPARENT );
		g2d.setStroke( new BasicStroke( 2f ) );
		// The arc is shared with RoundedPanel so the border follows the panel's corners.
		g2d.drawRoundRect( 0, 0, w - 1, h - 1, RoundedPanel.CORNER_ARC.width, RoundedPanel.CORNER_ARC.height);
		// The graphics context is given back as it came.
		g2d.setStroke( stroke );
		grap.translate( -x, -y );
	}

	/**
	 * Returns the top, left, bottom, right
	 * margin between the border and the component.
	 * 
	 */
	public Insets getBorderInsets(final Component component) 
	{
		// The bottom and right insets are one pixel larger than the top and left ones.
		return new Insets(2, 2, 3, 3);
	}

	public Insets getBorderInsets(final Component component, final Insets insets) 
	{
		insets.top    = 2;
		insets.left   = 2;
		insets.bottom = 3;
		insets.right  = 3;
		return insets;
	}

	public boolean isBorderOpaque() 
	{
		return true;
	}

	private Color getHighlightColor( final Component component ) 
	{
		// Without an explicit highlight, the colour comes from the component's background at paint
		// time.
		return _highlight == null ? component.getBackground().brighter() : _highlight;
	}

}
