package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingParameterException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.LogicalExpression;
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
 * Model to describe a graph item which performs a If statement.
 * 
 */
public final class IfControlStructureItem extends ControlItem {

	/** XML tag describing an If item. */
	public static final String TAGNAME = "If";

	/**
	 * Default constructor.
	 * 
	 * @param treeItem
	 *            Parent tree item.
	 * @param graph
	 *            Presenter of the sub-graph to which the item belongs to.
	 */
	public IfControlStructureItem(TreeItem treeItem, GraphPresenter graph) {
		super(new ControlStructureItemView(), treeItem, graph, treeItem.getName());
		createSlots(treeItem.getNumberOfInputDataSlots(), treeItem.getNumberOfParameterSlots(), 0,
				treeItem.getNumberOfOutputDataSlots(), 0);
		setAbstractName(treeItem.getName());
		// An empty formula means no condition yet; primitiveExecute rejects it with an arithmetic
		// error rather than compiling it.
		setFormula("");
	}

	/**
	 * Constructor called from prototype ControlItem.
	 * 
	 * @param graph
	 *            Graph to which the item belongs.
	 * @throws IOException
	 *             An error occurred reading the XML tree data.
	 */
	public IfControlStructureItem(GraphPresenter graph, List<XMLElement> xmlTree) throws IOException {
		super(new ControlStructureItemView(), graph);
		createFromXML(xmlTree);

		String expression;
		// When the XML gives no formula, the expression is read from the binary field and moved
		// into the formula. The binary is then cleared so the text is held in one place only.
		if ((getFormula() == null) && (getBinary() != null)) {
			expression = getBinary();
			setBinary(null);
		} else {
			expression = getFormula();
		}
		try {
			// The expression is validated before it is stored. If it is invalid, the formula
			// becomes empty, so a later run reports the error instead of compiling bad text.
			checkExpression(expression);
			setFormula(expression);
			setComment(expression);
		} catch (ArianeArithmeticException e) {
			Ariane.getPresenter().printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(), e.getLocalizedMessage());
			setFormula("");
		}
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
	 * Returns the XML tag describing an If item.
	 * 
	 * @return The XML tag as a string.
	 */
	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * Performs a If operation.
	 * 
	 * @return <code>true</code> if execution ended with success.
	 * @throws ArianeRuntimeException
	 *             A runtime error occurred during execution.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			// This exception is caught below and rethrown as a runtime error.
			if (getFormula().isEmpty()) {
				throw new ArianeArithmeticException(ArianeSettings.getString("arithmetic.error0"));
			}
			// val[0] and val[1] are the two operands of the condition, read from parameter slots 0
			// and 1.
			double[] val = new double[2];
			// If a parameter has no value yet, the method returns false and reports no error.
			if (!getInputparameters(val)) {
				return false;
			}
			InputDataSlot input = (InputDataSlot) getInputDataSlots().get(0);
			input.hasValue(true);
			LogicalExpression conditionExpression = getCompiledExpression();
			// A true condition routes to output 0 and a false one to output 1. For example, if it
			// is false, output 1 gets the input value, output 0 is reset and the result slot holds
			// "1".
			int outputRank = conditionExpression.evaluate(val[0], val[1]) ? 0 : 1;
			((OutputDataSlot) getOutputDataSlots().get(outputRank)).setValue(input.getValue());
			((OutputDataSlot) getOutputDataSlots().get(1 - outputRank)).reset();
			getOutputResultSlot().setValue(Integer.toString(outputRank));
			changeStatus(Status.EXECUTED);

			return true;
		} catch (ArianeException e) {
			// The error is reported and execution stopped only while a run is active, but the
			// exception is always rethrown.
			if (GraphPresenter.isExecutionRunning()) {
				Ariane.getPresenter()
						.printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(), e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(Status.ERROR);
			}
			throw new ArianeRuntimeException(e);
		}
	}

	/**
	 * Stores the double values of the two input parameters slots of the
	 * item to be executed.
	 * 
	 * @param inputValues
	 *            Array in which the two values are stored.
	 * @return <code>true</code> if the two parameter slots has a value,
	 *         <code>false</code> otherwise.
	 * @throws ArianeMissingParameterException
	 *             One value is missing.
	 */
	boolean getInputparameters(double[] inputValues) throws ArianeMissingParameterException {
		// Only the first two parameter slots are read, so the item needs at least two and the
		// array at least two cells. The loop stops at the first missing value and leaves later
		// cells unchanged.
		for (int i = 0; i < 2; i++) {
			ParameterSlot parameter = (ParameterSlot) getInputParameterSlots().get(i);
			if (!parameter.hasNumericalValue(true)) {
				return false;
			}
			inputValues[i] = parameter.getNumericalValue();
		}
		return true;
	}

	/**
	 * Changes the model of the logical expression modelize by the item.
	 * 
	 * @param conditionExpression
	 *            The expression to change.
	 * @return <code>true</code> if the action succeeded, false otherwise (such
	 *         as if the new string is not a correct formula).
	 */
	@Override
	public boolean changeFormula(String conditionExpression) {
		// An unchanged formula returns true without recompiling. A null current formula is always
		// checked.
		if ((getFormula() == null) || (!getFormula().equals(conditionExpression))) {
			try {
				checkExpression(conditionExpression);
				setFormula(conditionExpression);
				setComment(conditionExpression);
			} catch (ArianeArithmeticException e) {
				Ariane.getPresenter()
						.printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(), e.getLocalizedMessage());
				// On failure, the previous formula and comment are kept.
				return false;
			}
		}
		return true;
	}

	/**
	 * Compiles before the formula stored in this item. <br>
	 * /!\ You should test that the item has a well formed formula in case of
	 * error.<BR>
	 * 
	 * @return The compiled logical expression, or null if the stored formula is
	 *         corrupted.
	 */
	LogicalExpression getCompiledExpression() {
		try {
			// The expression is compiled again on every call, and null is returned if compiling
			// fails.
			return new LogicalExpression().compile(getFormula());
		} catch (ArianeArithmeticException e) {
			return null;
		}
	}

	/**
	 * Tests if the model given as parameter is correct.
	 * 
	 * @param expression
	 *            The model to test.
	 * @throws ArianeArithmeticException
	 *             The logic expression is not well formed.
	 */
	private void checkExpression(String expression) throws ArianeArithmeticException {
		// The compiled result is discarded; only the exception matters.
		new LogicalExpression().compile(expression);
	}
}
