/*
 * A parameter input whose value is either typed into the slot view's editor or, while connected,
 * copied from the connected result slot each time hasValue is asked. Connecting disables the
 * editor and creates a ValueLink, and disposeLink clears the value and re-enables the editor.
 * changeValue is the editing path that refreshes the item, marks the graph modified and can record
 * an undoable edit. save writes either the connection with any user-shaped link path, or the typed
 * value.
 */
package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.graph.command.ChangeParameterValueEdit;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.awt.Point;
import java.io.IOException;

/**
 * A parameter slot holds a value typed by the user in its editor (the slot view's text field), or
 * pulled from the result slot it is connected to.
 */
public final class ParameterSlot extends InputSlot
{
   /**
    * Null means no value; otherwise the stored text is trimmed, so setValue("  7 ") stores "7".
    */
   private String                    _value;
   /**
    * Null makes getName fall back to the localized label plus the rank.
    */
   private String                    _name;

   public ParameterSlot(GraphItemModel item, int index)
   {
      super(item, index);
      setDisconnectedIcon();
   }

   @Override
   protected LinkModel createLink()
   {
      getView().setEditorEnabled(false);
      return new ValueLink(this);
   }

   @Override
   public void disposeLink()
   {
      _value = null;
      getView().setEditorEnabled(true);
      getView().setEditorText(null);
   }

   @Override
   public String toString()
   {
      return new StringBuilder("Parameter $").append(getRank()).toString();
   }

   @Override
   public Point getAnchor()
   {
      // The anchor is the horizontal centre of the slot view, 3 pixels above its top, converted to
      // graph coordinates by the item's location: a view at (10,0) of width 20 on an item at
      // (100,50) gives (120,47).
      return new Point((int) (getView().getLocation().getX() + getView().getWidth() / 2 +
            getGraphItem().getLocation().getX()), (int) (getView().getLocation().getY() +
            getGraphItem().getLocation().getY() - 3.0));
   }

   public boolean hasValue(boolean imperative)
   {
      // When connected, the value is refreshed from the result slot, and the editor text with it.
      // The cast holds because connectWith and isAcceptableDropSite pair parameters only with
      // result slots.
      if (isConnected())
      {
         OutputResultSlot res = (OutputResultSlot) getConnectedSlot();
         if (!res.hasValue(imperative))
         {
            return false;
         }
         setValue(res.getValue());
      }
      if (_value != null)
      {
         return true;
      }
      return false;
   }

   public boolean hasNumericalValue(boolean imperative)
   {
      if (hasValue(imperative))
      {
         try
         {
            // Parsing follows Float.valueOf, so "2.5" and "1e3" count as numeric and "abc" does
            // not.
            Float.valueOf(getValue());
            return true;
         }
         catch (NumberFormatException e)
         {
            return false;
         }
      }
      return false;
   }

   public void setName(String name)
   {
      _name = name;
   }

   public String getName()
   {
      if (_name == null)
      {
         return new StringBuilder(ArianeSettings.getString("PropertyViewer.parameter"))
               .append(" $").append(getRank()).toString();
      }
      return _name;
   }

   public boolean hasName()
   {
      if (_name != null)
      {
         return true;
      }
      return false;
   }

   public void setValue(String value)
   {
      // Only null and "" become null; a whitespace-only string passes this test and is stored as
      // "" after trimming.
      if ((value == null) || (value.isEmpty()))
      {
         _value = null;
      }
      else
      {
         _value = value.trim();
      }

      getView().setEditorText(_value);
   }

   public String getValue()
   {
      return _value;
   }

   public float getNumericalValue()
   {
      try
      {
         return Float.valueOf(getValue());
      }
      catch (NumberFormatException e)
      {
         // Unparsable text is reported to the presenter and read as 0.
         Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Slot.error4"));
         return 0.0f;
      }
   }

   public void changeValue(String value, boolean undoable)
   {
      // Null over null does nothing, and so does an identical string. Clearing a set value counts
      // as a change.
      if ((value == null) && (getValue() == null))
      {
         return;
      }
      if ((value == null) || (!value.equals(getValue())))
      {
         // The old value is read before setValue overwrites it, so the edit can restore it.
         String oldValue = getValue();
         setValue(value);
         getGraphItem().resetAll();
         getGraphItem().updatePropertyViewer();
         getGraph().setModified(true);

         if (undoable)
         {
            getGraph().startActionEdition();
            getGraph().validateAction(new ChangeParameterValueEdit(this, value, oldValue));
            getGraph().endActionEdition();
         }
      }
   }

   @Override
   public boolean isAcceptableDropSite(SlotModel droppedSlot)
   {
      return droppedSlot instanceof OutputResultSlot;
   }

   @Override
   public XMLElement save() throws IOException
   {
      XMLElement element = new XMLElement("Connection");
      // The connection is keyed by the item id, the slot type name and the rank.
      element.addChildren(new XMLElement("EndItemId", Integer.toString(getGraphItem()
            .getId())));
      element.addChildren(new XMLElement("EndSlotType", "InSlotParameter"));
      element.addChildren(new XMLElement("EndSlotIndex", Integer.toString(getRank())));
      // A connected slot writes its source through the output slot, plus the point list only when
      // the link is user-shaped, since getPath is empty otherwise. An unconnected slot writes its
      // typed value instead.
      if (isConnected())
      {
         getConnectedSlot().save(element);
         if (!getLink().getPath().isEmpty())
         {
            element.addChildren(new XMLElement("UserDefined", Boolean.toString(getLink()
                  .isUserDefined())));
            XMLElement pathElement = new XMLElement("LinkPath");

            for (int i = 0; i < getLink().getPath().size(); i++)
            {
               XMLElement pointElement = new XMLElement("LinkPoint");
               // Points are numbered from 0 in path order, source end first.
               pointElement.addChildren(new XMLElement("IdPoint", Integer.toString(i)));
               pointElement.addChildren(new XMLElement("X-coordinate", Integer
                     .toString((int) getLink().getPath().get(i).getX())));
               pointElement.addChildren(new XMLElement("Y-coordinate", Integer
                     .toString((int) getLink().getPath().get(i).getY())));
               pathElement.addChildren(pointElement);
            }
            element.addChildren(pathElement);
         }
      }
      else
      {
         element.addChildren(new XMLElement("ParameterValue", getValue()));
      }
      return element;
   }
}
