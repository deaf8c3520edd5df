package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingInputException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.ControlStructureItemView;

import java.io.IOException;
import java.util.List;

/**
 * Model to describe a graph item which performs a Merge statement.
 * 
 */
public final class MergeControlStructureItem extends ControlItem {

	/** XML tag describing a Merge item. */
	public static final String TAGNAME = "Merge";

	/**
	 * Default constructor.
	 * 
	 * @param treeItem
	 *            Parent tree item.
	 * @param graph
	 *            Presenter of the sub-graph to which the item belongs to.
	 */
	public MergeControlStructureItem(TreeItem treeItem, GraphPresenter graph) {
		super(new ControlStructureItemView(), treeItem, graph, treeItem.getName());
		// The last count adds the result slot that primitiveExecute writes the chosen index into.
		createSlots(treeItem.getNumberOfInputDataSlots(), treeItem.getNumberOfParameterSlots(), 0,
				treeItem.getNumberOfOutputDataSlots(), 1);
	}

	/**
	 * Constructor called from prototype ControlItem.
	 * 
	 * @param graph
	 *            Graph to which the item belongs.
	 * @throws IOException
	 *             An error occurred reading the XML tree data.
	 */
	public MergeControlStructureItem(GraphPresenter graph, List<XMLElement> xmlTree) throws IOException {
		super(new ControlStructureItemView(), graph);
		createFromXML(xmlTree);
	}

	/**
	 * Not implemented.
	 * 
	 * @param name
	 *            Short name.
	 * @param numberOfInputs
	 *            Number of input data slots.
	 * @param numberOfParameters
	 *            Number of parameter slots.
	 * @param numberOfOutputDatas
	 *            Number of output data slots.
	 */
	@Override
	protected void setPrototype(String name, int numberOfInputs, int numberOfParameters,
			int numberOfOutputDatas) {
		// Not implemented.
	}

	/**
	 * Returns the XML tag describing a Merge item.
	 * 
	 * @return The XML tag as a string.
	 */
	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * Performs a Merge operation.
	 * 
	 * @return <code>true</code> if execution ended with success.
	 * @throws ArianeRuntimeException
	 *             A runtime error occurred during execution.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			// The first input slot holding a value wins, in slot order, and later ones are
			// ignored. For example, if slot 0 is empty and slots 1 and 2 are filled, slot 1's
			// value is output.
			for (int i = 0; i < getInputDataSlots().size(); i++) {
				InputDataSlot inputSlot = (InputDataSlot) getInputDataSlots().get(i);
				if (inputSlot.hasValue(false)) {
					((OutputDataSlot) getOutputDataSlots().get(0)).setValue(inputSlot.getValue());
					// Float.toString writes the index as "1.0", not "1" as the If item does.
					getOutputResultSlot().setValue(Float.toString(i));
					changeStatus(Status.EXECUTED);

					return true;
				}
			}
			// If no input has a value, the method returns false without error.
			return false;
		} catch (ArianeMissingInputException e) {
			// The error code is always INPUT_OUTPUT, whatever the exception.
			if (GraphPresenter.isExecutionRunning()) {
				Ariane.getPresenter()
						.printErrorMessage(ArianeSettings.ErrorCode.INPUT_OUTPUT, getAbsoluteName(), getId(), e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(Status.ERROR);
			}
			throw new ArianeRuntimeException(e);
		}
	}
}
