/*
 * Routes a mask link as four segments: right from the source by 15, vertical to 15 above the
 * target, horizontal to the target's x, then down into the target. A user may drag the vertical
 * segment sideways (kept at least GAP right of the source) or the horizontal one up and down (kept
 * at least GAP above the target). When one endpoint then moves, modifyPolyline stretches that
 * shape, or returns false to ask for a reroute.
 */
package fr.syronex.pantheon.ariane.model.graph.slot;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.ArrayList;

public final class MaskLink extends LinkModel
{
   public MaskLink(InputSlot receptor)
   {
      super(receptor);
   }

   @Override
   protected ArrayList<Point> createPolyline()
   {
      ArrayList<Point> path = new ArrayList<Point>();
      path.add(0, new Point(getSourceCoordinate()));
      int[] xcoord = new int[6];
      int[] ycoord = new int[6];
      xcoord[4] = (int) getTargetCoordinate().getX();
      ycoord[4] = (int) getTargetCoordinate().getY();
      xcoord[0] = (int) getSourceCoordinate().getX();
      ycoord[0] = (int) getSourceCoordinate().getY();
      // Example: source (100,200) and target (300,400) give the points (100,200), (115,200),
      // (115,385), (300,385), (300,400).
      xcoord[1] = xcoord[0] + 15;
      ycoord[1] = ycoord[0];
      xcoord[2] = xcoord[1];
      ycoord[2] = ycoord[4] - 15;
      xcoord[3] = xcoord[4];
      ycoord[3] = ycoord[2];
      path.add(new Point(xcoord[1], ycoord[1]));
      path.add(new Point(xcoord[2], ycoord[2]));
      path.add(new Point(xcoord[3], ycoord[3]));
      path.add(new Point(getTargetCoordinate()));
      return path;
   }

   @Override
   public void move(Point coordInG)
   {
      // The link is marked user-shaped even when the selected segment turns out not to be
      // draggable.
      setUserDefined(true);
      int selectedLine = getSelectedLine();
      // Only segment 1 (vertical) and segment 2 (horizontal) move; -1, 0 and 3 are ignored.
      if (selectedLine < 1)
      {
         return;
      }
      Line2D.Float[] polyline = getPolyline();
      if (selectedLine == 1)
      {
         float x;
         // Example: with the source at x 100 and GAP 10, a drag to x 105 is clamped to 110; the
         // ends of the two neighbouring segments follow.
         if (coordInG.x < polyline[0].x1 + GAP)
         {
            x = polyline[0].x1 + GAP;
         }
         else
         {
            x = coordInG.x;
         }
         polyline[0].x2 = x;
         polyline[1].x1 = x;
         polyline[1].x2 = x;
         polyline[2].x1 = x;
      }
      else
      {
         if (selectedLine == 2)
         {
            float y;
            // Example: with the target end at y 400, a drag to y 395 is clamped to 390, so the
            // final segment still points down.
            if (coordInG.y > polyline[polyline.length - 1].y2 - GAP)
            {
               y = polyline[polyline.length - 1].y2 - GAP;
            }
            else
            {
               y = coordInG.y;
            }
            polyline[1].y2 = y;
            polyline[2].y1 = y;
            polyline[2].y2 = y;
            polyline[3].y1 = y;
         }
      }
   }

   @Override
   protected boolean modifyPolyline()
   {
      double sourceX = getSourceCoordinate().getX();
      double sourceY = getSourceCoordinate().getY();
      double targetX = getTargetCoordinate().getX();
      double targetY = getTargetCoordinate().getY();
      Line2D.Float[] polyline = getPolyline();
      if ((sourceX == polyline[0].x1) && (sourceY == polyline[0].y1))
      {
         // With the source unchanged and the target moved, the last vertical segment is moved to
         // the new target x and the horizontal segment stretched to it. If the target is now above
         // the horizontal segment, the shape cannot hold.
         if ((targetX != polyline[polyline.length - 1].x2)
               || (targetY != polyline[polyline.length - 1].y2))
         {
            polyline[polyline.length - 1].y2 = (float) targetY;
            polyline[polyline.length - 1].x2 = (float) targetX;
            polyline[polyline.length - 1].x1 = (float) targetX;
            polyline[polyline.length - 2].x2 = (float) targetX;
            if (targetY < polyline[polyline.length - 1].y1)
            {
               return false;
            }
         }
      }
      else
      {
         // With the source moved, the first segment follows the new source y and the vertical
         // segment's top follows it. A source now right of the vertical segment forces a reroute.
         polyline[0].y1 = (float) sourceY;
         polyline[0].y2 = (float) sourceY;
         polyline[1].y1 = (float) sourceY;
         polyline[0].x1 = (float) sourceX;
         if (sourceX > polyline[0].x2)
         {
            return false;
         }
      }
      return true;
   }
}
