package fr.syronex.pantheon.ariane.model.graph.slot;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.ArrayList;

/**
 * A value link carries a result down from the bottom of an item to a parameter slot on the top
 * of another one. It is routed like a data link turned by a quarter: vertical ends, and a bend
 * that the user can drag.
 * 
 * @see DataLink
 */
public final class ValueLink extends LinkModel
{
   public ValueLink(ParameterSlot receptor)
   {
      super(receptor);
   }

   @Override
   protected ArrayList<Point> createPolyline()
   {
      // A target lying at least 2 GAP below the source gives 4 points (3 segments), the bend at
      // four fifths of the way down. For example, source (0,0) and target (50,100) give (0,0),
      // (0,80), (50,80), (50,100). Otherwise the link goes round with 6 points (5 segments).
      ArrayList<Point> path = new ArrayList<Point>();
      path.add(new Point(getSourceCoordinate()));
      int x0 = (int) getSourceCoordinate().getX();
      int y0 = (int) getSourceCoordinate().getY();
      int xt = (int) getTargetCoordinate().getX();
      int yt = (int) getTargetCoordinate().getY();
      if (y0 + 2 * GAP <= yt)
      {
         // Integer division. For y0 = 0 and yt = 103, the bend is at 103 - 20 = 83.
         int y = yt - ((yt - y0) / 5);
         path.add(new Point(x0, y));
         path.add(new Point(xt, y));
      }
      else
      {
         // The middle run goes halfway between both ends when the target lies right of the
         // source, otherwise 2 GAP right of the target.
         int x;
         // This threshold is the literal 15, not GAP.
         if (x0 < xt - 15)
         {
            x = x0 + (xt - GAP - x0) / 2;
         }
         else
         {
            x = xt + 2 * GAP;
         }
         // Both ends get a stub of GAP, below the source and above the target.
         path.add(new Point(x0, y0 + GAP));
         path.add(new Point(x, y0 + GAP));
         path.add(new Point(x, yt - GAP));
         path.add(new Point(xt, yt - GAP));
      }
      path.add(new Point(getTargetCoordinate()));
      return path;
   }

   @Override
   public void move(Point coordInG)
   {
      // As for the other links, the link becomes user-defined even when no inner segment is held.
      setUserDefined(true);
      // The first segment, which hangs from the source, and any negative index never move
      // anything.
      int selectedLine = getSelectedLine();
      if (selectedLine < 1)
      {
         return;
      }
      Line2D.Float[] polyline = getPolyline();
      int last = polyline.length - 1;
      // With three segments there is one horizontal run, and any held segment past the first drags
      // it.
      if ((polyline.length == 3) || (selectedLine == 1))
      {
         // The first horizontal run stays at least GAP below the source, and for three segments at
         // least GAP above the target.
         float y = Math.max(coordInG.y, polyline[0].y1 + GAP);
         if (polyline.length == 3)
         {
            y = Math.min(y, polyline[last].y2 - GAP);
         }
         // Both neighbouring segment ends move with the run, so the polyline stays joined.
         polyline[0].y2 = y;
         polyline[1].y1 = y;
         polyline[1].y2 = y;
         polyline[2].y1 = y;
      }
      else if (selectedLine == 2)
      {
         // The middle vertical run of five segments follows the pointer's x with no bound.
         polyline[1].x2 = coordInG.x;
         polyline[2].x1 = coordInG.x;
         polyline[2].x2 = coordInG.x;
         polyline[3].x1 = coordInG.x;
      }
      else
      {
         // The last horizontal run stays at least GAP above the target.
         float y = Math.min(coordInG.y, polyline[last].y2 - GAP);
         polyline[2].y2 = y;
         polyline[3].y1 = y;
         polyline[3].y2 = y;
         polyline[4].y1 = y;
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
      int last = polyline.length - 1;
      // The shape must still be the one createPolyline would choose for these ends.
      if ((polyline.length == 3) != (sourceY + 2 * GAP <= targetY))
      {
         // Returning false makes the link be rebuilt from createPolyline.
         return false;
      }
      // Only one end is adjusted per call, the source first; its segment is kept vertical. The
      // link is rerouted when an end passes the bend next to it.
      if ((sourceX != polyline[0].x1) || (sourceY != polyline[0].y1))
      {
         polyline[0].x1 = (float) sourceX;
         polyline[0].y1 = (float) sourceY;
         polyline[0].x2 = (float) sourceX;
         polyline[1].x1 = (float) sourceX;
         // Returns true while the source stays above the first bend.
         return sourceY <= polyline[0].y2;
      }
      polyline[last].x2 = (float) targetX;
      polyline[last].y2 = (float) targetY;
      polyline[last].x1 = (float) targetX;
      polyline[last - 1].x2 = (float) targetX;
      // Returns true while the target stays below the last bend.
      return targetY >= polyline[last].y1;
   }
}
