/*
 * An input slot on a graph item that takes at most one incoming output slot and owns the link
 * drawn from it. A drop reaches connectWith, which checks that both slots share a graph and that
 * their kinds pair up, then asks the output slot to connect inside one action edition. The
 * connected slot is written only by setConnectedSlot, which swaps icons, adopts or creates the
 * link, can record an undoable edit and notifies the item. Disconnection goes through the output
 * slot's disconnectFrom and then the disposeLink hook, and subclasses supply the link shape and
 * the XML form.
 */
package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.graph.command.ConnectItemEdit;
import fr.syronex.pantheon.ariane.graph.command.DisconnectItemEdit;
import fr.syronex.pantheon.ariane.model.exception.ArianeSlotException;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public abstract class InputSlot extends SlotModel
{
   /**
    * Both fields are transient, so Java serialization skips them.
    */
   private transient OutputSlot _connectedSlot;
   private transient LinkModel  _link;

   public InputSlot(GraphItemModel item, int rank)
   {
      super(item, rank);
   }

   public final LinkModel getLink()
   {
      return _link;
   }

   protected final void setLink(LinkModel link)
   {
      _link = link;
   }

   @Override
   public final void connectWith(SlotModel sourceSlot)
   {
      // The border is reset before any check, so it returns to normal whether the connection
      // succeeds or fails.
      getView().setNormalBorder();
      try
      {
         // A source that is not an OutputSlot throws ClassCastException, which is reported below
         // with the same wrong-type message as Slot.error2.
         OutputSlot outputSlot = (OutputSlot) sourceSlot;

         if (getGraph() == outputSlot.getGraph())
         {
            // Exactly three pairings are accepted: a parameter from a result, a data input from a
            // data output, and a mask input from a data output.
            boolean connect =
                  ((this instanceof ParameterSlot) && (outputSlot instanceof OutputResultSlot))
                        || ((this instanceof InputDataSlot) && (outputSlot instanceof OutputDataSlot))
                        || ((this instanceof InputMaskSlot) && (outputSlot instanceof OutputDataSlot));
            if (connect)
            {
               getGraph().startActionEdition();
               outputSlot.connectTo(this, null, true);
               getGraph().endActionEdition();
               getGraph().getView().requestFocusInWindow();
            }
            else
            {
               throw new ArianeSlotException(ArianeSettings.getString("Slot.error2"));
            }
         }
         else
         {
            throw new ArianeSlotException(ArianeSettings.getString("Slot.error3"));
         }
      }
      catch (ArianeSlotException e)
      {
         // Failures never propagate: the message is prefixed with Slot.error1 and shown by the
         // presenter.
         Ariane.getPresenter().printErrorMessage(
               new StringBuilder(ArianeSettings.getString("Slot.error1")).append(e.getMessage())
                     .toString());
      }
      catch (ClassCastException e)
      {
         Ariane.getPresenter().printErrorMessage(
               new StringBuilder(ArianeSettings.getString("Slot.error1")).append(
                     ArianeSettings.getString("Slot.error2")).toString());
      }
   }

   /**
    * Reconnecting to the current source does nothing; any other source first drops the existing
    * connection, which keeps the one-source rule.
    */
   protected final void connectFrom(OutputSlot outputSlot)
   {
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

   /**
    * An input has one source at most, so the list holds the connected output, or nothing.
    */
   @Override
   public final List<OutputSlot> getConnectedSlots()
   {
      if (_connectedSlot == null)
      {
         return Collections.emptyList();
      }
      return Collections.singletonList(_connectedSlot);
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
    * A null slot means disconnect. The field is assigned only at the end, so the disconnect branch
    * can still read the previous source for its undo edit.
    */
   protected final void setConnectedSlot(final OutputSlot slot, LinkModel link, boolean undoable)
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
         // Disposing only deselects the target slot; the link object stays referenced in _link.
         _link.dispose();
         getGraphItem().fireConnection(this, false);
      }
      else
      {
         setConnectedIcon();
         // A given link is reused as is; otherwise the subclass builds a fresh one, which in
         // ParameterSlot also disables the editor.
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
      // Disconnecting an unconnected slot is a no-op; otherwise the output slot is asked to
      // disconnect (undoable), then the subclass hook runs.
      if (_connectedSlot != null)
      {
         _connectedSlot.disconnectFrom(this, true);
         disposeLink();
      }
   }

   protected abstract LinkModel createLink();

   public void disposeLink()
   {
   }

   public abstract XMLElement save() throws IOException;
}
