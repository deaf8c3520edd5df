package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.ControlStructureItemView;

import java.io.IOException;
import java.util.List;

/**
 * <b>RESPONSABILITY DESCRIPTION:</b><br/>
 * <tt>SelectControlStructureItem</tt> is
 * instance of the generic control structure. The select element chooses data
 * among a list of input data and
 * represents M inputs image and one output image, a controller and a list
 * of
 * integer.
 */
public final class SelectControlStructureItem extends ControlItem {
	/**
	 * The tag name of this element in the XML tree.
	 */
	public static final String TAGNAME = "Select";

	/**
	 * Instantiate a new select control structure graph item.
	 * 
	 * @param treeItem
	 *          is the treeitem representing this graph element.
	 * @param graph
	 *          is the graph presenter which this element belongs to;
	 * @throws InterruptedException
	 *           is forwarded by {@link #askAndSetPrototype(String, int, int, int)}.
	 */
	public SelectControlStructureItem(TreeItem treeItem, GraphPresenter graph)
	        throws InterruptedException {
		super(new ControlStructureItemView(), treeItem, graph, treeItem.getName());
		// Per its documentation, askAndSetPrototype can throw InterruptedException, which this
		// constructor forwards.
		askAndSetPrototype(null, 1, -1, -1);
		setSignature(treeItem.getSignature());
	}

	/**
	 * Instantiate a new select control structure graph item from a XML tree
	 * representation.
	 * 
	 * @param xmlTree
	 *          contains the XML elements to describe the destination select item.
	 * @param graph
	 *          is the graph presenter which this element belongs to;
	 * @throws IOException
	 *           if an error occurs during the file descriptor writing/reading.
	 */
	public SelectControlStructureItem(GraphPresenter graph, List<XMLElement> xmlTree)
	        throws IOException {
		super(new ControlStructureItemView(), graph);
		// Slots come from the XML alone. No prototype is asked for.
		createFromXML(xmlTree);
	}

	/**
	 * Instantiate a new control structure with the given numbers of slots.
	 * 
	 * @param treeItem
	 *          is the reference of the control structure model associated to this
	 *          graph element.
	 * @param graph
	 *          is the graph presenter which this element belongs to;
	 * @param inputDataSlotNumber
	 *          is the number of input data slots this control structure has.
	 * @param inputParameterSlotNumber
	 *          is the number of control slots this control structure has.
	 * @param outputDataSlotNumber
	 *          is the number of output data slots this control structure has.
	 */
	public SelectControlStructureItem(TreeItem treeItem, GraphPresenter graph,
	        int inputDataSlotNumber, int inputParameterSlotNumber,
	        int outputDataSlotNumber) {
		super(new ControlStructureItemView(), treeItem, graph, treeItem.getName());
		createSlots(inputDataSlotNumber, inputParameterSlotNumber, 0,
		        outputDataSlotNumber, 1);
		setSignature(treeItem.getSignature());
	}

	/** {@inheritDoc} */
	@Override
	protected void setPrototype(String name, int iIm, int iP, int oIm) {
		setAbstractName(name);
		// This creates the given number of inputs, exactly one selector parameter and one output.
		createSlots(iIm, 1, 0, 1, 0);
	}

	/** {@inheritDoc} */
	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * Select the output to build using the parameter value.
	 * 
	 * @throws ArianeRuntimeException
	 *           if the selected input could not be read.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			ParameterSlot parameter = getInputParameterSlots().get(0);
			// Without a numeric selector, this returns false and leaves the status unchanged.
			if (!parameter.hasNumericalValue(true))
				return false;
			else {
				// Then get the value of the parameter slot
				int inputRank = (int) parameter.getNumericalValue();
				// Throw an exception if the value is lower or greater than the number
				// of inputs
				if (inputRank < 0 || inputRank >= getInputDataSlots().size())
					throw new ArianeArithmeticException(ArianeSettings.getString("controlstructure.error1"));
				InputDataSlot inputSlot = getInputDataSlots().get(inputRank);
				if (inputSlot != null && inputSlot.hasValue(true)) {
					// The selected input's value is forwarded as is. No file is copied.
					getOutputDataSlots().get(0).setValue(inputSlot.getValue());
					// The rank is reported as a float string, for example 2 becomes "2.0".
					getOutputResultSlot().setValue(Float.toString(inputRank));
				} else {
					return false;
				}
			}
			changeStatus(Status.EXECUTED);
			return true;
		} catch (ArianeException e) {
			if (GraphPresenter.isExecutionRunning()) {
				Ariane.getPresenter().printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(),
						e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(Status.ERROR);
			}

			throw new ArianeRuntimeException(e);
		}
	}
}
