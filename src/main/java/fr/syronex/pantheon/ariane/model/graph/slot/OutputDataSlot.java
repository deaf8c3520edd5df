package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.DataFile;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.awt.Point;
import java.io.IOException;

/**
 * <p>An <code>OutputDataSlot</code> allows to display data on the fly. It can be connected to several InputDataSlot or InputMaskSlot.
 * <p>
 * It can be validated only when its GraphItem was properly executed.
 * @see DataFile
 * @see InputMaskSlot
 * @see InputDataSlot
 */
public class OutputDataSlot extends OutputSlot {
	/**
	 * Stays null until a setValue call; toString then falls back to the temporary file name.
	 */
	private String _value;
	/**
	 * Define a new <code>OutputDataSlot</code> belonging to the given GraphItem, with a rank fixed by <code>rank</code>.
	 * @param container the parent GraphItem
	 * @param rank Rank of the slot.
	 */
	public OutputDataSlot (GraphItemModel container, int rank) {
		super (container, rank);
		this.setDisconnectedIcon ();
	}
	/**
	 * Return a String containing information about this object.
	 */
	@Override
	final public String toString () {
		// A DataFile item is described by its binary, not by a value.
		if (this.getGraphItem() instanceof DataFile) {
			return "OutputDataSlot: " + this.getGraphItem().getBinary();
		} else {
			if (this._value != null) {
				return "OutputDataSlot: " + this._value;
			} else {
				return "OutputDataSlot: " + this.getTempName();
			}
		}
	}
	
	/**
	 * Get the anchor of this OutputDataSlot in order to define a connection between two slot's graphics.
	 * Input and Output slots are connected through their anchors.
	 * @return the exact anchor
	 */
	final public Point getAnchor () {
		// Right edge plus 3 px, at mid-height, shifted into graph coordinates by the item's
		// location. For a slot at (10,20) sized 16x12 in an item at (100,200), the anchor is
		// (129,226).
		return new Point (
				(int) (this.getView().getLocation().getX() + this.getView().getWidth() + this.getGraphItem().getLocation().getX() + 3),
				(int) (this.getView().getLocation().getY() + this.getView().getHeight()/2 + this.getGraphItem().getLocation().getY())
			);
	}
	/**
	 * Get the temporary filename associated to this OutputDataSlot. The file name is built from the identifier of the Graph,
	 * the id of the parent GraphItem and the rank of this slot.
	 */
	private String createTempFilename () {
		// Graph identifier, item id and rank together give each output slot of each item its own
		// file name.
		return UserPreferences.createTemporaryName (this.getGraph().getIdentifier(), this.getGraphItem().getId(), this.getRank());
	}
	
	/**
	 * Get the temporary filename associated to this OutputDataSlot, located in the workspace temporary directory.
	 */
	final public String getTempName () {
		return UserPreferences.getTemporaryDirectory() + createTempFilename();
	}
	
	
	/**	
	 * Get the value of this OutputDataSlot.
	 * @return the exact value
	 */
	final public String getValue () {
		return this._value;
	}
	
	/**
	 * Set the value of this OutputDataSlot.
	 * It is set to the filename associated to it.
	 */
	final public void setValue () {
		// Stores the temp file path and validates the slot, whether or not that file exists yet.
		this._value = this.getTempName();
		this.setValidated ();
	}
	
	/**
	 * Set the value of this OutputDataSlot.
	 * @param value the new value
	 */
	final public void setValue (String value) {
		this._value = value;
		this.setValidated ();
	}
	
	/**
	 * Check if this OutputDataSlot can be connected to an InputDataSlot or an InputMaskSlot.
	 * Return TRUE if it is such a slot and not in the same GraphItem. Otherwise return FALSE.
	 * @param other an InputSlot trying to connect to this OutputSlot
	 * @return TRUE in case this is an InputDataSlot or an InputMaskSlot, FALSE otherwise
	 */
	@Override
	final public boolean isAcceptableDropSite(SlotModel other) {
		// Rejects slots of the same item and anything other than data or mask inputs.
		if (other.getGraphItem() == this.getGraphItem() || ! ( other instanceof InputDataSlot || other instanceof InputMaskSlot )) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Serialize this OutputDataSlot into an <code>XMLElement</code> object.
	 * @param elem an XML element 
	 * @return a serialized OutputDataSlot
	 */
	@Override
	final public XMLElement save(XMLElement elem) throws IOException {
		elem.addChildren (new XMLElement ("StartItemId", Integer.toString(this.getGraphItem().getId())));
		// Slot.load reads this back as the start slot type and passes it to GraphItem.getSlot, so
		// changing it affects reloading saved connections.
		elem.addChildren (new XMLElement ("StartSlotType", "OutSlotImage"));
		elem.addChildren (new XMLElement ("StartSlotIndex", Integer.toString(this.getRank())));
		return elem;
	}
}
