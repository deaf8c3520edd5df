/*
 * Routes a data arrow from an output slot to an input slot as a polyline of horizontal and
 * vertical segments, and lets the user drag its inner segments. createPolyline builds three
 * segments when the source lies left of or level with the target, and five when it lies to the
 * right. move shifts the grabbed segment while keeping shared endpoints joined. modifyPolyline
 * follows a moved end and returns false when the stored shape no longer fits the two ends.
 */
package fr.syronex.pantheon.ariane.model.graph.slot;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.ArrayList;

/**
 * A data link is an arrow used to connect typed data as image, value 
 * and so on.
 * 
 * @see LinkModel
 * @see MaskLink
 */
public final class DataLink extends LinkModel
{
  public DataLink(InputSlot inputSlot) 
  {
    super(inputSlot);
  }
  
  
  @Override
  protected ArrayList<Point> createPolyline()
  {
    // creates a data link
    // the initial link output/input is replaced by a three- or
    // five-segment polyline 

    final ArrayList<Point> path = new ArrayList<>();
    path.add(0, new Point(getSourceCoordinate()));
    int []xcoord = new int[6];
    int []ycoord = new int[6];
    xcoord[3] = (int) getTargetCoordinate().getX();
    ycoord[3] = (int) getTargetCoordinate().getY();
    
    // normal configuration : an output slot is connected to an input
    // slot and the source x-coordinate is less or equal than the target
    xcoord[0] = (int) getSourceCoordinate().getX();
    ycoord[0] = (int) getSourceCoordinate().getY();
    // Example: source (0,50) and target (100,80) give bend x = 100 - 100/5 = 80, so the points are
    // (0,50), (80,50), (80,80), (100,80).
    if (xcoord[0] <= xcoord[3])
    {
      xcoord[1] = xcoord[3] - ((xcoord[3] - xcoord[0]) / 5);
      ycoord[1] = ycoord[0];
      path.add(new Point(xcoord[1], ycoord[1]));
      xcoord[2] = xcoord[1];
      ycoord[2] = ycoord[3];
      path.add(new Point(xcoord[2], ycoord[2]));
    }
    // the source x-coordinate is greater than the target
    else 
    {
      int height = 0;
      // Index 3 held the target, so it is copied to index 5 before being reused for the fourth
      // point.
      xcoord[5] = xcoord[3];
      ycoord[5] = ycoord[3];
      xcoord[1] = xcoord[0] + 10;
      ycoord[1] = ycoord[0];
      // If the target lies more than 15 below the source, the middle horizontal runs halfway down;
      // for source y 0 and target y 50 that is (50-10-0)/2 = 20. Otherwise it runs 20 below the
      // target, passing under it.
      if (ycoord[0] < ycoord[5] - 15)
      {
        xcoord[2] = xcoord[1];
        height = (ycoord[5] - 10 - ycoord[0]) / 2;
        ycoord[2] = ycoord[0] + height;
        xcoord[3] = xcoord[5] - 10;
        ycoord[3] = ycoord[2];
        
      }
      else 
      {
        xcoord[2] = xcoord[0] + 10;
        ycoord[2] = ycoord[5] + 20;
        xcoord[3] = xcoord[5] - 10;
        ycoord[3] = ycoord[2];
      }
      xcoord[4] = xcoord[3];
      ycoord[4] = ycoord[5];
      
      path.add(new Point(xcoord[1], ycoord[1]));
      path.add(new Point(xcoord[2], ycoord[2]));
      path.add(new Point(xcoord[3], ycoord[3]));
      path.add(new Point(xcoord[4], ycoord[4]));
    }
    path.add(new Point(getTargetCoordinate()));
    return path;
  }
  
