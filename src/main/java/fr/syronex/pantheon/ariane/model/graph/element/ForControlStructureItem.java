package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.SubGraphPresenter;

import java.io.IOException;
import java.util.List;

/**
 * Model to describe a graph item which performs a For loop: its sub-graph runs
 * once for each value of a counter going from <i>begin</i> to <i>end</i>
 * (included) by <i>step</i>, the first three parameters of the item.
 * <p>
 * Inside the sub-graph, parameter 0 is the counter and the next ones are the
 * parameters of the item that follow <i>step</i>. The input data enter the
 * first pass; the data of each intermediate data slot become the input data of
 * the same rank at the next pass. After the last pass, the outputs and the
 * result of the item are those of the sub-graph.
 */
public final class ForControlStructureItem extends CompositeItem {

	/** XML tag describing a For item. */
	public static final String TAGNAME = "For";

	/** Short name of the For item. */
	private static final String ABSTRACT_NAME = "for";

	/** Names and default values of the fixed parameters: begin, end and step. */
	private static final String FIXED_PARAMETERS = "$p0:begin=1;$p1:end=1;$p2:step=1";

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
	public ForControlStructureItem(TreeItem treeItem, GraphPresenter graph) throws InterruptedException {
		super(treeItem, graph, ABSTRACT_NAME);
		// One input, no parameter beyond begin, end and step, and one output are proposed.
		askAndSetPrototype(ABSTRACT_NAME + super.getId(), 1, 0, 1);
		// begin, end and step all default to 1, so a new loop runs exactly once until the user
		// changes them.
		setSignature(FIXED_PARAMETERS);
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
	public ForControlStructureItem(GraphPresenter graph, List<XMLElement> xmlTree) throws IOException {
		super(graph);
		createFromXML(xmlTree);
		// Files saved without a tree item fall back to the plain "for" entry of the tree.
		if (getRelatedTreeItem() == null) {
			setRelatedTreeItem(restoreDefaultTreeItem());
		}
	}

	/**
	 * Constructor used when the sub-graph is a subroutine, with its prototype.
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
	public ForControlStructureItem(GraphPresenter graph, List<XMLElement> xmlTree, TreeItem treeItem)
			throws IOException {
		super(graph, treeItem);
		createFromXML(xmlTree);
		// These values come from the subroutine's prototype and are set after the XML is read, so
		// they take precedence over any values read from it.
		setSignature(treeItem.getSignature());
		setAbstractName(treeItem.getName());
		setNickName(treeItem.getName());
	}

	/**
	 * @return 3: begin, end and step.
	 */
	@Override
	protected int getNumberOfFixedParamaters() {
		return 3;
	}

	/**
	 * Creates the sub-graph: the counter and the parameters after step inside,
	 * and one intermediate data slot for each input.
	 */
	@Override
	protected SubGraphPresenter createSubGraph(String tag, int numberOfInputs, int numberOfParameters,
			int numberOfOutputs) {
		// numberOfParameters includes begin, end and step, but the sub-graph has only the counter
		// in their place, so the count drops by 2. For example, 5 item parameters give 3 sub-graph
		// parameters: the counter plus the two after step. The tag argument is ignored in favour
		// of the nickname.
		return createSubGraph(getNickName(), numberOfInputs, numberOfParameters - 2, numberOfOutputs,
				numberOfInputs, 0);
	}

	@Override
	public String getTagName() {
		return TAGNAME;
	}

	@Override
	public TreeItem restoreDefaultTreeItem() {
		setAbstractName(ABSTRACT_NAME);
		return Ariane.getPresenter().getTree().getTreeItem(ABSTRACT_NAME, null);
	}

	/**
	 * Gives the parameters after step to the sub-graph, after the counter, then
	 * the input data.
	 */
	@Override
	protected boolean linkItemWithVirtualItem(VirtualItem virtualItem) throws ArianeException {
		// Item parameters from rank 3 onward go to sub-graph parameters from rank 1, leaving rank
		// 0 for the counter.
		return linkParameters(virtualItem, getNumberOfFixedParamaters(), 1);
	}

	/**
	 * Runs the sub-graph once for each value of the counter.
	 * 
	 * @return <code>true</code> if execution ended with success.
	 * @throws ArianeRuntimeException
	 *             A runtime error occurred during execution.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			// Begin, end and step are whole numbers, as in the generated scripts.
			final int[] bounds = new int[3];
			for (int i = 0; i < 3; i++) {
				final ParameterSlot parameterSlot = getInputParameterSlots().get(i);
				// A bound with no numeric value yet ends without running. The cast below truncates
				// toward zero, so 2.9 becomes 2 and -1.5 becomes -1.
				if (!parameterSlot.hasNumericalValue(true)) {
					return false;
				}
				bounds[i] = (int) parameterSlot.getNumericalValue();
			}
			final VirtualItem virtualItem = getVirtualItem();
			if (!linkItemWithVirtualItem(virtualItem)) {
				return false;
			}
			// A step that does not go forward would never reach the end.
			if (bounds[2] <= 0) {
				throw new ArianeArithmeticException(ArianeSettings.getString("controlstructure.error2"));
			}
			changeStatus(Status.RUNNING);
			boolean noPass = true;
			// With begin 1, end 10 and step 3, the counter takes 1, 4, 7 and 10. If begin is
			// greater than end, no pass runs and endLoop is told so through noPass.
			for (int counter = bounds[0]; counter <= bounds[1]; counter += bounds[2]) {
				virtualItem.getVirtualInputParameterSlots().get(0).setValue(Integer.toString(counter));
				// runPass receives true only on the first pass, which is the pass that the item's
				// own input data feed.
				if (!runPass(virtualItem, noPass)) {
					return false;
				}
				noPass = false;
			}
			return endLoop(virtualItem, noPass);
		} catch (ArianeException e) {
			throw displayError(e, e.getErrorCode());
		} catch (IOException e) {
			throw displayError(e, ArianeSettings.ErrorCode.INPUT_OUTPUT);
		}
	}
}
