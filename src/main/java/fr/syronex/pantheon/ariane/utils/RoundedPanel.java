package fr.syronex.pantheon.ariane.utils;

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

public class RoundedPanel extends JPanel
{
	public static final Dimension CORNER_ARC = new Dimension( 12, 12 );

	public RoundedPanel()
	{
		// Non-opaque, so the corners outside the rounded shape show the parent through.
		setOpaque( false );
	}

	@Override
	protected final void paintComponent( final Graphics g )
	{
		int width = (int) getWidth();
		int height = (int) getHeight();
		Graphics2D g2; 
		g2 = (Graphics2D) g;
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		Area shape = new Area( new RoundRectangle2D. Float( 0, 0, width, height, CORNER_ARC.width,
														CORNER_ARC.height ) );
		Point2D p1 = new Point2D. Float( 0, 0 );
		Point2D p2 = new Point2D. Float( 0, (float)height );
		float offset = 12;
		// The brightest band ends 12 pixels from the top, or halfway down a lower panel, so that the
		// fractions keep increasing as LinearGradientPaint needs. An empty panel is not painted.
		if ( height == 0 )
			return;
		offset = Math.min( offset, height / 2.0f );
		float[] fractions = new float[] { 0, offset/height, 1 };
		Color[] colors = new Color[] { getBackground().brighter().brighter(), getBackground(), getBackground().darker() };
		LinearGradientPaint lgp = new LinearGradientPaint( p1, p2, fractions, colors );
		g2. setPaint( lgp );
		g2. fill( shape );
	}
}
