package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.tree.SubroutineTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.SubGraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.CompositeItemView;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A composite item is an item which represents a graph. This item contains a
 * graph.
 *
 */
public abstract class CompositeItem extends ControlStructureItem {
	
	/**
	 * The subgraph.
	 */
	private SubGraphPresenter _subGraph;
	
	/**
	 * The state of the composite item: an editable item, or a locked subroutine.
	 */
	private boolean _editable;
	
	/**
	 * ************************************************************************
	 * Constructor with tree item
	 * ************************************************************************
	 * 
	 */
	public 
	CompositeItem(final TreeItem treeItem,final GraphPresenter g,final String name) {
		// Every composite starts with a mask slot and no inputs; setPrototype adds the other
		// slots later.
		super(new CompositeItemView(), treeItem, g, name);
		this._editable = true;
		createSlots(0,0,1,0,0);
	}
	
	/**
	 * ************************************************************************
	 * Constructor without tree item
	 * ************************************************************************
	 * 
	 */
	public 
	CompositeItem(final GraphPresenter g) {
		super(new CompositeItemView(), g);
		this._editable = true;
		createSlots(0,0,1,0,0);
	}
	
	/**
	 * ************************************************************************
	 * Constructor with tree item, creates an uneditable item
	 * ************************************************************************
	 * 
	 */
	public 
	CompositeItem(final GraphPresenter g, final TreeItem treeItem) {
		// Uneditable variant: the given tree item is kept and the state is assigned only after the
		// slots are created.
		super(new CompositeItemView(), g);
		setRelatedTreeItem(treeItem);
		createSlots(0,0,1,0,0);
		this._editable = false;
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
		getView().draw();
	}

