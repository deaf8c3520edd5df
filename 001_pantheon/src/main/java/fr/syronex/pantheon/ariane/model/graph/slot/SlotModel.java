package fr.syronex.pantheon.ariane.graph.slot;

import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.item.GraphItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

/**
 * A <code>Slot</code> stands for either an input, or an output connector through which connections
 * can be plugged from or to graph items. Such connector belongs to a given parent GraphItem.
 * 
 */
public abstract class Slot extends JLabel implements MouseListener, MouseMotionListener {
	private static final int LINE_WIDTH = 1;
	/**
	 * Both borders have the same width, and the normal one is fully transparent. Toggling the
	 * highlight therefore never changes the slot's size.
	 */
	private static final transient LineBorder ACTIVE_BORDER = (LineBorder) BorderFactory.createLineBorder(Color.RED, LINE_WIDTH);
	private static final transient LineBorder NORMAL_BORDER = (LineBorder) BorderFactory.createLineBorder(new Color(0,0,0,0), LINE_WIDTH);
	private transient GraphItem _graphItem;
	private final int _rank;
	private boolean _selected;
	// Static fields used in order to keep information about the source and the target of slot during a connection between two slots.
	private static Slot _targetSlot;
	private static Slot _sourceSlot;
	public Slot (GraphItem container, int rank) {
		this._rank = rank;
		this._graphItem = container;
		this.setNormalBorder();
		// Not focusable, so clicking a slot does not take focus from the graph.
		this.setFocusable(false);
		this.addMouseListener (this);
		this.addMouseMotionListener (this);
	}
	
	/**
	 * After dispose, getGraph throws NullPointerException.
	 */
	final public void dispose () {
		this._graphItem = null;
	}
	
	/**
	 * Swing delivers the release to the slot where the drag began. With no slot under the pointer,
	 * the graph handles the drop; otherwise this source drops onto the target.
	 */
	private void dropIntoGraph () {
		if (Slot._targetSlot == null) {
			this.getGraph().drop(this);
		} else {
			this.drop(Slot._targetSlot);
		}
	}
	
	/**
	 * Method that handles link creation between an OutputSlot and an InputSlot.
	 */
	public abstract void drop (Slot other_slot);
	/**
	 * Check if this Slot can be connected to another Slot.
	 * Return TRUE if this slot is compatible with the other. Otherwise return FALSE.
	 * @param other_slot a Slot trying to connect to this Slot
	 * @return TRUE in case this Slot is compatible with the other, FALSE otherwise
	 */
	protected abstract boolean isAcceptableDropSite (Slot other_slot) ;
	
	/**
	 * Return if this Slot is selected.
	 * @return TRUE or FALSE
	 */
	protected final boolean isSelected () {
		return this._selected;
	}
	
	/**
	 * Change the selection status of this slot in order to highlight it.
	 */
	public abstract void setSelected (boolean selected) ;

	/**
	 * Change the selection status of this slot in order to highlight it.
	 */
	protected final void highlightSlot (boolean selected) {
		this._selected = selected;
		if (selected) {
			this.setActiveBorder ();
		} else {
			this.setNormalBorder ();
		}
	}
	
	/**
	 * Set the border in its ACTIVE state, i.e. highlighted
	 */
	private void setActiveBorder () {
		this.setBorder (Slot.ACTIVE_BORDER);
	}
	
	/**
	 * Set the border in its NORMAL state, i.e. non highlighted
	 */
	protected final void setNormalBorder () {
		this.setBorder (Slot.NORMAL_BORDER);
	}
	
	/**
	 * Get the rank of this <code>Slot</code>, i.e. the index of this slot among all the similar ones, either input or output.
	 * @return its rank
	 */
	public final int getRank () {
		return this._rank;
	}
	
	/**
	 * Update the icon appearance to indicate this Slot is connected.
	 */
	protected abstract void setConnectedIcon () ;
	
	/**
	 * Update the icon appearance to indicate this Slot has been disconnected.
	 */
	protected abstract void setDisconnectedIcon () ;
	
	/**
	 * Return whether this Slot is currently connected, or not.
	 * @return TRUE in case it is connected, FALSE otherwise.
	 */
	protected abstract boolean isConnected () ;
	
	/**
	 * Disconnect this Slot, ripping off all currently attached InputSlot and OutputSlot, if any.
	 */
	public abstract void disconnectAll () ;
	
	/**
	 * Get the coordinates of the anchor of this Slot, so as to prepare the connection between an OutputSlot and an InputSlot.
	 * @return the exact anchor
	 */
	protected abstract Point getAnchor () ;
	/**
	 * Return the GraphItem this <code>Slot</code> belongs to.
	 * @return its parent GraphItem
	 */
	public final GraphItem getGraphItem () {
		return this._graphItem;
	}
	
