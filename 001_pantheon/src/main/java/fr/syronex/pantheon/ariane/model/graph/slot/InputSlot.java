package fr.syronex.pantheon.ariane.graph.slot;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.command.ConnectItemEdit;
import fr.syronex.pantheon.ariane.graph.command.DisconnectItemEdit;
import fr.syronex.pantheon.ariane.graph.exception.ArianeSlotException;
import fr.syronex.pantheon.ariane.graph.item.GraphItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

public abstract class InputSlot extends Slot
{
   private transient OutputSlot _connectedSlot;
   private transient Link       _link;

   public InputSlot(GraphItem item, int rank)
   {
      super(item, rank);
   }

   public final Link getLink()
   {
      return _link;
   }

   protected final void setLink(Link link)
   {
      _link = link;
   }

   @Override
   public final void drop(Slot sourceSlot)
   {
      setNormalBorder();
      try
      {
         OutputSlot outputSlot = (OutputSlot) sourceSlot;

         if (getGraph() == outputSlot.getGraph())
         {
            // The allowed pairings are parameter←result, data←data and mask←data. Anything else is
            // reported as Slot.error2.
            boolean connect =
                  ((this instanceof InputParameterSlot) && (outputSlot instanceof OutputResultSlot))
                        || ((this instanceof InputDataSlot) && (outputSlot instanceof OutputDataSlot))
                        || ((this instanceof InputMaskSlot) && (outputSlot instanceof OutputDataSlot));
            if (connect)
            {
               // The connection is wrapped as a single action so it is undone in one step.
               getGraph().startActionEdition();
               outputSlot.connectTo(this, null, true);
               getGraph().endActionEdition();
               getGraph().requestFocusInWindow();
            }
            else
            {
               throw new ArianeSlotException(Ariane.getString("Slot.error2"));
            }
         }
         else
         {
            throw new ArianeSlotException(Ariane.getString("Slot.error3"));
         }
      }
      catch (ArianeSlotException e)
      {
         Ariane.getWorkspace().printErrorMessage(
               new StringBuilder(Ariane.getString("Slot.error1")).append(e.getMessage())
                     .toString());
      }
      catch (ClassCastException e)
      {
         // A source that is not an OutputSlot lands here and is reported with the same message as
         // a mismatched pairing.
         Ariane.getWorkspace().printErrorMessage(
               new StringBuilder(Ariane.getString("Slot.error1")).append(
                     Ariane.getString("Slot.error2")).toString());
      }
   }

   protected final void connectFrom(OutputSlot outputSlot)
   {
      // Reconnecting to the current source is a no-op. Otherwise the old connection is removed
      // first, so an input never has two sources.
      if (!outputSlot.equals(_connectedSlot))
      {
         disconnect();
         outputSlot.connectTo(this, null, true);
      }
   }

   public final OutputSlot getConnectedSlot()
   {
      return _connectedSlot;
   }

   @Override
   public final boolean isConnected()
   {
      if (_connectedSlot != null)
      {
         return true;
      }
      return false;
   }

   /**
    * A null slot means disconnect. _connectedSlot is assigned only at the end, so the disconnect
    * edit still sees the previous source.
    */
   protected final void setConnectedSlot(final OutputSlot slot, Link link, boolean undoable)
   {
      getGraphItem().resetAll();
      getGraphItem().getGraph().setModified(true);
      if (slot == null)
      {
         setDisconnectedIcon();
         if (undoable)
         {
            getGraph().validateAction(new DisconnectItemEdit(getGraph(), this, _connectedSlot));
         }
         _link.dispose();
         getGraphItem().fireConnection(this, false);
      }
      else
      {
         setConnectedIcon();
         // A supplied link is reused as is, so its path is kept; otherwise the subclass builds a
         // fresh one.
         if (link != null)
         {
            _link = link;
         }
         else
         {
            _link = createLink();
         }
         if (undoable)
         {
            getGraph().validateAction(new ConnectItemEdit(getGraph(), this, slot));
         }
         getGraphItem().fireConnection(this, true);
      }
      _connectedSlot = slot;
   }

   @Override
   public final void disconnectAll()
   {
      disconnect();
   }

   public final void disconnect()
   {
      if (_connectedSlot != null)
      {
         _connectedSlot.disconnectFrom(this, true);
         // The disposeLink hook runs after the output side has been told to disconnect.
         disposeLink();
      }
   }

   @Override
   public final void setSelected(boolean state)
   {
      if (isConnected())
      {
         highlightSlot(state);
         _connectedSlot.highlightSlot(state);
      }
   }

   protected abstract Link createLink();

   /**
    * No-op by default; subclasses override it to clear state tied to the link.
    */
   public void disposeLink()
   {
   }

   protected abstract Color getLinkColor();

   public final void drawLink(Graphics gc)
   {
      if (isConnected())
      {
         _link.draw(gc, getLinkColor(), isSelected());
      }
   }

   public abstract XMLElement save() throws IOException;
}
