package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.LogicalExpression;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.SubGraphPresenter;

import java.io.IOException;
import java.util.List;

/**
 * Model to describe a graph item which performs a While loop: its sub-graph
 * runs pass after pass while its formula, a condition on <b>$0</b> and
 * <b>$1</b> written as for an If item, is true.
 * <p>
 * <b>$0</b> and <b>$1</b> are first the values of the first two parameters of
 * the item; inside the sub-graph, the parameters of the item keep their rank.
 * After each pass, a connected intermediate result slot 0 (or 1) gives the new
 * value of <b>$0</b> (or <b>$1</b>), and of the parameter of the same rank
 * inside; the data of each intermediate data slot become the input data of the
 * same rank. After the last pass, the outputs and the result of the item are
 * those of the sub-graph.
 */
public final class WhileControlStructureItem extends CompositeItem {

	/** XML tag describing a While item. */
	public static final String TAGNAME = "While";

	/** Short name of the While item. */
	private static final String ABSTRACT_NAME = "while";

	/** Names and default values of the fixed parameters: $0 and $1 of the formula. */
	private static final String FIXED_PARAMETERS = "$p0:$0=0;$p1:$1=0";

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
	public WhileControlStructureItem(TreeItem treeItem, GraphPresenter graph) throws InterruptedException {
		super(treeItem, graph, ABSTRACT_NAME);
		// An empty formula means no condition yet; primitiveExecute rejects it.
		setFormula("");
		// The name joins the short name and the identifier, for example "while3" for identifier 3.
		askAndSetPrototype(ABSTRACT_NAME + super.getId(), 1, 0, 1);
		// The signature is set after the prototype, so $0 and $1 stay the first two parameters.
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
	public WhileControlStructureItem(GraphPresenter graph, List<XMLElement> xmlTree) throws IOException {
		super(graph);
		createFromXML(xmlTree);
		// A file without a tree item gets the default "while" tree item.
		if (getRelatedTreeItem() == null) {
			setRelatedTreeItem(restoreDefaultTreeItem());
		}
		// The formula comes from the XML, so it can be checked only once the XML has been read.
		checkFormula();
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
	public WhileControlStructureItem(GraphPresenter graph, List<XMLElement> xmlTree, TreeItem treeItem)
			throws IOException {
		super(graph, treeItem);
		createFromXML(xmlTree);
		setSignature(treeItem.getSignature());
		setAbstractName(treeItem.getName());
		setNickName(treeItem.getName());
		checkFormula();
	}

	/**
	 * Checks the formula read from a file: a formula that is not well formed is
	 * reported and replaced by an empty one.
	 */
	private void checkFormula() {
		try {
			new LogicalExpression().compile(getFormula());
			setComment(getFormula());
		} catch (ArianeArithmeticException e) {
			Ariane.getPresenter().printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(),
					e.getLocalizedMessage());
			// With an empty formula, primitiveExecute throws until a valid one is set.
			setFormula("");
		}
	}

	/**
	 * @return 2: the parameters giving $0 and $1.
	 */
	@Override
	protected int getNumberOfFixedParamaters() {
		return 2;
	}

	/**
	 * Creates the sub-graph: the parameters of the item inside, one
	 * intermediate data slot for each input, and the two intermediate result
	 * slots giving $0 and $1.
	 */
	@Override
	protected SubGraphPresenter createSubGraph(String tag, int numberOfInputs, int numberOfParameters,
			int numberOfOutputs) {
		// The tag is not used; one intermediate data slot is made for each input, and one
		// intermediate result for each fixed parameter.
		return createSubGraph(getNickName(), numberOfInputs, numberOfParameters, numberOfOutputs, numberOfInputs,
				getNumberOfFixedParamaters());
	}

	@Override
	public String getTagName() {
		return TAGNAME;
	}

	@Override
	public TreeItem restoreDefaultTreeItem() {
		setAbstractName(ABSTRACT_NAME);
		// The abstract name is reset before the default tree item is looked up.
		return Ariane.getPresenter().getTree().getTreeItem(ABSTRACT_NAME, null);
	}

	/**
	 * Changes the condition of the loop.
	 * 
	 * @param conditionExpression
	 *            The new condition.
	 * @return <code>false</code> if the condition is not well formed; the
	 *         previous one is then kept.
	 */
	@Override
	public boolean changeFormula(String conditionExpression) {
		// An unchanged formula is neither compiled again nor reported; it returns true.
		if ((getFormula() == null) || (!getFormula().equals(conditionExpression))) {
			try {
				new LogicalExpression().compile(conditionExpression);
				setFormula(conditionExpression);
				setComment(conditionExpression);
			} catch (ArianeArithmeticException e) {
				Ariane.getPresenter().printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(),
						e.getLocalizedMessage());
				// The previous formula and comment are kept.
				return false;
			}
		}
		return true;
	}

	/**
	 * Gives the parameters of the item to the sub-graph, then the input data.
	 */
	@Override
	protected boolean linkItemWithVirtualItem(VirtualItem virtualItem) throws ArianeException {
		return linkParameters(virtualItem, 0, 0);
	}

	/**
	 * Runs the sub-graph pass after pass while the condition is true.
	 * 
	 * @return <code>true</code> if execution ended with success.
	 * @throws ArianeRuntimeException
	 *             A runtime error occurred during execution.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			// An empty formula is rejected before any parameter is read.
			if (getFormula() == null || getFormula().isEmpty()) {
				throw new ArianeArithmeticException(ArianeSettings.getString("arithmetic.error0"));
			}
			// The condition is compiled once and evaluated before each pass.
			final LogicalExpression condition = new LogicalExpression().compile(getFormula());
			final double[] values = new double[2];
			for (int i = 0; i < 2; i++) {
				final ParameterSlot parameterSlot = getInputParameterSlots().get(i);
				// Only the first two parameters are read as $0 and $1; a non-numeric one returns
				// false before the status changes.
				if (!parameterSlot.hasNumericalValue(true)) {
					return false;
				}
				values[i] = parameterSlot.getNumericalValue();
			}
			final VirtualItem virtualItem = getVirtualItem();
			if (!linkItemWithVirtualItem(virtualItem)) {
				return false;
			}
			changeStatus(Status.RUNNING);
			// noPass stays true when the condition is false from the start; endLoop then ends with
			// no pass run.
			boolean noPass = true;
			// The loop ends only when the condition is false, or when a pass or a connected
			// intermediate result fails, which returns false.
			while (condition.evaluate(values[0], values[1])) {
				if (!runPass(virtualItem, noPass)) {
					return false;
				}
				noPass = false;
				// The values of this pass become $0 and $1 of the next test.
				for (int i = 0; i < 2; i++) {
					final ParameterSlot intermediate = virtualItem.getVirtualIntermediateResultSlot(i);
					// An unconnected intermediate slot keeps the previous value of $0 or $1 for
					// the next test.
					if (intermediate.isConnected()) {
						if (!intermediate.hasNumericalValue(true)) {
							return false;
						}
						values[i] = intermediate.getNumericalValue();
						// The string value is copied too, so the next pass sees it as the
						// parameter of the same rank.
						virtualItem.getVirtualInputParameterSlots().get(i).setValue(intermediate.getValue());
					}
				}
			}
			return endLoop(virtualItem, noPass);
		} catch (ArianeException e) {
			throw displayError(e, e.getErrorCode());
		} catch (IOException e) {
			throw displayError(e, ArianeSettings.ErrorCode.INPUT_OUTPUT);
		}
	}
}
