package fr.syronex.pantheon.ariane.model.graph.slot;

import fr.syronex.pantheon.ariane.model.graph.GraphModel;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.SlotPresenter;
import fr.syronex.pantheon.ariane.view.graph.slot.SlotView;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A <code>Slot</code> stands for either an input, or an output connector through which connections
 * can be plugged from or to graph items. Such connector belongs to a given parent GraphItem.
 * Its component is a {@link SlotView}, reached through its {@link SlotPresenter}.
 * 
 */
public abstract class SlotModel {
	private transient GraphItemModel _graphItem;
	private final int _rank;
	/**
	 * Each slot owns its own presenter and view, created here and never replaced.
	 */
	private final SlotPresenter _presenter;
	public SlotModel (GraphItemModel container, int rank) {
		this._rank = rank;
		this._graphItem = container;
		this._presenter = new SlotPresenter(new SlotView());
		// setModel runs before any subclass constructor body, so subclass fields still hold their
		// defaults at that point.
		this._presenter.setModel(this);
	}
	
	/**
	 * After dispose, getGraph throws NullPointerException.
	 */
	final public void dispose () {
		this._graphItem = null;
	}
	
	public final SlotPresenter getPresenter () {
		return this._presenter;
	}
	
	public final SlotView getView () {
		return this._presenter.getView();
	}
	
	/**
	 * Method that handles link creation between an OutputSlot and an InputSlot.
	 */
	public abstract void connectWith (SlotModel other_slot);
	/**
	 * Check if this Slot can be connected to another Slot.
	 * Return TRUE if this slot is compatible with the other. Otherwise return FALSE.
	 * @param other_slot a Slot trying to connect to this Slot
	 * @return TRUE in case this Slot is compatible with the other, FALSE otherwise
	 */
	public abstract boolean isAcceptableDropSite (SlotModel other_slot) ;
	
	/**
	 * Change the selection status of this slot in order to highlight it, with the slots connected
	 * to it.
	 */
	public final void setSelected (boolean selected) {
		this._presenter.setSelected(selected);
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
	protected final void setConnectedIcon () {
		this.getView().setConnectedIcon();
	}
	
	/**
	 * Update the icon appearance to indicate this Slot has been disconnected.
	 */
	protected final void setDisconnectedIcon () {
		this.getView().setDisconnectedIcon();
	}
	
	/**
	 * Return whether this Slot is currently connected, or not.
	 * @return TRUE in case it is connected, FALSE otherwise.
	 */
	public abstract boolean isConnected () ;
	
	/**
	 * Return the slots this Slot is connected to: the source of an input, the inputs of an output.
	 */
	public abstract List<? extends SlotModel> getConnectedSlots () ;
	
	/**
	 * Disconnect this Slot, ripping off all currently attached InputSlot and OutputSlot, if any.
	 */
	public abstract void disconnectAll () ;
	
	/**
	 * Get the coordinates of the anchor of this Slot, so as to prepare the connection between an OutputSlot and an InputSlot.
	 * @return the exact anchor
	 */
	public abstract Point getAnchor () ;
	/**
	 * Return the GraphItem this <code>Slot</code> belongs to.
	 * @return its parent GraphItem
	 */
	public final GraphItemModel getGraphItem () {
		return this._graphItem;
	}
	
	public final GraphPresenter getGraph () {
		return this._graphItem.getGraph();
	}

	/* STATIC */
	private static void connectCompatibleSlots (GraphItemModel gFrom, GraphItemModel gTo, SlotAttributes sa) {
		// Connections whose items or slots are not found are skipped silently.
		if (gFrom != null && gTo != null) {
			// A saved type naming a slot of the wrong kind makes these casts throw
			// ClassCastException.
			OutputSlot sFrom = (OutputSlot) gFrom.getSlot(sa.typeFrom, sa.rankFrom);
			// A missing slot of the right type gives null, and that connection is skipped below.
			InputSlot  sTo   = (InputSlot) gTo.getSlot(sa.typeTo, sa.rankTo);
			if (sFrom != null && sTo != null) {
				// Connects with no link first, then creates the link and applies the saved path.
				sFrom.connectTo (sTo, null, true); // Graphically connect the two Slots
				// For a parameter, createLink also disables its editor.
				LinkModel link = sTo.createLink();
				link.setPath(sa.path, sa.userDefined);
				// The link is set only after its saved path is applied.
				sTo.setLink(link);
			}
		}
	}
	
	/**
	 * Load and parse the list of all the links from the current project XML description file.
	 * @param list the list of all the items (represented by XMLElements) to consider as already existing.
	 */
	static public final void createFromXML (GraphModel graph, List<XMLElement> list) throws IOException{
		// A null list loads nothing.
		if (list==null) return;
		// Elements with other names are ignored.
		for (XMLElement el : list) {
			// Each tag is matched case-insensitively under either of two accepted names.
			if (el.getName().equalsIgnoreCase("Connection") || el.getName().equalsIgnoreCase("Connexion") ) {
				// Each connection gets fresh attributes, so values from the previous connection
				// never carry over.
				SlotAttributes sa = new SlotAttributes();
				for (XMLElement elc : el.getChildren()){
					if (elc.getName().equalsIgnoreCase("EndItemId") || elc.getName().equalsIgnoreCase("IdElementArrivee") ) {
						// A non-numeric value throws NumberFormatException and stops the whole
						// load.
						sa.idTo = Integer.parseInt(elc.getValue());
					} else if (elc.getName().equalsIgnoreCase("StartItemId")||elc.getName().equalsIgnoreCase("IdElementDepart") ) {
						// Child elements may appear in any order. A repeated element overwrites
						// the earlier one.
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
								// A point without IdPoint keeps position 0 and is appended.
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
				// Types other than the parameter, mask and image types are skipped without error.
				// "InSlotParameter" is the type that ParameterSlot.save writes.
				if (sa.typeTo.equalsIgnoreCase("InSlotParameter")) {
					// The target item is looked up even when there is no source, because the
					// stored value is still applied.
					GraphItemModel gTo = graph.getGraphItem(sa.idTo);
					// idFrom keeps its default of -1 when no source item was saved.
					if (sa.idFrom > -1) { // only when a source item is given
						GraphItemModel gFrom = graph.getGraphItem(sa.idFrom);
						SlotModel.connectCompatibleSlots(gFrom, gTo, sa);
					}
					// Loading parameter value (independently of the parameter's link to an OutputSlot)
					if (gTo != null) {
						// Retrieve the parameter slot to affect 
						ParameterSlot par = gTo.getInputParameterSlots().get(sa.rankTo);
						// A connected parameter saves no ParameterValue, so this sets null and
						// clears the editor. The connection itself made above is kept.
						if (par != null) par.setValue (sa.parameterValue);
					}
				} else if (sa.typeTo.equalsIgnoreCase("InSlotMask") || sa.typeTo.equalsIgnoreCase("InSlotImage") ) {
					GraphItemModel gFrom = graph.getGraphItem(sa.idFrom);
					GraphItemModel gTo = graph.getGraphItem(sa.idTo);
					SlotModel.connectCompatibleSlots(gFrom, gTo, sa); // connect slots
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
		/**
		 * Points are kept in IdPoint order.
		 */
		public final List<Point> path = new ArrayList<Point>();
		/**
		 * False when the saved connection has no UserDefined element.
		 */
		public boolean userDefined;
		public SlotAttributes(){}
	}
}