	public final Graph getGraph () {
		return this._graphItem.getGraph();
	}
	
	/**
	 * Print the <code>Slot</code> as a filled rectangle of its size.
	 */
	public final void print (Graphics gc) {
		// Fills in the graphics context's current colour.
		gc.fillRect  (0, 0, this.getWidth(), this.getHeight());
	}

	/* STATIC */
	private static void connectCompatibleSlots (GraphItem gFrom, GraphItem gTo, SlotAttributes sa) {
		// Connections whose items or slots are not found are skipped silently.
		if (gFrom != null && gTo != null) {
			// A saved type naming a slot of the wrong kind makes these casts throw
			// ClassCastException.
			OutputSlot sFrom = (OutputSlot) gFrom.getSlot(sa.typeFrom, sa.rankFrom);
			InputSlot  sTo   = (InputSlot) gTo.getSlot(sa.typeTo, sa.rankTo);
			if (sFrom != null && sTo != null) {
				// Connects with no link first, then creates the link and applies the saved path.
				sFrom.connectTo (sTo, null, true); // Graphically connect the two Slots
				Link link = sTo.createLink();
				link.setPath(sa.path, sa.userDefined);
				sTo.setLink(link);
			}
		}
	}
	
	/**
	 * Load and parse the list of all the links from the current project XML description file.
	 * @param list the list of all the items (represented by XMLElements) to consider as already existing.
	 */
	static public final void load (Graph graph, List<XMLElement> list) throws IOException{
		// A null list loads nothing.
		if (list==null) return;
		for (XMLElement el : list) {
			// Each tag is matched case-insensitively under either of two accepted names.
			if (el.getName().equalsIgnoreCase("Connection") || el.getName().equalsIgnoreCase("Connexion") ) {
				SlotAttributes sa = new SlotAttributes();
				for (XMLElement elc : el.getChildren()){
					if (elc.getName().equalsIgnoreCase("EndItemId") || elc.getName().equalsIgnoreCase("IdElementArrivee") ) {
						// A non-numeric value throws NumberFormatException and stops the whole
						// load.
						sa.idTo = Integer.parseInt(elc.getValue());
					} else if (elc.getName().equalsIgnoreCase("StartItemId")||elc.getName().equalsIgnoreCase("IdElementDepart") ) {
						sa.idFrom = Integer.parseInt(elc.getValue());
					} else if (elc.getName().equalsIgnoreCase("EndSlotType")||elc.getName().equalsIgnoreCase("TypeSlotArrivee") ) {
						sa.typeTo = elc.getValue();
					} else if (elc.getName().equalsIgnoreCase("StartSlotType")||elc.getName().equalsIgnoreCase("TypeSlotDepart") ) {
						sa.typeFrom = elc.getValue();
					} else if (elc.getName().equalsIgnoreCase("StartSlotIndex")||elc.getName().equalsIgnoreCase("NumeroSlotDepart") ) {
						sa.rankFrom = Integer.parseInt(elc.getValue());
					} else if (elc.getName().equalsIgnoreCase("EndSlotIndex")||elc.getName().equalsIgnoreCase("NumeroSlotArrivee") ) {
						sa.rankTo = Integer.parseInt(elc.getValue());
					} else if (elc.getName().equalsIgnoreCase("ParameterValue")) {
						// Retrieve parameter value
						sa.parameterValue = elc.getValue();
					} else if (elc.getName().equalsIgnoreCase("UserDefined") ) { 
						// Any text other than "true" gives false.
						sa.userDefined = elc.getValue().equalsIgnoreCase("true");
					} else if (elc.getName().equalsIgnoreCase("LinkPath") && elc.getChildren() != null) {
						for (XMLElement pt : elc.getChildren()){
							// A point with missing coordinates stays at (0,0).
							Point point = new Point();
							if (pt.getName().equalsIgnoreCase("LinkPoint") ) {
								int pos = 0;
								for (XMLElement elP : pt.getChildren()){
									if (elP.getName().equalsIgnoreCase("IdPoint")) {
										pos = Integer.parseInt(elP.getValue());
									} else if (elP.getName().equalsIgnoreCase("X-coordinate")) {
										point.x = Integer.parseInt(elP.getValue());
									} else if (elP.getName().equalsIgnoreCase("Y-coordinate")) {
										point.y = Integer.parseInt(elP.getValue());
									}
								}
								// A positive IdPoint inserts at that index, so it must not exceed
								// the points already read. Ids 0, 1, 2 in order give an append,
								// then inserts at 1 and 2. Out-of-order ids throw
								// IndexOutOfBoundsException.
								if (pos > 0) {
									sa.path.add(pos, point);
								} else {
									sa.path.add(point);
								}
							}
						}
					}
				}
				// A connection without an end slot type aborts the rest of the load.
				if (sa.typeTo == null) throw new IOException("Unknown connection type");
				if (sa.typeTo.equalsIgnoreCase("InSlotParameter")) {
					GraphItem gTo = graph.getGraphItem(sa.idTo);
					// idFrom keeps its default of -1 when no source item was saved.
					if (sa.idFrom > -1) { // only when a source item is given
						GraphItem gFrom = graph.getGraphItem(sa.idFrom);
						Slot.connectCompatibleSlots(gFrom, gTo, sa);
					}
					// Loading parameter value (independently of the parameter's link to an OutputSlot)
					if (gTo != null) {
						// Retrieve the parameter slot to affect 
						InputParameterSlot par = (InputParameterSlot) (gTo.getInputParameterSlots().get(sa.rankTo));
						if (par != null) par.setValue (sa.parameterValue);
					}
				} else if (sa.typeTo.equalsIgnoreCase("InSlotMask") || sa.typeTo.equalsIgnoreCase("InSlotImage") ) {
					GraphItem gFrom = graph.getGraphItem(sa.idFrom);
					GraphItem gTo = graph.getGraphItem(sa.idTo);
					Slot.connectCompatibleSlots(gFrom, gTo, sa); // connect slots
				}
			}
		}
	}
	
