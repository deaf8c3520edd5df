/*
 * Renders the polyline of a LinkModel and measures how near a point lies to it. draw asks the
 * model to rebuild the polyline before reading it, while distance and getCursor read whichever
 * polyline the model last built. The stroke is widened when the link is selected. Corners are
 * rounded by shortening each segment and bridging the gaps with quadratic curves.
 */
package fr.syronex.pantheon.ariane.view.graph.slot;

import fr.syronex.pantheon.ariane.model.graph.slot.LinkModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;

/**
 * Draws a link as a polyline with rounded corners, and tells how far a point lies from it.
 */
public final class LinkView
{
   /**
    * Regular links use a 2-pixel stroke and selected ones a 4-pixel stroke, both with round caps
    * and joins.
    */
   private static final BasicStroke REGULAR_LINE_STROKE = new BasicStroke(2.0f,
         BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
   private static final BasicStroke SELECTED_LINE_STRKE = new BasicStroke(4.0f,
         BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
   private final LinkModel          _link;

   public LinkView(LinkModel link)
   {
      _link = link;
   }

   public final double distance(double x, double y)
   {
      final Line2D.Float[] _polyline = _link.getPolyline();
      // With no polyline built yet, a very large distance is returned; an empty polyline gives
      // Double.MAX_VALUE instead.
      if (_polyline == null)
      {
         return 1.E30;
      }
      // The result is the smallest distance from (x, y) to any segment. For example, segments
      // (0,0)-(10,0) and (10,0)-(10,10) with the point (5,3) give 3, since the second segment is 5
      // away.
      double distance = Double.MAX_VALUE;
      for (Line2D.Float line : _polyline)
      {
         if (line.ptSegDist(x, y) < distance)
         {
            distance = line.ptSegDist(x, y);
         }
      }
      return distance;
   }

   public final void draw(Graphics gc, Color color, boolean selectedLine)
   {
      Graphics2D gc2D = (Graphics2D) gc;
      Stroke oldStroke = gc2D.getStroke();
      gc2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
      gc2D.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
      // The wide stroke is used when either the caller asks for it or the model itself is
      // selected.
      gc2D.setStroke(selectedLine || _link.isSelected() ? SELECTED_LINE_STRKE
            : REGULAR_LINE_STROKE);
      gc2D.setPaint(color);
      // The polyline is rebuilt here before it is read, so distance and getCursor later use this
      // built one.
      _link.buildPolyline();
      final Line2D.Float[] _polyline = _link.getPolyline();
      final double gap = 2;
      Point2D pi1 = new Point2D.Double();
      Line2D line = new Line2D.Double();
      QuadCurve2D curve = new QuadCurve2D.Double();
      // When both ends share a Y, or below an X, the inner points are ignored and one straight
      // line joins the two ends.
      if (_polyline[0].getP1().getY() == _polyline[_polyline.length - 1].getP2().getY())
      {
         line.setLine(_polyline[0].getP1(), _polyline[_polyline.length - 1].getP2());
         gc2D.draw(line);
      }
      else
      {
         if (_polyline[0].getP1().getX() == _polyline[_polyline.length - 1].getP2().getX())
         {
            line.setLine(_polyline[0].getP1(), _polyline[_polyline.length - 1].getP2());
            gc2D.draw(line);
         }
         else
         {
            // Each segment is shortened by gap at its inner ends, never past its other end, so a
            // middle segment (0,0)-(10,0) is drawn as (2,0)-(8,0). The first segment keeps its
            // start and the last keeps its end. Segments with equal Y are treated as horizontal
            // and all others as vertical.
            for (int i = 0; i < _polyline.length; i++)
            {
               // getP1 and getP2 return new points, so moving them leaves the polyline unchanged
               // and its corner stays usable as a control point.
               Point2D p1 = _polyline[i].getP1();
               Point2D p2 = _polyline[i].getP2();
               if (i != 0)
               {
                  p2 = _polyline[i].getP2();
                  if (p1.getY() == p2.getY())
                  {
                     if (p1.getX() < p2.getX())
                     {
                        p1.setLocation(Math.min(p2.getX(), p1.getX() + gap), p1.getY());
                     }
                     else
                     {
                        p1.setLocation(Math.max(p2.getX(), p1.getX() - gap), p1.getY());
                     }
                  }
                  else
                  {
                     if (p1.getY() > p2.getY())
                     {
                        p1.setLocation(p1.getX(), Math.max(p2.getY(), p1.getY() - gap));
                     }
                     else
                     {
                        p1.setLocation(p1.getX(), Math.min(p2.getY(), p1.getY() + gap));
                     }
                  }
               }
               if (i < (_polyline.length - 1))
               {
                  if (p1.getY() == p2.getY())
                  {
                     if (p1.getX() < p2.getX())
                     {
                        p2.setLocation(Math.max(p1.getX(), p2.getX() - gap), p2.getY());
                     }
                     else
                     {
                        p2.setLocation(Math.min(p1.getX(), p2.getX() + gap), p2.getY());
                     }
                  }
                  else
                  {
                     if (p1.getY() > p2.getY())
                     {
                        p2.setLocation(p2.getX(), Math.min(p1.getY(), p2.getY() + gap));
                     }
                     else
                     {
                        p2.setLocation(p2.getX(), Math.max(p1.getY(), p2.getY() - gap));
                     }
                  }
               }
               if (i > 0)
               {
                  // The corner, the unmoved start of this segment, is the control point of a curve
                  // from the previous segment's shortened end pi1 to this segment's shortened
                  // start.
                  curve.setCurve(pi1, _polyline[i].getP1(), p1);
                  gc2D.draw(curve);
               }
               line.setLine(p1, p2);
               gc2D.draw(line);
               pi1.setLocation(p2);
            }
         }
      }
      // Only the stroke is restored; the antialiasing and quality hints stay set on the graphics
      // context.
      gc2D.setStroke(oldStroke);
   }

   public final Cursor getCursor()
   {
      final int _selectedLine = _link.getSelectedLine();
      final Line2D.Float[] _polyline = _link.getPolyline();
      // Only segment indices above zero give a resize cursor. A vertical segment (x1 == x2) gets
      // the west resize cursor and any other gets the north one; otherwise null is returned.
      if (_selectedLine > 0)
      {
         if (_polyline[_selectedLine].x1 == _polyline[_selectedLine].x2)
         {
            return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
         }
         else
         {
            return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
         }
      }
      else
      {
         return null;
      }
   }
}
