package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputResultSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.SubGraphPresenter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Model to describe a graph item which corresponds to a macro-operator.
 * 
 */
public final class MacroOperatorItem extends CompositeItem {

	/** XML tag describing a macro-operator item. */
	public static final String TAGNAME = "MacroOperator";

	/** Short name of the macro-operator. */
	private static final String ABSTRACT_NAME = "macro-operator";

	/**
	 * Default constructor.
	 * 
	 * @param treeItem
	 *            Tree item describing the prototype associated with this model
	 *            element.
	 * @param graph
	 *            Graph to which the item belongs.
	 * @throws InterruptedException
	 *             The user triggered a cancellation
	 */
	public MacroOperatorItem(TreeItem treeItem, GraphPresenter graph) throws InterruptedException {
		super(treeItem, graph, ABSTRACT_NAME);
		// The prototype is named from the id, so id 7 gives "macro-operator7", with one input, one
		// parameter and one output. It throws InterruptedException if the user cancels.
		askAndSetPrototype(ABSTRACT_NAME + super.getId(), 1, 1, 1);
	}

	/**
	 * Constructor called when reading an XML description of a model item.
	 * 
	 * @param graph
	 *            Graph to which the item belongs to.
	 * @param xmlTree
	 *            Pairs (tagname, data) XML data describing the model.
	 * @throws IOException
	 *             An error occurred in the XML stream.
	 */
	public MacroOperatorItem(GraphPresenter graph, List<XMLElement> xmlTree) throws IOException {
		super(graph);
		createFromXML(xmlTree);

		// With no tree item in the XML, the default macro-operator item is used. This also resets
		// the abstract name.
		if (getRelatedTreeItem() == null) {
			setRelatedTreeItem(restoreDefaultTreeItem());
		}
		if (getInputMaskSlot() != null) {
			createSlots(0, 0, 1, 0, 0);
		}
		// The default lookup can still yield null, so the signature is copied only when a tree
		// item exists.
		if (getRelatedTreeItem() != null) {
			setSignature(getRelatedTreeItem().getSignature());
		}
	}

	/**
	 * Constructor used when the sub-graph is linked to a specific item, with
	 * its prototype.
	 * 
	 * @param graph
	 *            Graph to which the item belongs to.
	 * @param xmlTree
	 *            Pairs (tagname, data) XML data describing the model.
	 * @param treeItem
	 *            Tree item refering to this model.
	 * @throws IOException
	 *             An error occurred in the XML stream.
	 */
	public MacroOperatorItem(GraphPresenter graph, List<XMLElement> xmlTree, TreeItem treeItem) throws IOException {
		super(graph, treeItem);
		createFromXML(xmlTree);

		if (getInputMaskSlot() != null) {
			createSlots(0, 0, 1, 0, 0);
		}
		// The tree item is supplied here, so no null check is made. Its name overrides the
		// abstract name and nickname read from the XML.
		setSignature(getRelatedTreeItem().getSignature());
		setAbstractName(treeItem.getName());
		setNickName(treeItem.getName());
	}

	/**
	 * Macro-item constructor.
	 * 
	 * @param treeItem
	 *            Tree item describing the prototype associated with this model
	 *            element.
	 * @param graph
	 *            Graph to which the item belongs.
	 * @param numberOfInputs
	 *            Number of input data slots.
	 * @param numberOfParameters
	 *            Number of parameter slots.
	 * @param numberOfOutputDatas
	 *            Number of output data slots.
	 */
	public MacroOperatorItem(TreeItem treeItem, GraphPresenter graph, int numberOfInputs, int numberOfParameters,
			int numberOfOutputDatas) {
		super(treeItem, graph, ABSTRACT_NAME);
		// No mask slot, one result slot.
		createSlots(numberOfInputs, numberOfParameters, 0, numberOfOutputDatas, 1);
	}

	/**
	 * Returns the number of fixed parameters that have a default value for the
	 * item.
	 * 
	 * @return Number of parameter input slots.
	 */
	@Override
	protected int getNumberOfFixedParamaters() {
		// Zero: no parameter has a default value, so all of them come from the prototype.
		return 0;
	}