	/**
	 * Store all information related to a given link, as stored into an XMLElement. Allow to build a link <code>Link</code> between 
	 * two slots, along with the relevant parameters as well, in case the EndSlot is a parameter.
	 * 
	 * Just a basic container class.
	 * 
	 */
	private static class SlotAttributes {
		/**
		 * -1 marks an id or rank absent from the saved connection.
		 */
		public int idTo = -1, idFrom = -1;
		public int rankFrom = -1, rankTo = -1;
		public String typeTo, typeFrom, parameterValue;
		public final List<Point> path = new ArrayList<Point>();
		public boolean userDefined;
		public SlotAttributes(){}
	}
	@Override
	public final void mouseReleased (MouseEvent e) {
		// A null cursor makes the slot use its parent's cursor again.
		this.setCursor(null);
		// If the target isn't null, this mouse release occurred inside a slot
		// through which an elastic connection is about to be created
		this.getGraph().stopElasticConnection();
		// Clears this slot's highlight before the drop is handled.
		this.setSelected (false);
		this.dropIntoGraph ();
	}
	
	/**
	 * Method that enables elastic connection.
	 */
	@Override
	public final void mousePressed (MouseEvent e) {
		synchronized(this) {
			// Clears any target left from a previous drag.
			Slot._targetSlot = null;
			Slot._sourceSlot = this;
		}
		this.setCursor (Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		// Start the elastic line slightly inside the slot
		this.getGraph().startElasticConnection (this.getLocationOnScreen().x + 4, this.getLocationOnScreen().y + 4);
	}
	/**
	 * Unsets the target upon exiting the a slot during the elastic connection
	 */
	@Override
	public final void mouseExited (MouseEvent e) {
		// Only relevant while an elastic connection is in progress
		if ( Slot._sourceSlot != null ) {
			// reset border style; true if not selected only.
			if ( ! this._selected ) this.setNormalBorder();
			// Leaving a slot during a drag drops it as target, so releasing outside any slot goes
			// to the graph.
			Slot._targetSlot = null;
		}
	}
	
	/**
	 * Sets the target beneath the mouse inside the slot during the elastic
	 * connection Checks for compatibility to set the color of the border
	 */
	@Override
	public final void mouseEntered (MouseEvent e) {
		// Check if mouse pressed didn't occur inside a slot
		if ( Slot._sourceSlot != null ) {
			Slot._targetSlot = this;
			// trivial compatibility test before changing border style
			if ( Slot._sourceSlot.isAcceptableDropSite (Slot._targetSlot) ) {
				this.setActiveBorder();
			}
		}
	}
	
	@Override
	public final void mouseClicked (MouseEvent e) { }
	
	@Override
	public final void mouseMoved (MouseEvent e) { }
	
	@Override
	public final void mouseDragged (MouseEvent e) {
		// Drag events also go to the pressed slot; screen coordinates keep the line independent of
		// it.
		this.getGraph().drawElasticConnection( e.getLocationOnScreen() );
	}
}
