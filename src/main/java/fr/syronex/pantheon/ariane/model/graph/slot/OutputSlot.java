package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeSlotException;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An <code>OutputSlot</code> allows to output data (i.e. any result of a method call of the component) or DataFile
 * in its <code>GraphItem</code> parent container.
 * Each <code>OutputSlot</code> can be connected to many <code>InputSlot</code> depending on what it can display.
 */
public abstract class OutputSlot extends SlotModel {
	/**
	 * False until a subclass setValue runs; reset clears it, and hasValue requires it.
	 */
	private boolean _validate;
	/**
	 * Transient, so connections are not serialized with the slot; Slot.load rebuilds them from the
	 * saved connections.
	 */
	private final transient List<InputSlot> _connectedSlots = new ArrayList<InputSlot>();
	
	/**
	 * Define a new <code>OutputSlot</code>. This slot will belong to a given GraphItem
	 * and get a specific rank among the other OutputSlot.
	 * @param container the parent GraphItem built with this OutputSlot
	 * @param rank the rank of the OutputSlot among all the OutputSlot of the GraphItem 
	 */
	public OutputSlot (GraphItemModel container, int rank) { 
		super (container, rank);
	}
	
	
	/**
	 * Method that handles link creation between an OutputSlot and an InputSlot.
	 * Accept a link iff an OutputDataSlot is connected to a InputDataSlot or a InputMaskSlot,
	 * or an OutputResultSlot to an InputParameterSlot.
	 */
	final public void connectWith (SlotModel other_slot) {
		// Clears the red border that mouseEntered may have set on a compatible target.
		this.getView().setNormalBorder(); // reset border style
		try {
			// Dropping onto a non-input slot fails this cast and is reported through the
			// ClassCastException handler.
			InputSlot is = (InputSlot) other_slot;
			if (this.getGraph() != is.getGraph()) {
				// Slot connected to another graph
				throw new ArianeSlotException (ArianeSettings.getString("Slot.error3"));
			} else if ( 
				// OutputData->InputData OR OutputData->InputMask OR OutputResult->InputParameter
				( (this instanceof OutputDataSlot)   && (is instanceof InputDataSlot) ) ||
				( (this instanceof OutputDataSlot)   && (is instanceof InputMaskSlot) ) ||
				( (this instanceof OutputResultSlot) && (is instanceof ParameterSlot) )
			) {
				this.getGraph().startActionEdition();
				is.connectFrom (this); // ADD LINK to the InputSlot.
				this.getGraph().endActionEdition();
				this.getGraph().getView().requestFocusInWindow();
			} else {
				// Message to clarify the cause of the error
				throw new ArianeSlotException (ArianeSettings.getString("Slot.error2"));
			}
		} catch (ArianeSlotException e){
			Ariane.getPresenter().printErrorMessage (ArianeSettings.getString("Slot.error1")+e.getMessage());
		} catch (ClassCastException e) {
			Ariane.getPresenter().printErrorMessage (ArianeSettings.getString("Slot.error1")+ArianeSettings.getString("Slot.error2"));
		}
	}
	
	/**
	 * Method that handles link creation between an OutputSlot and an InputSlot.
	 * Update the list of connected slots to the current OutputSlot object, and set the connected status of the provided InputSlot to
	 * TRUE.
	 * @param is the input slot that will be connected to the current OutputSlot.
	 */
	final public void connectTo (InputSlot is, LinkModel link, boolean updateModel) {
		// Connecting an input that is already in the list does nothing, leaving its link and model
		// untouched.
		if (!this._connectedSlots.contains (is)) {
			is.disconnectAll (); // disconnect previously connected slot, since one cannot connect several slots to one InputSlot
			this._connectedSlots.add(is);
			this.setConnectedIcon();
			is.setConnectedSlot (this, link, updateModel);
		}
	}
	
	/**
	 * Return the slots the current OutputSlot is connected to.
	 * @return the list of InputSlot this object is connected to.
	 */
	@Override
	final public List<InputSlot> getConnectedSlots () {
		// Returns the live list. Changes made through it bypass the icon updates in connectTo and
		// disconnectFrom.
		return this._connectedSlots;
	}
	/**
	 * Return whether this OutputSlot is connected to at least one InputSlot.
	 */
	public final boolean isConnected () {
		return !this._connectedSlots.isEmpty();
	}
	/**
	 * Disconnect a given OutputSlot splitting its relation to the a given InputSlot.
	 * Once disconnected, that InputSlot is marked as un-validated and unloaded of all data.
	 * @param is the input slot to disconnect
	 */
	final public void disconnectFrom (InputSlot is, boolean updateModel) {
		// The input is cleared and its link disposed first. The icon switches off only when this
		// removal empties the list.
		is.setConnectedSlot (null, null, updateModel);
		is.disposeLink();
		if (this._connectedSlots.remove (is) && _connectedSlots.isEmpty()) { // if no more connections with the connected slots...
			this.setDisconnectedIcon ();
		}
	}
		
	/**
	 * Disconnect all the InputSlot that are connected to the current OutputSlot.
	 * A recall is done to the disconnectFrom(InputSlot , boolean updateModel) method.
	 */
	final public void disconnectAll () {
		// Always takes index 0, because disconnectFrom removes that entry. A for-each loop here
		// would throw ConcurrentModificationException.
		while (!this._connectedSlots.isEmpty()){
			this.disconnectFrom(this._connectedSlots.get(0), true);	
		}
	}
	
	/**
	 * Return the validation status of this slot.
	 * @return TRUE if the slot has been validated, FALSE otherwise
	 */
	final public boolean isValidate () {
		return this._validate;
	}
	
	/**
	 * Set the validation status of this slot to TRUE. Can be called only by the parent GraphItem
	 * when it is successfully executed.
	 */
	final protected void setValidated () {
		this._validate = true;
	}
	
	/**
	 * Reset this OutputSlot in order to get ready for future calculus.
	 */
	final public void reset () {
		// Clears only the validation flag; any stored value is kept.
		this._validate = false;
	}
	/**
	 * Check the status of the current OutputSlot validation.
	 * @param throwIfNotExist passed to the execution of the parent GraphItem.
	 * @return a boolean meaning whether the parent GraphItem executed and this slot is validated.
	 */
	final public boolean hasValue (boolean throwIfNotExist) {
		// execute always runs first, so the validation check reflects that execution.
		if ( this.getGraphItem().execute(throwIfNotExist) && this.isValidate() ) return true;
		return false;
	}
	
	public abstract XMLElement save (XMLElement elem) throws IOException;
}
