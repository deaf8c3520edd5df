package fr.syronex.pantheon.ariane.graph.item;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.SubGraph;
import fr.syronex.pantheon.ariane.graph.command.ChangeCompositeStatusEdit;
import fr.syronex.pantheon.ariane.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputParameterSlot;
import fr.syronex.pantheon.ariane.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.ui.SubroutineEditor;
import fr.syronex.pantheon.ariane.utils.FadingEffects;
import fr.syronex.pantheon.ariane.utils.SubroutineTreeItem;
import fr.syronex.pantheon.ariane.utils.TreeItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * A composite item is an item which represents a graph. This item contains a
 * graph.
 *
 */
public abstract class CompositeItem extends ControlStructureItem {
	
	/**
	 * The subgraph.
	 */
	private SubGraph _subGraph;
	
	/**
	 * The state of the composite item.
	 */
	private State _state;
	
	/**
	 * ************************************************************************
	 * Constructor with tree item
	 * ************************************************************************
	 * 
	 */
	public 
	CompositeItem(final TreeItem treeItem,final Graph g,final String n) {
		// Every composite starts with one output data slot and no inputs; setPrototype resizes
		// these later.
		super(treeItem, g, n);
		this._state = new Editable();
		createSlots(0,0,1,0,0);
	}
	
	/**
	 * ************************************************************************
	 * Constructor without tree item
	 * ************************************************************************
	 * 
	 */
	public 
	CompositeItem(final Graph g) {
		super(g);
		this._state = new Editable();
		createSlots(0,0,1,0,0);
	}
	
	/**
	 * ************************************************************************
	 * Constructor with tree item, creates an uneditable item
	 * ************************************************************************
	 * 
	 */
	public 
	CompositeItem(final Graph g, final TreeItem treeItem) {
		// Uneditable variant: the given tree item is kept and the state is assigned only after the
		// slots are created.
		super(g);
		this._treeItem = treeItem;
		createSlots(0,0,1,0,0);
		this._state = new Uneditable();
	}

	/**
	 * Defines the composite item prototype.
	 * 
	 * @param name				prototype name
	 * @param imageArgs			number of image arguments
	 * @param parametricArgs	number of parametric arguments
	 * @param outputImageArgs	number of output images
	 * @param imageLocals		number of image local variables
	 * @param paramLocals		number of parametric local variables
	 */
	protected final void 
	setPrototype(final String name,
			  	 final int imageArgs,
			  	 final int parametricArgs,
			  	 final int outputImageArgs,
			  	 final int imageLocals, 
			  	 final int paramLocals) {
		// Slots are resized first, then a new subgraph is built with the same counts; it replaces
		// any previous subgraph.
		adjustSlotsNumber(name, imageArgs, parametricArgs, outputImageArgs);
		createSubGraph(name, imageArgs, parametricArgs, outputImageArgs);
		draw();
	}

