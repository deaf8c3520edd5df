package fr.syronex.pantheon.ariane.graph.slot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.List;

public abstract class Link
{
   private static final BasicStroke REGULAR_LINE_STROKE = new BasicStroke(2.0f,
         BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
   /**
    * A selected link is drawn twice as thick as a regular one.
    */
   private static final BasicStroke SELECTED_LINE_STRKE = new BasicStroke(4.0f,
         BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
   /**
    * GAP is the minimum distance subclasses keep between a dragged segment and the nearest anchor.
    */
   protected static final int       GAP                 = 10;
   private final InputSlot          _targetSlot;
   private boolean                  _userDefined;
   private Line2D.Float[]           _polyline;
   /**
    * -1 means no draggable inner segment is selected.
    */
   private int                      _selectedLine       = -1;
   private boolean                  _selected;

   public Link(InputSlot receptor)
   {
      _targetSlot = receptor;
   }

   protected final void dispose()
   {
      _targetSlot.setSelected(false);
   }

   protected final void setPath(List<Point> points, boolean isDefined)
   {
      // An empty path only marks the link as auto-routed and keeps the current polyline. n points
      // give n-1 segments.
      if (points.isEmpty())
      {
         _userDefined = false;
      }
      else
      {
         _userDefined = isDefined;
         buildPolyline(points);
      }
   }

   protected final Line2D.Float[] getPolyline()
   {
      return _polyline;
   }

   protected final List<Point> getPath()
   {
      ArrayList<Point> path = new ArrayList<Point>();
      // Only user-defined paths are returned; auto-routed links give an empty list and are rebuilt
      // from the anchors.
      if (_userDefined)
      {
         for (Line2D.Float line : _polyline)
         {
            path.add(new Point((int) line.x1, (int) line.y1));
         }
         path.add(new Point((int) _polyline[_polyline.length - 1].x2,
               (int) _polyline[_polyline.length - 1].y2));
         return path;
      }
      else
      {
         return path;
      }
   }

   protected final boolean isUserDefined()
   {
      return _userDefined;
   }

   protected final void setUserDefined(boolean userDefined)
   {
      _userDefined = userDefined;
   }

   // True when both ends were shifted by the same offset, so the shape can be kept.
   private boolean hasMoved()
   {
      int dx1 =
            (int) (_targetSlot.getConnectedSlot().getAnchor().getX() - _targetSlot
                  .getAnchor().getX());
      // Example: source (10,0) and target (60,40) give dx=-50 and dy=-40 both now and as stored,
      // so the shape can be shifted rather than rerouted.
      int dx2 = (int) (_polyline[0].x1 - _polyline[_polyline.length - 1].x2);

      int dy1 =
            (int) (_targetSlot.getConnectedSlot().getAnchor().getY() - _targetSlot
                  .getAnchor().getY());
      int dy2 = (int) (_polyline[0].y1 - _polyline[_polyline.length - 1].y2);

      if ((dx1 == dx2) && (dy1 == dy2))
      {
         return true;
      }
      return false;
   }

   private boolean isModified()
   {
      // This is true as soon as either end no longer sits on its anchor.
      if ((_polyline[0].x1 == _targetSlot.getConnectedSlot().getAnchor().getX())
            && (_polyline[0].y1 == _targetSlot.getConnectedSlot().getAnchor().getY())
            && (_polyline[_polyline.length - 1].x2 == _targetSlot.getAnchor().getX())
            && (_polyline[_polyline.length - 1].y2 == _targetSlot.getAnchor().getY()))
      {
         return false;
      }
      return true;
   }

   private void movePolyline()
   {
      // Every segment is shifted by the source's displacement, so all corners keep their relative
      // positions.
      double dx = _targetSlot.getConnectedSlot().getAnchor().getX() - _polyline[0].x1;
      double dy = _targetSlot.getConnectedSlot().getAnchor().getY() - _polyline[0].y1;

      for (Line2D.Float line : _polyline)
      {
         line.x1 += dx;
         line.x2 += dx;
         line.y1 += dy;
         line.y2 += dy;
      }
   }

   protected abstract boolean modifyPolyline();

   /**
    * The order matters. A missing polyline is built, unchanged anchors keep the shape, and a pure
    * translation shifts it. Otherwise an auto-routed link, or one the subclass cannot adapt, is
    * rerouted.
    */
   private void buildPolyline()
   {
      if (_polyline == null)
      {
         buildPolyline(createPolyline());
      }
      else
      {
         if (isModified())
         {
            if (hasMoved())
            {
               movePolyline();
            }
            else
            {
               if ((!_userDefined) || (!modifyPolyline()))
               {
                  buildPolyline(createPolyline());
                  // A rerouted path is no longer the user's, so it is saved as automatic.
                  _userDefined = false;
               }
            }
         }
      }
   }

   private void buildPolyline(List<Point> path)
   {
      _polyline = new Line2D.Float[path.size() - 1];
      for (int i = 0; i < path.size() - 1; i++)
      {
         Point p1 = path.get(i);
         Point p2 = path.get(i + 1);
         _polyline[i] =
               new Line2D.Float((float) p1.getX(), (float) p1.getY(), (float) p2.getX(),
                     (float) p2.getY());
      }
   }

   protected abstract List<Point> createPolyline();

   private int getRank(Point coord)
   {
      int rank = 0;
      double distance = Double.MAX_VALUE;
      for (int i = 0; i < _polyline.length; i++)
      {
         // The strict comparison means a tie keeps the lower segment index.
         if (_polyline[i].ptSegDist(coord.x, coord.y) < distance)
         {
            distance = _polyline[i].ptSegDist(coord.x, coord.y);
            rank = i;
         }
      }
      return rank;
   }

   public final double distance(double x, double y)
   {
      if (_polyline == null)
      {
         // A very large distance means a link without geometry is never picked as the nearest.
         return 1.E30;
      }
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

   protected final void draw(Graphics gc, Color color, boolean selectedLine)
   {
      Graphics2D gc2D = (Graphics2D) gc;
      Stroke oldStroke = gc2D.getStroke();
      gc2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
      gc2D.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
      gc2D.setStroke(selectedLine || _selected ? SELECTED_LINE_STRKE
            : REGULAR_LINE_STROKE);
      gc2D.setPaint(color);
      // The geometry is refreshed before drawing so the link follows moved slots.
      buildPolyline();
      final double gap = 2;
      Point2D pi1 = new Point2D.Double();
      Line2D line = new Line2D.Double();
      QuadCurve2D curve = new QuadCurve2D.Double();
      // When both ends share a y or an x, a single straight line is drawn and inner points are
      // ignored.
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
            // Corners are rounded by trimming segment ends by up to gap and joining them with a
            // quadratic curve whose control point is the original corner. getP1/getP2 return new
            // points, so the trimming never alters _polyline.
            for (int i = 0; i < _polyline.length; i++)
            {
               Point2D p1 = _polyline[i].getP1();
               Point2D p2 = _polyline[i].getP2();
               if (i != 0)
               {
                  p2 = _polyline[i].getP2();
                  if (p1.getY() == p2.getY())
                  {
                     if (p1.getX() < p2.getX())
                     {
                        // The min/max bounds stop trimming from passing the far end of a short
                        // segment.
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
               // The last segment keeps its end so the line still reaches the target anchor.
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
                  curve.setCurve(pi1, _polyline[i].getP1(), p1);
                  gc2D.draw(curve);
               }
               line.setLine(p1, p2);
               gc2D.draw(line);
               // The trimmed end is kept as the start of the next corner curve.
               pi1.setLocation(p2);
            }
         }
      }
      gc2D.setStroke(oldStroke);
   }

   public final Cursor getCursor()
   {
      if (_selectedLine > 0)
      {
         // A vertical segment is dragged sideways and a horizontal one up or down.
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

   public final void setSelected(boolean selected, Point coordInG)
   {
      if (selected)
      {
         _selectedLine = getRank(coordInG);
         // The first and last segments touch the anchors, so they are never draggable.
         if ((_selectedLine == 0) || (_selectedLine == (_polyline.length - 1)))
         {
            _selectedLine = -1;
         }
         _selected = true;
         _targetSlot.setSelected(true);
      }
      else
      {
         _selectedLine = -1;
         _selected = false;
         _targetSlot.setSelected(false);
      }
   }

   public abstract void move(Point coordInG);

   public final int getSelectedLine()
   {
      return _selectedLine;
   }

   public final void move(int index, Point coordInG)
   {
      // This selects index only for the duration of the subclass move.
      _selectedLine = index;
      move(coordInG);
      _selectedLine = -1;
   }

   protected final Point getSourceCoordinate()
   {
      return _targetSlot.getConnectedSlot().getAnchor();
   }

   protected final Point getTargetCoordinate()
   {
      return _targetSlot.getAnchor();
   }
}
