package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputResultSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.presenter.SubGraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.VirtualItemView;

import java.util.List;

/**
 * Model of the inside ends of a sub-graph. The virtual item stands in the
 * sub-graph for the item holding it (macro-operator, loop): what enters the
 * holding item leaves the virtual item, and what enters the virtual item
 * leaves the holding item.
 * <ul>
 * <li>its output data slots are the inside input data slots, followed by the
 * inside mask slot;</li>
 * <li>its output result slots are the inside parameter slots;</li>
 * <li>its input data slots are the inside output data slots, followed by the
 * intermediate data slots that feed a loop pass into the next one;</li>
 * <li>its parameter slots are the inside result slot, followed by the
 * intermediate result slots.</li>
 * </ul>
 * Its slots are laid out on the edges of the sub-graph, and its identifier is
 * 0, the number the generated scripts give to the values of the sub-graph.
 */
public final class VirtualItem extends GraphItemModel {

	/** XML tag describing a virtual item. */
	public static final String TAGNAME = "Virtual";

	/** Number of inside input data slots. */
	private final int _numberOfInputDatas;

	/** Number of inside output data slots. */
	private final int _numberOfOutputDatas;

	/**
	 * Creates the inside ends of a sub-graph.
	 * 
	 * @param graph
	 *            The sub-graph.
	 * @param name
	 *            Name of the sub-graph.
	 * @param numberOfInputDatas
	 *            Number of input data slots of the holding item.
	 * @param numberOfParameters
	 *            Number of inside parameter slots.
	 * @param numberOfOutputDatas
	 *            Number of output data slots of the holding item.
	 * @param numberOfIntermediateDatas
	 *            Number of intermediate data slots.
	 * @param numberOfIntermediateResults
	 *            Number of intermediate result slots.
	 */
	public VirtualItem(SubGraphPresenter graph, String name, int numberOfInputDatas, int numberOfParameters,
			int numberOfOutputDatas, int numberOfIntermediateDatas, int numberOfIntermediateResults) {
		// A virtual item has no tree item.
		super(new VirtualItemView(), null, graph, name, null);
		_numberOfInputDatas = numberOfInputDatas;
		_numberOfOutputDatas = numberOfOutputDatas;
		// For example, 2 inputs, 3 parameters, 1 output, 2 intermediate data and 2 intermediate
		// results give 3 input data slots, 3 parameter slots, no mask, 3 output data slots (the
		// last being the mask) and 3 output result slots.
		createSlots(numberOfOutputDatas + numberOfIntermediateDatas, 1 + numberOfIntermediateResults, 0,
				numberOfInputDatas + 1, numberOfParameters);
		// The connections read from a file name the virtual item by its identifier.
		setInternalId(0);
	}

	/**
	 * @return 0, the identifier of the virtual item in every sub-graph.
	 */
	@Override
	public int getId() {
		// Always 0, whatever internal identifier is stored.
		return 0;
	}

	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * @return The slots giving the input data of the holding item to the
	 *         sub-graph.
	 */
	public List<OutputDataSlot> getVirtualInputDataSlots() {
		// subList returns a view of the slot list, not a copy.
		return getOutputDataSlots().subList(0, _numberOfInputDatas);
	}

	/**
	 * @return The slot giving the mask of the holding item to the sub-graph.
	 */
	public OutputDataSlot getVirtualInputMaskSlot() {
		// The mask slot comes right after the inside input data slots.
		return getOutputDataSlots().get(_numberOfInputDatas);
	}

	/**
	 * @return The slots giving the parameters of the holding item to the
	 *         sub-graph.
	 */
	public List<OutputResultSlot> getVirtualInputParameterSlots() {
		// Every output result slot is an inside parameter; none is added after them.
		return getOutputResultSlots();
	}

	/**
	 * @return The slots receiving the output data of the sub-graph.
	 */
	public List<InputDataSlot> getVirtualOutputDataSlots() {
		return getInputDataSlots().subList(0, _numberOfOutputDatas);
	}

	/**
	 * @return The slot receiving the result of the sub-graph.
	 */
	public ParameterSlot getVirtualOutputResultSlot() {
		return getInputParameterSlots().get(0);
	}

	/**
	 * @param rank
	 *            Rank of the intermediate data slot.
	 * @return The slot receiving the data of a loop pass that becomes the
	 *         input data of the same rank at the next pass.
	 */
	public InputDataSlot getVirtualIntermediateDataSlots(int rank) {
		// Ranks start at 0 just after the inside output data slots; no range check is made here.
		return getInputDataSlots().get(_numberOfOutputDatas + rank);
	}

	/**
	 * @param rank
	 *            Rank of the intermediate result slot.
	 * @return The slot receiving the value of a loop pass that becomes the
	 *         parameter of the same rank at the next pass.
	 */
	public ParameterSlot getVirtualIntermediateResultSlot(int rank) {
		// The offset of 1 skips the inside result slot at index 0.
		return getInputParameterSlots().get(1 + rank);
	}

	/**
	 * The values of the virtual item are set by the holding item before the
	 * items of the sub-graph run: a slot that was not set has no value.
	 * 
	 * @return true.
	 */
	@Override
	protected boolean primitiveExecute() {
		// Nothing is computed here, so the virtual item always succeeds.
		changeStatus(Status.EXECUTED);
		return true;
	}
}
