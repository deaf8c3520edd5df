package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.awt.Point;
import java.io.IOException;

/**
 * A mask slot that is used to input a mask into an image operator. In most 
 * cases, a mask may be involved in a location where it makes sense to use
 * a mask to make some iterative loop more efficient or simply restrict 
 * resulting image in one or more areas not defined by the mask.
 * 
 * @see OutputMaskSlot
 * @see InputImageSlot
 */
public final class InputMaskSlot extends InputSlot
{
  public InputMaskSlot(GraphItemModel graphItem)
  {
    // A mask slot is always created with id 0.
    super(graphItem, 0);
    setDisconnectedIcon(); 
  }
  
  @Override
  protected LinkModel createLink()
  {
    return new MaskLink(this);
  }
  
  @Override
  public String toString()
  {
    return  "InputMaskSlot";
  }
  
  @Override
  public Point getAnchor()
  {
    // Anchored at the horizontal centre of the slot's top edge, in graph coordinates.
    return new Point((int) (getView().getLocation().getX() + getView().getWidth() / 2 + getGraphItem().getLocation().getX()),
                     (int) (getView().getLocation().getY() + getGraphItem().getLocation().getY()));
  }
  
  
  /** Returns <code>true</code> if this slot is connected and the
   * connected slot has a value.
   * @param imperative passed on to the connected slot
   */
  public boolean hasValue(boolean imperative)
  {
    // False when unconnected. Otherwise it requires the connected slot to be an OutputDataSlot, as
    // the drop check enforces.
    if (isConnected() && (
        (OutputDataSlot)getConnectedSlot()).hasValue(imperative))
      return true;
    else
      return false;
  }
  
  /** Returns the input mask slot as String
   *  @return String value of the input mask slot item */
  public String getValue()
  {
    return  ((OutputDataSlot)getConnectedSlot()).getValue();
  }
  
  
  @Override
  public boolean isAcceptableDropSite(SlotModel inputSlot)
  {
    // Masks are accepted from any OutputDataSlot on a different item.
    if (inputSlot.getGraphItem() !=  getGraphItem()
        && inputSlot instanceof OutputDataSlot)
      return true;
    else
      return false;
  }  
  
  /** Saves this slot into a XML structure. 
   * @throws IOException 
   * @return the saved XML element, or <code>null</code> if not connected
   */
  @Override
  public XMLElement save() throws IOException
  {
    if (isConnected())
    {
      final XMLElement element = new XMLElement("Connection");
      element.addChildren(new XMLElement("EndItemId", Integer.toString(getGraphItem().getId())));
      // "InSlotMask" tells the loader this end is a mask input, unlike the "InSlotImage" tag used
      // by InputDataSlot.
      element.addChildren(new XMLElement("EndSlotType", "InSlotMask"));    
      element.addChildren(new XMLElement("EndSlotIndex", Integer.toString(getRank())));
      
      getConnectedSlot().save(element);
      
      //path
      if (!getLink().getPath().isEmpty())
      {
        // As for data slots, UserDefined and the point list are saved only when the path is
        // non-empty.
        element.addChildren(new XMLElement("UserDefined", Boolean.toString(getLink().isUserDefined())));
        XMLElement pa = new XMLElement("LinkPath");
        
        for (int i = 0; i < getLink().getPath().size(); i++)
        {
          final XMLElement po = new XMLElement("LinkPoint");
          po.addChildren(new XMLElement("IdPoint", Integer.toString(i)));
          po.addChildren(new XMLElement("X-coordinate", Integer.toString((int)getLink().getPath().get(i).getX())));
          po.addChildren(new XMLElement("Y-coordinate", Integer.toString((int)getLink().getPath().get(i).getY())));
          pa.addChildren(po);
        }
        
        element.addChildren(pa);
        return element;
      }
      
      return element;
    }
    else 
      return null;
    
  }
  
  
}