  @Override
  public void move(Point xycoord)
  {
    setUserDefined(true);
    
    int selectedLine = getSelectedLine();
    // Index 0, the segment leaving the source, is never dragged, and a negative index means no
    // selection; the link is already marked user defined either way.
    if (selectedLine < 1)
      return;
    
    final Line2D.Float [] polyline = getPolyline();
    
    // With three segments, any selected index moves the vertical middle segment, kept at least 10
    // inside each end.
    if (polyline.length == 3)
    {
      // keeps the middle segment between both ends
      final float x;
      if (xycoord.x < polyline[0].x1 + 10.0F)
        x = polyline[0].x1 + 10.0F;
      else if (xycoord.x > polyline[2].x2 - 10.0F)
        x = polyline[2].x2 - 10.0F;
      else
        x = xycoord.x;
      
      polyline[0].x2 = x;
      polyline[1].x1 = x;
      polyline[1].x2 = x;
      polyline[2].x1 = x;
    }
    else 
      switch (selectedLine)
      {
        // Cases 1 and 3 shift the two vertical segments and case 2 the horizontal one between
        // them; index 4 changes nothing. Each case also moves the touching ends of its neighbours.
        case 1:
          final float x;
          if (xycoord.x < polyline[0].x1 + 10.0F)
            x = polyline[0].x1 + 10.0F;
          else
            x = xycoord.x;
          
          polyline[0].x2 = x;
          polyline[1].x1 = x;
          polyline[1].x2 = x;
          polyline[2].x1 = x;
          break;
        case 2:
          final float y;
          // The upper bound is tested last, so it wins if the two limits cross.
          if (xycoord.y < polyline[0].y1 + 10.0F)
            y = polyline[0].y1 + 10.0F;
          else if (xycoord.y > polyline[polyline.length - 1].y2 - 10.0F)
            y = polyline[polyline.length - 1].y2 - 10.0F;
          else
            y = xycoord.y;
          
          polyline[1].y2 = y;
          polyline[2].y1 = y;
          polyline[2].y2 = y;
          polyline[3].y1 = y;
          break;
        case 3:
          
          final float x2;
          if (xycoord.x > polyline[polyline.length - 1].x2 - 10.0F)
            x2 = polyline[polyline.length - 1].x2 - 10.0F;
          else
            x2 = xycoord.x;
          
          polyline[4].x1 = x2;
          polyline[3].x1 = x2;
          polyline[3].x2 = x2;
          polyline[2].x2 = x2;
          break;
      }
  }
  
  @Override
  protected boolean modifyPolyline()
  {
    boolean modifyFlag = true;
    
    double sourceX = getSourceCoordinate().getX();
    double targetX = getTargetCoordinate().getX();
    
    final Line2D.Float []polyline = getPolyline();
    
    // A three-segment shape cannot serve a source right of the target, nor a five-segment shape a
    // source left of it.
    if (polyline.length == 3 && sourceX > targetX || 
        polyline.length == 5 && sourceX <= targetX)
      return false;
    
    double sourceY = getSourceCoordinate().getY();
    double targetY = getTargetCoordinate().getY();
    
    // Only one end is followed per call, the source first if both moved. The first bend keeps its
    // x, and false is returned once the source passes it, after the y values are already written.
    if (sourceX != polyline[0].x1 || sourceY != polyline[0].y1)
    {
      polyline[0].y1 = (float) sourceY;
      polyline[0].y2 = (float) sourceY;
      polyline[1].y1 = (float) sourceY;
      polyline[0].x1 = (float) sourceX;
      if (sourceX > polyline[0].x2)
        modifyFlag = false;
    }
    else if (targetX != polyline[polyline.length - 1].x2 ||
        targetY != polyline[polyline.length - 1].y2)
    {
      polyline[polyline.length - 1].y2 = (float) targetY;
      polyline[polyline.length - 1].y1 = (float) targetY;
      polyline[polyline.length - 2].y2 = (float) targetY;
      polyline[polyline.length - 1].x2 = (float) targetX;
     if (targetX < polyline[polyline.length - 1].x1)
        modifyFlag = false;
    }
  
    return modifyFlag;
  }
  
}
