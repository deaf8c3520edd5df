package fr.syronex.pantheon.ariane.graph.slot;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.item.GraphItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A data slot that is used to input data into an operator.
 * 
 * @see OutputDataSlot
 * @see InputMaskSlot
 */
public final class InputDataSlot extends InputSlot
{
  
  /**
   * Icons are shared by every instance and excluded from serialisation.
   */
  private static final transient ImageIcon CONNECTED_ICON = Ariane.getIcon("DataSlotOn.png");
  private static final transient ImageIcon DISCONNECTED_ICON = Ariane.getIcon("DataSlotOff.png");
  public InputDataSlot(GraphItem graphItem, int inputDataId) 
  {
    super(graphItem, inputDataId);
    setIcon(DISCONNECTED_ICON);
  }
  
  @Override
  protected Link createLink()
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
  protected void setConnectedIcon()
  {
    setIcon(CONNECTED_ICON);
  }
  
  @Override
  protected void setDisconnectedIcon()
  {
    setIcon(DISCONNECTED_ICON);
  }
  
  @Override
  public Point getAnchor()
  {
    // Graph coordinates are 3 px left of the slot and vertically centred, found by adding the
    // owning item's location.
    return new Point((int) (getLocation().getX() - 3 + getGraphItem().getLocation().getX()),
            (int) (getLocation().getY() + getHeight() / 2 + getGraphItem().getLocation().getY()));
  }
  
  @Override
  protected Color getLinkColor()
  {
    return Graph.getImageLinkColor();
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

  
  /** Information button used to display data corresponding to a 
   * DataSlot */
  public JButton getButton()
  {
    final JButton button = new JButton(Ariane.getString("OutSlotImage.display"));
    
    button.addActionListener(new ActionListener() 
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          ((OutputDataSlot)getConnectedSlot()).showDataFileContents();
        }
      });
    return button;
  }
  
  /** Returns <code>true</code> if this slot is validate i.e. 
   * its predecessor slot is validate.
   */
  public boolean isValidate()
  {
    if (isConnected() && getConnectedSlot().isValidate())
      return true;
    else
      return false;
  }
  
  @Override
  protected boolean isAcceptableDropSite(Slot inputSlot)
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
