package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingFormulaException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingParameterException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.ArithmeticExpression;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.ControlItemView;

import java.io.IOException;
import java.util.List;

/**
 * A class used to store arithmetic formula defined by the user. It models a
 * variable name. Its value is determined at runtime.
 * 
 */
public final class EvalItem extends ControlItem {
    // GRAPH
    /**
     * the tag used to express a EvalItem in an XML file
     */
    public static final String TAGNAME = "Eval";
    // FIELDS
    private ArithmeticExpression _expression;

    /*
     * CONSTRUCTORS
     */
    /**
     * Creates a <code>EvalItem</code> object associated with a
     * specified graph.
     * 
     * @param treeItem
     *            the tree item this object is created from.
     * @param graph
     *            the graph owner of this object.
     */
    public EvalItem(TreeItem treeItem, GraphPresenter graph)
            throws InterruptedException {
        super(new ControlItemView(), treeItem, graph, treeItem.getName());
        // A new item asks for its properties with two input parameter slots and no image slots.
        askAndSetPrototype(null, 0, 2, 0); // two input parameters
    }

    /**
     * Creates a <code>EvalItem</code> object which belongs to a specified
     * graph.
     * 
     * @param graph
     *            the graph owner of this object.
     * @param elements
     *            a list of XML nodes describing this object.
     * @throws IOException
     *             if there was a problem while reading the XML files.
     */
    public EvalItem(GraphPresenter graph, List<XMLElement> elements) throws IOException {
        super(new ControlItemView(), graph);
        createFromXML(elements);
        // Older files may keep the formula in the binary field. In that case it is moved into the
        // formula field and the binary is cleared. A file with neither gives an empty formula and
        // no parsed expression; primitiveExecute rejects that case before the expression is used.
        if (getFormula() == null) {
            if (getBinary() == null) {
                setFormula("");
            } else {
                // The expression is parsed against the current number of input parameter slots, so
                // it has to be built after load has created those slots.
                _expression = new ArithmeticExpression(getBinary(), getInputParameterSlots().size());
                setFormula(getBinary());
                setBinary(null);
            }
        } else {
            _expression = new ArithmeticExpression(getFormula(), getInputParameterSlots().size());
        }
        setComment(getFormula());
    }

    /*
     * METHODS
     */
    @Override
    protected void setPrototype(String name, int iIm , int iP, int oIm) {
        setAbstractName(name);
        setFormula("");
        // only input numerical parameters are used, no image slots
        createSlots(0, iP, 0, 0, 0);
    }

    /**
     * Returns the XML tagname <code>String</code> of this <code>EvalItem</code>.
     * 
     * @return TAGNAME.
     */
    @Override
    public String getTagName() {
        return TAGNAME;
    }

    @Override
    protected boolean primitiveExecute() throws ArianeRuntimeException {
        try {
            // An empty formula is reported as a missing formula before any parameters are read.
            if (getFormula().isEmpty()) {
                throw new ArianeMissingFormulaException(ArianeSettings.getString("arithmetic.error0"));
            }
            final int numberOfParameters = getInputParameterSlots().size();
            final double[] val = new double[numberOfParameters];
            // val[i] holds the value of the i-th input slot in list order. The expression is
            // evaluated with these values by position.
            for (int i = 0; i < numberOfParameters; i++) {
                ParameterSlot parameter = getInputParameterSlots().get(i);
                // A parameter with no value yet returns false, like the other items (for example on
                // the branch an If did not take); a value that is not a number is an error.
                if (!parameter.hasValue(true)) {
                    return false;
                }
                if (!parameter.hasNumericalValue(true)) {
                    throw new ArianeMissingParameterException(ArianeSettings.getString("Operator.error1") + parameter.getRank());
                }
                // numerical values of parameters are inserted in a vector for
                // use by "expression"
                val[i] = parameter.getNumericalValue();
            }
     
            // The result is stored as the Double.toString text, for example "2.5" or "NaN".
            final String result = Double.toString(_expression.evaluate(val));

            getOutputResultSlot().setValue(result);
            Ariane.getPresenter().printSystemMessage("eval(" + getFormula() + ")=" + result);
            changeStatus(Status.EXECUTED);
            return true;
        } catch (ArianeException e) {
            // Errors are reported and stop the graph only while an execution runs, so a stopped
            // execution gets no repeated messages or stop requests.
            if (GraphPresenter.isExecutionRunning()) {
                Ariane.getPresenter().printErrorMessage(e.getErrorCode(),
                    getAbsoluteName(), getId(), e.getLocalizedMessage());
                getGraph().stopExecution();
                changeStatus(Status.ERROR);
            }
            throw new ArianeRuntimeException(e);
        }
    }

    @Override
    public boolean changeFormula(String textFormula) {
        // The formula is re-parsed only when the text changes. If parsing fails, the old
        // expression and formula are kept and false is returned.
        if (getFormula() == null || !getFormula().equals(textFormula)) {
            try {
                _expression = new ArithmeticExpression(textFormula, getInputParameterSlots().size());
                setFormula(textFormula);
                setComment(textFormula);
            } catch (ArianeArithmeticException e) {
                Ariane.getPresenter().printErrorMessage(e.getLocalizedMessage());
                return false;
            }
        }
        return true;
    }
}