	/**
	 * Creates the slots of the item, from an abstract name and the number of
	 * input and output slots. Each slot is numbered.
	 * 
	 * @param tag
	 *            Name of the item that give "X's" default name in the slots of
	 *            the item.
	 * @param numberOfInputs
	 *            Number of input data slots.
	 * @param numberOfParameters
	 *            Number of parameter slots.
	 * @param numberOfOutputDatas
	 *            Number of output data slots.
	 */
	@Override
	protected void setPrototype(String tag, int numberOfInputs, int numberOfParameters, int numberOfOutputDatas) {
		// The two extra counts are always 0 for a macro-operator.
		setPrototype(tag, numberOfInputs, numberOfParameters, numberOfOutputDatas, 0, 0);
	}

	/**
	 * Creates a new subgraph and automatically links its associated item with
	 * this virtual item.
	 * 
	 * @param tag
	 *            Short name of the sub-graph.
	 * @param numberOfInputs
	 *            Number of input of the item. If it is equal to zero the item
	 *            becomes a virtual item.
	 * @param n_param
	 *            Number of parameters of the item. If it is equal to zero the
	 *            item becomes a virtual item.
	 * @param numberOfOutputs
	 *            Number of output of the item. If it is equal to zero the item
	 *            becomes a virtual item.
	 */
	@Override
	protected SubGraphPresenter createSubGraph(String tag, int numberOfInputs, int n_param, int numberOfOutputs) {
		// The sub-graph is named after the nickname; the tag argument is ignored.
		return createSubGraph(getNickName(), numberOfInputs, n_param, numberOfOutputs, 0, 0);
	}

	/**
	 * Returns the XML tag describing an item of this type.
	 * 
	 * @return The XML tag as a string.
	 */
	@Override
	public String getTagName() {
		return MacroOperatorItem.TAGNAME;
	}

	/**
	 * Creates a new default tree item and makes it point to the current model.
	 */
	@Override
	public TreeItem restoreDefaultTreeItem() {
		setAbstractName(ABSTRACT_NAME);
		return Ariane.getPresenter().getTree().getTreeItem(ABSTRACT_NAME, null);
	}

	/**
	 * Transmits the values of the input slots of this item to the
	 * corresponding input slots of the {@link VirtualItem}.
	 * 
	 * @param virtualItem
	 *            Virtual item.
	 * @return <code>true</code> if inputs are set.
	 * @throws ArianeException
	 *             An error occurred while reading the input values.
	 */
	@Override
	protected boolean linkItemWithVirtualItem(VirtualItem virtualItem) throws ArianeException {
		// Set the input values.
		Iterator<ParameterSlot> itP = getInputParameterSlots().iterator();
		// Parameter slots are paired by position with the virtual item's parameter outputs. The
		// virtual item must expose at least as many of them, or next() throws
		// NoSuchElementException.
		Iterator<OutputResultSlot> itO = virtualItem.getVirtualInputParameterSlots().iterator();
		ParameterSlot parameterSlot;
		OutputResultSlot outputSlot;
		while (itP.hasNext()) {
			parameterSlot = itP.next();
			// The loop stops at the first missing value and returns false. Slots before it have
			// already been copied.
			if (!parameterSlot.hasValue(true)) {
				return false;
			}
			outputSlot = itO.next();
			outputSlot.setValue(parameterSlot.getValue());
		}
		// The mask is passed before the data files. The return value reports only whether the data
		// files were set.
		getMask(virtualItem);
		return getInputDataFiles(virtualItem);
	}

	/**
	 * Performs an macro-item operation.
	 * 
	 * @return <code>true</code> if execution ended with success.
	 * @throws ArianeRuntimeException
	 *             A runtime error occurred during execution.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			VirtualItem virtualItem = getVirtualItem();
			// If an input is not ready, the method returns false with no error, and the status
			// stays unchanged.
			if (!linkItemWithVirtualItem(virtualItem)) {
				return false;
			}
			// RUNNING is set only once all inputs have been transmitted.
			changeStatus(Status.RUNNING);
			setOutputData(virtualItem);
			if (!setOutputResult(virtualItem)) {
				return false;
			}
			changeStatus(Status.EXECUTED);

			return true;
		} catch (ArianeException e) {
			// displayError builds the exception that is thrown here.
			throw displayError(e, e.getErrorCode());
		}
	}
}