	/**
	 * Defines the composite item prototype: the parameters of the prototype come after the fixed
	 * parameters.
	 */
	@Override
	protected void 
	setPrototype(final String name, final int imageArgs, final int parametricArgs, final int outputImageArgs) {
		setPrototype(name, imageArgs, parametricArgs + getNumberOfFixedParamaters(), outputImageArgs, 0, 0);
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
				getInputParameterSlots().add(new ParameterSlot(this,i));
		} else if (parametricSlots < getInputParameterSlots().size()) {
			for (int i=getInputParameterSlots().size()-1;i>=parametricSlots;--i) {
				final ParameterSlot o = getInputParameterSlots().remove(i);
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
				final OutputDataSlot o = getOutputDataSlots().remove(i);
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
	protected final SubGraphPresenter createSubGraph(final String name, 
				 							final int args,
				 							final int pargs,
				 							final int out,
				 							final int imageLocals, 
				 							final int paramLocals) {
		// The new subgraph replaces the reference to any earlier one held by this item.
		this._subGraph = new SubGraphPresenter(this,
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
	protected abstract SubGraphPresenter createSubGraph(String name, final int args, final int pargs, final int out);
	
	/**
	 * Returns the number of fixed parameters that have a default value for the item; they come
	 * before the parameters of the prototype.
	 * 
	 * @return number of fixed parameter slots
	 */
	protected abstract int getNumberOfFixedParamaters();
	
	/**
	 * Returns the state of the composite item.
	 * 
	 * @return	true for an editable item, false for a locked subroutine
	 */
	public final boolean 
	isEditable() { return this._editable; }
	
	/**
	 * Sets the nick name of the composite item. Also change the name of the subgraph.
	 * 
	 * @param nickName the new nick name
	 */
	@Override
	public final void 
	setNickName(final String nickName) {
		super.setNickName(nickName);
		// The sub-graph is created after the first names are set; it is renamed once it exists.
		if (this._subGraph != null)
			Ariane.getPresenter().renameGraph(this._subGraph, nickName);
	}
	
	/**
	 * Removes the sub-graph frame.
	 */
	@Override
	public final void 
	removeHook() { this._subGraph.closeFrame(); }
	
	/**
	 * Disposes the sub-graph.
	 */
	@Override
	protected final void 
	disposeHook() {
		// After this call the subgraph is null; resetAll checks for that, but reset, save and the
		// frame methods do not.
		this._subGraph.dispose();
		this._subGraph = null;
	}
	
	/**
	 * Links a virtual item with the current composite item: the values of the inputs of this item
	 * are given to the inside ends of the sub-graph.
	 * 
	 * @return true if every input had a value
	 */
	protected abstract boolean linkItemWithVirtualItem(final VirtualItem virtualItem) throws ArianeException;
	
	/**
	 * Returns the sub-graph.
	 */
	@Override
	public final SubGraphPresenter 
	getSubGraph() { return this._subGraph; }
	
	/**
	 * Shows the sub-graph (open a frame).
	 * 
	 */
	public final void 
	viewSubgraph() {
		this._subGraph.showContent();
	}

	@Override
	public final void 
	resetAll() {
		super.resetAll();
		// Guard for an item whose subgraph has already been disposed.
		if (this._subGraph!=null)
			this._subGraph.resetAll();
	}
	
	@Override
	public void 
	reset() {
		super.reset();
		// Resets the items directly inside the subgraph, one level down.
		for (GraphItemModel i : this._subGraph.getListOfGraphItems())
			i.reset();
	}

	protected final VirtualItem 
	getVirtualItem() { return this._subGraph.getVirtualItem(); }
	
	/**
	 * Gives the mask of this item, when it is connected and has a value, to the inside mask of
	 * the sub-graph.
	 * 
	 * @param virtualItem		the inside ends of the sub-graph
	 */
	protected final void 
	getMask(final VirtualItem virtualItem) throws ArianeException {
		if (getInputMaskSlot().isConnected() && getInputMaskSlot().hasValue(true))
			virtualItem.getVirtualInputMaskSlot().setValue(getInputMaskSlot().getValue());
	}
	
	/**
	 * Gives the values of the input data slots of this item to the inside input data slots of the
	 * sub-graph, in slot order.
	 * 
	 * @param virtualItem		the inside ends of the sub-graph
	 * @return					false as soon as an input has no value yet
	 */
	protected final boolean 
	getInputDataFiles(final VirtualItem virtualItem) throws ArianeException {
		for (int i = 0; i < getInputDataSlots().size(); i++) {
			final InputDataSlot slot = getInputDataSlots().get(i);
			if (!slot.hasValue(true))
				return false;
			virtualItem.getVirtualInputDataSlots().get(i).setValue(slot.getValue());
		}
		return true;
	}
	
	/**
	 * Gives the parameters of this item from the rank <tt>first</tt> on to the inside parameter
	 * slots from the rank <tt>firstInside</tt> on, then the mask and the input data.
	 * 
	 * @param virtualItem		the inside ends of the sub-graph
	 * @param first				rank of the first parameter given
	 * @param firstInside		rank of the inside parameter slot receiving it
	 * @return					false as soon as a parameter or an input has no value yet
	 */
	protected final boolean 
	linkParameters(final VirtualItem virtualItem, final int first, final int firstInside) throws ArianeException {
		for (int i = first; i < getInputParameterSlots().size(); i++) {
			final ParameterSlot parameterSlot = getInputParameterSlots().get(i);
			if (!parameterSlot.hasValue(true))
				return false;
			virtualItem.getVirtualInputParameterSlots().get(i - first + firstInside).setValue(parameterSlot.getValue());
		}
		getMask(virtualItem);
		return getInputDataFiles(virtualItem);
	}
	
	/**
	 * Runs the sub-graph up to its inside output data slots and gives their values to the output
	 * data slots of this item.
	 * 
	 * @param virtualItem		the inside ends of the sub-graph
	 * @return					false as soon as an inside output has no value
	 */
	protected final boolean 
	setOutputData(final VirtualItem virtualItem) throws ArianeException {
		for (int i = 0; i < getOutputDataSlots().size(); i++) {
			final InputDataSlot slot = virtualItem.getVirtualOutputDataSlots().get(i);
			if (!slot.hasValue(true))
				return false;
			getOutputDataSlots().get(i).setValue(slot.getValue());
		}
		return true;
	}
	
	/**
	 * Runs the sub-graph up to its inside result slot and gives its value to the result slot of
	 * this item. An inside result slot that is not connected gives its own value.
	 * 
	 * @param virtualItem		the inside ends of the sub-graph
	 * @return					false if the connected inside result has no value
	 */
	protected final boolean 
	setOutputResult(final VirtualItem virtualItem) throws ArianeException {
		final ParameterSlot slot = virtualItem.getVirtualOutputResultSlot();
		if (slot.isConnected() && !slot.hasValue(true))
			return false;
		getOutputResultSlot().setValue(slot.getValue());
		return true;
	}
	
	/**
	 * Runs one pass of a loop: every connected inside end (output data, intermediate data, result
	 * and intermediate result slots) gets its value. Before every pass but the first, the data of
	 * each connected intermediate data slot is copied onto the inside input data slot of the same
	 * rank, so the pass reads it, and the items of the sub-graph are reset.
	 * 
	 * @param virtualItem		the inside ends of the sub-graph
	 * @param firstPass			true for the first pass of the loop
	 * @return					false if the execution was stopped or an inside end has no value
	 * @throws IOException		if an intermediate data file could not be copied
	 */
	protected final boolean 
	runPass(final VirtualItem virtualItem, final boolean firstPass) throws ArianeException, IOException {
		if (!firstPass) {
			for (int i = 0; i < virtualItem.getVirtualInputDataSlots().size(); i++) {
				final InputDataSlot intermediate = virtualItem.getVirtualIntermediateDataSlots(i);
				if (intermediate.isConnected() && intermediate.hasValue(true)) {
					final OutputDataSlot input = virtualItem.getVirtualInputDataSlots().get(i);
					// The file is copied rather than passed on, so that no item of the next pass
					// writes the file it reads.
					DataFile.copyFile(intermediate.getValue(), input.getTempName());
					input.setValue(input.getTempName());
				}
			}
			this._subGraph.getModel().reset();
		}
		if (!GraphPresenter.isExecutionRunning())
			return false;
		for (InputDataSlot slot : virtualItem.getInputDataSlots())
			if (slot.isConnected() && !slot.hasValue(true))
				return false;
		for (ParameterSlot slot : virtualItem.getInputParameterSlots())
			if (slot.isConnected() && !slot.hasValue(true))
				return false;
		return true;
	}
	
	/**
	 * Ends a loop: the outputs and the result of the item are those of the last pass. After no
	 * pass, each output data slot takes the input data of the same rank, unchanged, and the result
	 * is "SUCCESS", as in the generated scripts.
	 * 
	 * @param virtualItem		the inside ends of the sub-graph
	 * @param noPass			true if the loop made no pass
	 * @return					false if an inside output or the connected inside result has no value
	 */
	protected final boolean 
	endLoop(final VirtualItem virtualItem, final boolean noPass) throws ArianeException {
		if (noPass) {
			for (int i = 0; i < getOutputDataSlots().size() && i < virtualItem.getVirtualInputDataSlots().size(); i++)
				getOutputDataSlots().get(i).setValue(virtualItem.getVirtualInputDataSlots().get(i).getValue());
			getOutputResultSlot().setValue("SUCCESS");
		} else if (!setOutputData(virtualItem) || !setOutputResult(virtualItem))
			return false;
		changeStatus(Status.EXECUTED);
		return true;
	}
	
	/**
	 * Return the XML description of this object.
	 * 
	 * @throws IOException when an I/O error occurs
	 */
	@Override
	public final XMLElement 
	convertToXML(final File baseDir) throws IOException {
		XMLElement xml = new XMLElement(getTagName());
		final List<XMLElement> h = saveProperties(baseDir);
		// The reference is written only for a locked subroutine. loadAdditionalProperties reads it
		// back to reload the body from the tree item.
		if (this._treeItem instanceof SubroutineTreeItem && !this._editable)
			h.add(new XMLElement("SubroutineReference", this._treeItem.getName()));
		xml.addChildren(h);
		// The subgraph body is saved even with a reference; on load it is ignored if the tree item
		// is a SubroutineTreeItem.
		xml.addChildren(this._subGraph.getModel().convertToXMLTree(baseDir));
		return xml;
	}

	@Override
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
		SubGraphPresenter sg = createSubGraph(getName(), getInputDataSlots().size(), getInputParameterSlots().size(), getOutputDataSlots().size());
		if (isSubroutine) {
			// A subroutine is loaded locked, with its body taken from the tree item rather than
			// from the file.
			this._editable = false;
			sg.createFromXMLTree(((SubroutineTreeItem)this._treeItem).getBody());
		} else
			sg.createFromXMLTree(l);
	}
	
	protected abstract TreeItem restoreDefaultTreeItem();
	
	/**
	 * Stores this item as the given subroutine: the item takes the name and the signature of the
	 * subroutine; the caller then locks it.
	 * 
	 * @param treeItem		the subroutine tree item
	 */
	public final void 
	storeAsSubroutine(final TreeItem treeItem) {
		// The tree item is set before the item is locked, because convertToXML writes
		// SubroutineReference only for a SubroutineTreeItem in the locked state.
		setRelatedTreeItem(treeItem);
		setSignature(treeItem.getSignature());
		setNickName(treeItem.getName());
		setAbstractName(treeItem.getName());
	}
	
	public final void 
	changeEditableStatus(final boolean editable) { 
		// Making the item editable drops the subroutine link by restoring the default tree item.
		// Locking keeps the current tree item.
		if (editable) {
			this._editable = true;
			this._treeItem = restoreDefaultTreeItem();
		} else
			this._editable = false;
		getView().draw();
	}
}
