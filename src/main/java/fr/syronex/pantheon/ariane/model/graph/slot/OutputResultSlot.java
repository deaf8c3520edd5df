package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.awt.Point;
import java.io.IOException;

/**
 * <p>An <code>OutputResultSlot</code> displays the result of any method call of the component (i.e. not a file) in its <code>GraphItem</code>
 * parent container.
 * <p>It can be connected only to a parameter of a method, through an <code>InputParameterSlot</code>.
 * @see InputParameterSlot
 */
public final class OutputResultSlot extends OutputSlot {
	
	/**
	 * Null until setValue; toString then prints "null".
	 */
	private String _result;
	/**
	 * Define a new OutputResultSlot belonging to a given GraphItem,
	 * with a specific rank among the other OutputSlot.
	 * @param container the parent GraphItem built with this OutputSlot
	 * @param rank the rank of the OutputSlot among all the OutputSlot of the GraphItem 
	 */
	public OutputResultSlot (GraphItemModel container, int rank) {
		super (container, rank);
		this.setDisconnectedIcon ();
	}
	
	/**
	 * Return a String containing information about this object.
	 */
	public String toString () {
		return "OutputResultSlot: " + this.getValue();
	}
	
	/**
	 * Get the anchor of this OutputResultSlot in order to define a connection between two slot's graphics.
	 * Input and Output slots are connected through their anchors.
	 */
	final public Point getAnchor () {
		// Bottom-centre, unlike the data slot's right edge. For a slot at (10,20) sized 16x12 in
		// an item at (100,200), the anchor is (118,232).
		return new Point (
				(int) (this.getView().getLocation().getX() + this.getView().getWidth()/2 + this.getGraphItem().getLocation().getX()),
				(int) (this.getView().getLocation().getY() + this.getView().getHeight() + this.getGraphItem().getLocation().getY())
			);
	}
	
	/**
	 * Set the result value of this OutputResultSlot.
	 * @param result the value of the result
	 */
	public void setValue (String result) {
		// Validates the slot even when the result is null.
		this._result = result;
		this.setValidated();
	}
	
	/**
	 * Return the result value of this OutputResultSlot.
	 * @return the value of the result
	 */
	final public String getValue () {
		return this._result;
	}
	
	/**
	 * Check if this OutputResultSlot can be connected to an InputParameterSlot.
	 */
	public boolean isAcceptableDropSite (SlotModel other) {
		// Only a parameter slot of another item is accepted.
		if (other.getGraphItem() == this.getGraphItem() || ! ( other instanceof ParameterSlot )) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Serialize this OutputResultSlot into an <code>XMLElement</code> object
	 */
	public XMLElement save(XMLElement elem) throws IOException {
		elem.addChildren (new XMLElement ("StartItemId", Integer.toString(this.getGraphItem().getId())));
		// Slot.load passes this type string back to GraphItem.getSlot when restoring the
		// connection.
		elem.addChildren (new XMLElement ("StartSlotType", "OutSlotResult"));
		elem.addChildren (new XMLElement ("StartSlotIndex", Integer.toString(this.getRank())));
		return elem;
	}
}
