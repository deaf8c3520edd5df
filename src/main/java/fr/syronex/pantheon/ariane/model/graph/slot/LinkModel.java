/*
 * Keeps a link's polyline as chained segments from the source anchor (start of the first segment)
 * to the target anchor (end of the last) and keeps it in step with the slots. buildPolyline
 * creates it on first use, translates it when both anchors moved by the same offset, and otherwise
 * lets the subclass adapt a user-shaped path through modifyPolyline, falling back to a fresh
 * createPolyline route. Selecting records the nearest inner segment so the subclass move can drag
 * it, and getPath and setPath convert between segments and point lists.
 */
package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.view.graph.slot.LinkView;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The geometry of a link ending at an input slot: a polyline between the anchors of the two
 * slots, either routed automatically or shaped by the user. Its view draws it.
 */
public abstract class LinkModel
{
   /**
    * Minimum spacing kept by subclass drags; MaskLink keeps its dragged segments at least GAP away
    * from the source and the target.
    */
   protected static final int       GAP                 = 10;
   private final InputSlot          _targetSlot;
   private boolean                  _userDefined;
   private Line2D.Float[]           _polyline;
   /**
    * -1 means no draggable segment is selected.
    */
   private int                      _selectedLine       = -1;
   private boolean                  _selected;
   private final LinkView           _view;

   public LinkModel(InputSlot receptor)
   {
      _targetSlot = receptor;
      _view = new LinkView(this);
   }

   public final LinkView getView()
   {
      return _view;
   }

   public final boolean isSelected()
   {
      return _selected;
   }

   protected final void dispose()
   {
      _targetSlot.setSelected(false);
   }

   /**
    * An empty list only clears the user-defined flag and leaves the current polyline untouched; n
    * points give n-1 segments.
    */
   protected final void setPath(List<Point> points, boolean isDefined)
   {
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

   public final Line2D.Float[] getPolyline()
   {
      return _polyline;
   }

   protected final List<Point> getPath()
   {
      ArrayList<Point> path = new ArrayList<Point>();
      // An auto-routed link yields an empty list, so callers such as ParameterSlot.save write no
      // path for it. A user-shaped one yields each segment start plus the last end, truncated to
      // int: polyline.length + 1 points.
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
      // Example: stored path from (0,0) to (100,50), and both anchors now shifted by +20 in x,
      // giving source (20,0) and target (120,50). Then dx1 = -100 and dx2 = -100, dy1 = dy2 = -50,
      // so the shape is only translated.
      int dx1 =
            (int) (_targetSlot.getConnectedSlot().getAnchor().getX() - _targetSlot
                  .getAnchor().getX());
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
      // The stored endpoints must match the current anchors exactly; any difference, even from
      // float truncation, counts as a change.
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
      // The offset comes from the source end alone; this is correct only after hasMoved has
      // confirmed that the target moved by the same amount.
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

   public final void buildPolyline()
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
               // Auto-routed links are always rerouted. User-shaped ones are rerouted only when
               // the subclass reports it cannot keep the shape, and they then lose the
               // user-defined flag.
               if ((!_userDefined) || (!modifyPolyline()))
               {
                  buildPolyline(createPolyline());
                  _userDefined = false;
               }
            }
         }
      }
   }

   private void buildPolyline(List<Point> path)
   {
      // Consecutive points become consecutive segments, so segment i ends where segment i+1
      // starts; the endpoint checks above rely on that chaining.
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
         // The strict comparison keeps the earliest segment on a tie.
         if (_polyline[i].ptSegDist(coord.x, coord.y) < distance)
         {
            distance = _polyline[i].ptSegDist(coord.x, coord.y);
            rank = i;
         }
      }
      return rank;
   }

   public final void setSelected(boolean selected, Point coordInG)
   {
      if (selected)
      {
         _selectedLine = getRank(coordInG);
         // The end segments are fixed to the slots, so picking one leaves no segment to drag,
         // while the link itself is still selected.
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
      // The index is set only for the duration of the subclass move and then cleared, so no
      // selection is left behind.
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