	/**
	 * Adjusts the numbers of slots of the composite item.
	 * 
	 * @param name				prototype name
	 * @param imageSlots		number of image slots
	 * @param parametricSlots	number of parametric slots
	 * @param outSlots			number of out slots
	 * @see #setPrototype
	 */
	protected final void 
	adjustSlotsNumber(final String name, 
					  final int imageSlots, 
					  final int parametricSlots, 
					  final int outSlots) {
		// Renaming also renames the current subgraph in the workspace, before the new subgraph is
		// created.
		if (!name.equals(getName()))
			setNickName(name);
		
		///////////////////////////////////////////////////////////////
		// Number of inimage slots changes, add or delete (if necessary)
		// some slots
		//////////////////////////////////////////////////////////////
		final List<InputDataSlot> h = getInputDataSlots();
		// New slots are created with their own index, so the list stays indexed 0..n-1.
		if (imageSlots > h.size()) {
			for (int i=h.size();i<imageSlots;++i)
				h.add(new InputDataSlot(this,i));
		} else if (imageSlots < h.size()) {
			// Slots are removed from the highest index down, so the remaining slots keep their
			// indices. For example, going from 3 slots to 1 removes index 2, then index 1. Each
			// removed slot is disconnected before it is disposed.
			for (int i=h.size()-1;i>=imageSlots;--i) {
				InputDataSlot o = h.remove(i);
				o.disconnect();
				o.dispose();
			}
		}
		
		////////////////////////////////////////////////////////////////////
		// If number of parametric arguments changes, add or delete (if
		// necessary) some arguments slots
		///////////////////////////////////////////////////////////////////
		if (parametricSlots > getInputParameterSlots().size()) {
			for (int i=getInputParameterSlots().size();i<parametricSlots;++i)
				getInputParameterSlots().add(new InputParameterSlot(this,i));
		} else if (parametricSlots < getInputParameterSlots().size()) {
			for (int i=getInputParameterSlots().size()-1;i>=parametricSlots;--i) {
				final InputParameterSlot o = (InputParameterSlot) getInputParameterSlots().remove(i);
				o.disconnect();
				o.dispose();
			}
		}

		////////////////////////////////////////////////////////////////////
		// If number of output images changes, add or delete (if
		// necessary) some output slots
		///////////////////////////////////////////////////////////////////
		if (outSlots > getOutputDataSlots().size()) {
			for (int i=getOutputDataSlots().size();i<outSlots;++i)
				getOutputDataSlots().add(new OutputDataSlot(this,i));
		} else if (outSlots < getOutputDataSlots().size()) {
			// Output slots are released with disconnectAll, while input slots use disconnect.
			for (int i=getOutputDataSlots().size()-1;i>=outSlots;--i)  {
				final OutputDataSlot o = (OutputDataSlot) getOutputDataSlots().remove(i);
				o.disconnectAll();
				o.dispose();
			}
		}
	}
	
	/**
	 * Creates the subgraphe of the composite item.
	 * 
	 * @param name				prototype name
	 * @param args				number of image arguments
	 * @param pargs				number of parametric arguments
	 * @param out				number of out slots
	 * @param imageLocals		number of image local variables
	 * @param paramLocals		number of parametric local variables
	 * @return					the SubGraph.
	 * @see #setPrototype
	 */
	protected final SubGraph createSubGraph(final String name, 
				 							final int args,
				 							final int pargs,
				 							final int out,
				 							final int imageLocals, 
				 							final int paramLocals) {
		// The new subgraph replaces the reference to any earlier one held by this item.
		this._subGraph = new SubGraph(this,
								name,
								args,
								pargs,
								out,
								imageLocals,
								paramLocals);
		return this._subGraph;
	}
	
	/**
	 * Creates the subgraphe of the composite item.
	 * 
	 * @param name				prototype name
	 * @param args				number of image arguments
	 * @param pargs				number of parametric arguments
	 * @param out				number of out slots
	 * @return					the SubGraph.
	 */
	protected abstract SubGraph createSubGraph(String name, final int args, final int pargs, final int out);
	
	/**
	 * Returns the background color.
	 * 
	 * @return	the background color
	 */
	public final Color 
	getBackgroundColor() { 
		// _state is null until a constructor body assigns it, and one constructor assigns it only
		// after createSlots. Until then, fall back to the base color.
		if(this._state==null)
			return ControlStructureItem.getColor();
		else
			return this._state.getBackgroundColor(); 
	}
	
	/**
	 * Sets the nick name of the composite item. Also change the name of the subgraph.
	 * 
	 * @param nickName the new nick name
	 */
	public final void 
	setNickName(final String nickName) {
		super.setNickName(nickName);
		Ariane.getWorkspace().renameGraph(this._subGraph, nickName);
	}
	
	/**
	 * Removes the sub-graph frame.
	 */
	public final void 
	removeHook() { this._subGraph.closeFrame(); }
	
	/**
	 * Disposes the sub-graph.
	 */
	protected final void 
	disposeHook() {
		// After this call the subgraph is null; resetAll checks for that, but reset, save and the
		// frame methods do not.
		this._subGraph.dispose();
		this._subGraph = null;
	}
	
	/**
	 * Links a virtual item with the current composite item.
	 */
	protected abstract void linkItemWithVirtualItem(final VirtualItem slot, final boolean createTreeItem);
	
	/**
	 * Returns the sub-graph.
	 */
	public final SubGraph 
	getSubGraph() { return this._subGraph; }
	
