package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.awt.Point;
import java.io.IOException;

/**
 * A data slot that is used to input data into an operator.
 * 
 * @see OutputDataSlot
 * @see InputMaskSlot
 */
public final class InputDataSlot extends InputSlot
{
  
  public InputDataSlot(GraphItemModel graphItem, int inputDataId) 
  {
    super(graphItem, inputDataId);
    setDisconnectedIcon();
  }
  
  @Override
  protected LinkModel createLink()
  {
    return new DataLink(this);
  }
  
  /** Used to show names of scalar data */
  @Override
  public String toString()
  {
    // Gives "InputDataSlot $" followed by the slot rank.
    return new StringBuilder("InputDataSlot $").append(getRank()).toString();
  }
  
  @Override
  public Point getAnchor()
  {
    // Graph coordinates are 3 px left of the slot and vertically centred, found by adding the
    // owning item's location.
    return new Point((int) (getView().getLocation().getX() - 3 + getGraphItem().getLocation().getX()),
            (int) (getView().getLocation().getY() + getView().getHeight() / 2 + getGraphItem().getLocation().getY()));
  }
  
  
  
  /** Returns <code>true</code> if this slot is connected and the
   * connected slot has a value.
   * @param imperative passed on to the connected slot
   */
  public boolean hasValue(boolean imperative)
  {
    // False when unconnected, so the connected slot is only queried when present.
    if (isConnected() && getConnectedSlot().hasValue(imperative))
      return true;
    else
      return false;
  }
  
  /** Returns the input data slot as a string
   * @return the string value of the input data slot 
   * item*/
  public String getValue()
  {
    // Requires a connection, to an OutputDataSlot, which is the only kind isAcceptableDropSite
    // admits.
    return ((OutputDataSlot)getConnectedSlot()).getValue();
  }

  
  /** Returns <code>true</code> if this slot is validate i.e. 
   * its predecessor slot is validate.
   */
  public boolean isValidateValue()
  {
    if (isConnected() && getConnectedSlot().isValidate())
      return true;
    else
      return false;
  }
  
  @Override
  public boolean isAcceptableDropSite(SlotModel inputSlot)
  {
    // A link must come from an OutputDataSlot on a different item, so no item feeds itself.
    if (inputSlot.getGraphItem() !=  getGraphItem() &&
        inputSlot instanceof OutputDataSlot)
      return true;
    else
      return false;
  }  
  
  
  /** Saves this slot into a XML structure. 
   * @throws IOException 
   * @return the saved XML element, or <code>null</code> if not connected.
   */
  @Override
  public XMLElement save() throws IOException
  {
    if (isConnected())
    {
      final XMLElement element = new XMLElement("Connection");
      element.addChildren(new XMLElement("EndItemId", Integer.toString(getGraphItem().getId())));    
      element.addChildren(new XMLElement("EndSlotType", "InSlotImage"));
      element.addChildren(new XMLElement("EndSlotIndex", Integer.toString(getRank())));
      
      // The connected slot adds its own end's details to this same element.
      getConnectedSlot().save(element);
      
      // path
      if (!getLink().getPath().isEmpty())
      {
        // UserDefined is written only with a non-empty path. Point coordinates are truncated to
        // int and numbered by IdPoint in path order.
        element.addChildren(new XMLElement("UserDefined", Boolean.toString(getLink().isUserDefined())));
        XMLElement pa = new XMLElement("LinkPath");
        
        for (int i = 0; i < getLink().getPath().size(); i++) 
        {
          final XMLElement po = new XMLElement("LinkPoint");
          po.addChildren(new XMLElement("IdPoint", Integer.toString(i)));
          po.addChildren(new XMLElement("X-coordinate", 
                                        Integer.toString((int) getLink().getPath().get(i).getX())));
          po.addChildren(new XMLElement("Y-coordinate", 
                                        Integer.toString((int) getLink().getPath().get(i).getY())));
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