	/**
	 * Shows the sub-graph (open a frame).
	 * 
	 */
	protected final void 
	viewSubgraph() {
		this._subGraph.showContent();
	}

	/**
	 * Gets the status menu.
	 * 
	 * @return					the status menu
	 */
	protected final JPopupMenu 
	initPopup() { return this._state.initPopup(); }
	
	public final void 
	resetAll() {
		super.resetAll();
		// Guard for an item whose subgraph has already been disposed.
		if (this._subGraph!=null)
			this._subGraph.resetAll();
	}
	
	protected void 
	reset() {
		super.reset();
		// Resets the items directly inside the subgraph, one level down.
		final List<GraphItem> h = this._subGraph.getGraphItems();
		for (GraphItem i : h)
			i.reset();
	}

	protected final VirtualItem 
	getVirtualOperator() { return this._subGraph.getVirtualOperator(); }
	
	/**
	 * Return the XML description of this object.
	 * 
	 * @throws IOException when an I/O error occurs
	 */
	public final XMLElement 
	save(final File baseDir) throws IOException {
		XMLElement xml = new XMLElement(getTagName());
		final List<XMLElement> h = saveProperties(baseDir);
		// The reference is written only for a locked subroutine. loadAdditionalProperties reads it
		// back to reload the body from the tree item.
		if (this._treeItem instanceof SubroutineTreeItem && this._state instanceof Uneditable)
			h.add(new XMLElement("SubroutineReference", this._treeItem.getName()));
		xml.addChildren(h);
		// The subgraph body is saved even with a reference; on load it is ignored if the tree item
		// is a SubroutineTreeItem.
		xml.addChildren(this._subGraph.getXML(baseDir));
		return xml;
	}

	protected final void 
	loadAdditionalProperties(List<XMLElement> l) throws IOException {
		// We check if the composite is a simple macro-commands or a subroutine.
		boolean isSubroutine = false;
		// The tag alone is not enough: the item must also hold a SubroutineTreeItem to be treated
		// as a subroutine.
		for (XMLElement e : l) {
			if (e.getName().equalsIgnoreCase("SubroutineReference"))
				isSubroutine = this._treeItem instanceof SubroutineTreeItem;
		}
		// Uses the current slot counts, so the slots must already be restored when this runs.
		SubGraph sg = createSubGraph(getName(), getInputDataSlots().size(), getInputParameterSlots().size(), getOutputDataSlots().size());
		if (isSubroutine) {
			// A subroutine is loaded locked, with its body taken from the tree item rather than
			// from the file.
			this._state = new Uneditable();
			sg.setXML(((SubroutineTreeItem)this._treeItem).getBody());
		} else
			sg.setXML(l);
	}
	
	@Override
	protected final void 
	onMouseDoubleClicked(MouseEvent evt) { this._state.onMouseDoubleClicked(evt); }
	
	protected abstract void askProperties() throws InterruptedException;
	
	protected abstract TreeItem restoreDefaultTreeItem();
	
	public final void 
	changeEditableStatus(final boolean editable) { 
		// Making the item editable drops the subroutine link by restoring the default tree item.
		// Locking keeps the current tree item.
		if (editable) {
			this._state = new Editable();
			this._treeItem = restoreDefaultTreeItem();
		} else
			this._state = new Uneditable();
		draw();
	}
	
	/**
	 * Inner (non-static) classes, so each state can call the enclosing item's methods. The state
	 * decides the popup, the double-click action and the color.
	 */
	abstract class State{
		public abstract JPopupMenu initPopup();
		public abstract void onMouseDoubleClicked(MouseEvent evt);
		public abstract Color getBackgroundColor();
	}
	
	/**
	 * A locked subroutine: its subgraph cannot be opened, and it is drawn darker.
	 */
	class Uneditable extends State {
		Uneditable() { super(); }
		
		public final JPopupMenu
		initPopup() {
			final JPopupMenu popup = new JPopupMenu();
			JMenuItem item;
			item = new JMenuItem(Ariane.getString("Graph.Menu.copy"));
			item.addActionListener(new ActionListener() { 
				public void 
				actionPerformed(ActionEvent e) { Ariane.getWorkspace().copy(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(Ariane.getString("Graph.Menu.cut"));
			item.addActionListener(new ActionListener() { 
				public void 
				actionPerformed(ActionEvent e) { Ariane.getWorkspace().cut(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
			popup.add(item);
			popup.addSeparator();			
			item = new JMenuItem(Ariane.getString("PopupMenu.execute"));
			item.addActionListener(new ActionListener() { 
				public final void 
				actionPerformed(ActionEvent e) { getGraph().execute(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(Ariane.getString("PopupMenu.reset"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { 
						resetAll();
					}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(Ariane.getString("PopupMenu.remove"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { 
						delete();
					}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem(Ariane.getString("PopupMenu.convertAsItem"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) {
						// The state changes before the undoable edit is recorded, so the edit
						// describes a change already applied.
						removePropertyViewer();
						changeEditableStatus(true);
						getGraph().setModified(true);
						getGraph().startActionEdition();
						getGraph().validateAction(new ChangeCompositeStatusEdit(CompositeItem.this, true));
						getGraph().endActionEdition();
					}
			});
			popup.add(item);
			return popup;
		}
		public 
		void onMouseDoubleClicked(MouseEvent evt) {
			// Double-click only prints a warning; the subgraph frame is not opened in this state.
			Ariane.getWorkspace().printWarning(CompositeItem.this.getNickName() 
					+ ": " + Ariane.getString("CompositeItem.message1"));
		}
		public Color 
		getBackgroundColor() { return ControlStructureItem.getColor().darker(); }
	}
	
	class Editable extends State {
		Editable() { super(); }
		
		public void 
		onMouseDoubleClicked(MouseEvent evt) { viewSubgraph(); }
		public final JPopupMenu
		initPopup() {
			final JPopupMenu popup = new JPopupMenu();
			JMenuItem item;
			item = new JMenuItem(Ariane.getString("Graph.Menu.copy"));
			item.addActionListener(new ActionListener() { 
				public void 
				actionPerformed(ActionEvent e) { Ariane.getWorkspace().copy(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(Ariane.getString("Graph.Menu.cut"));
			item.addActionListener(new ActionListener() { 
				public void 
				actionPerformed(ActionEvent e) { Ariane.getWorkspace().cut(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem(Ariane.getString("PopupMenu.execute"));
			item.addActionListener(new ActionListener() { 
				public final void 
				actionPerformed(ActionEvent e) { getGraph().execute(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(Ariane.getString("PopupMenu.reset"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { 
						resetAll();
					}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(Ariane.getString("PopupMenu.remove"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { 
						delete();
					}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem(Ariane.getString("PopupMenu.store"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { storeAsRoutine(); }
			});
			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem(Ariane.getString("PopupMenu.openSubgraph"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { viewSubgraph(); }
			});
			popup.add(item);
			return popup;
		}
		public final void
		storeAsRoutine() {
			SubroutineEditor se = new SubroutineEditor(CompositeItem.this);
			FadingEffects.fadeIn(Ariane.getFrame());
			se.setVisible(true);
			FadingEffects.fadeOut(Ariane.getFrame());
			// Nothing changes unless the editor was validated.
			if (se.isValidated()) {
				// The tree item is set before the item is locked, because save writes
				// SubroutineReference only for a SubroutineTreeItem in the Uneditable state.
				CompositeItem.this._treeItem = se.getTreeItem();
				CompositeItem.this.setSignature(CompositeItem.this._treeItem.getSignature());
				CompositeItem.this.setNickName(CompositeItem.this._treeItem.getName());
				CompositeItem.this.setAbstractName(CompositeItem.this._treeItem.getName());
				CompositeItem.this.removePropertyViewer();
				CompositeItem.this.changeEditableStatus(false);
				CompositeItem.this.getGraph().setModified(true);
				CompositeItem.this.getGraph().startActionEdition();
				CompositeItem.this.getGraph().validateAction(new ChangeCompositeStatusEdit(CompositeItem.this, false));
				CompositeItem.this.getGraph().endActionEdition();
			}
		}
		public Color 
		getBackgroundColor() { return ControlStructureItem.getColor(); }
	}
}
