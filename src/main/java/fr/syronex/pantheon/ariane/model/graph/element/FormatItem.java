package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingFormulaException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.StringExpression;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.ControlItemView;

import java.io.IOException;
import java.util.List;

/**
 * A class used to build a string from a formula defined by the user: string
 * constants between double quotes, the parameters <b>$0</b>, <b>$1</b>, ...
 * joined with <b>'+'</b>, and the function <b>quote</b>. Its value is
 * determined at runtime.
 * 
 * @see StringExpression
 */
public final class FormatItem extends ControlItem {
    /**
     * the tag used to express a FormatItem in an XML file
     */
    public static final String TAGNAME = "Format";

    /**
     * Null until a formula has been parsed; the reading constructor leaves it null when the file
     * holds no formula.
     */
    private StringExpression _expression;

    /**
     * Creates a <code>FormatItem</code> object associated with a specified
     * graph.
     * 
     * @param treeItem
     *            the tree item this object is created from.
     * @param graph
     *            the graph owner of this object.
     * @throws InterruptedException
     *             if the user cancelled the prototype dialog.
     */
    public FormatItem(TreeItem treeItem, GraphPresenter graph) throws InterruptedException {
        super(new ControlItemView(), treeItem, graph, treeItem.getName());
        // A new item asks for its properties with two input parameter slots and no image slots.
        askAndSetPrototype(null, 0, 2, 0);
    }

    /**
     * Creates a <code>FormatItem</code> object which belongs to a specified
     * graph.
     * 
     * @param graph
     *            the graph owner of this object.
     * @param elements
     *            a list of XML nodes describing this object.
     * @throws IOException
     *             if there was a problem while reading the XML files.
     */
    public FormatItem(GraphPresenter graph, List<XMLElement> elements) throws IOException {
        super(new ControlItemView(), graph);
        createFromXML(elements);
        // The expression is parsed against the number of parameter slots read from the file.
        if (getFormula() == null) {
            // With no formula the expression stays null; primitiveExecute tests for an empty
            // formula first, so evaluate is never reached without an expression.
            setFormula("");
        } else {
            _expression = new StringExpression(getFormula(), getInputParameterSlots().size());
        }
        setComment(getFormula());
    }

    @Override
    protected void setPrototype(String name, int iIm, int iP, int oIm) {
        setAbstractName(name);
        // Clearing the formula also resets this item and everything downstream of it.
        setFormula("");
        // only input parameters are used, no image slots
        createSlots(0, iP, 0, 0, 0);
    }

    @Override
    public String getTagName() {
        return TAGNAME;
    }

    /**
     * Builds the string from the values of the parameters and sends it to the
     * output result slot.
     */
    @Override
    protected boolean primitiveExecute() throws ArianeRuntimeException {
        try {
            if (getFormula().isEmpty()) {
                throw new ArianeMissingFormulaException(ArianeSettings.getString("arithmetic.error0"));
            }
            // Values are gathered by slot index, so val[0] feeds $0 and val[1] feeds $1.
            final String[] val = new String[getInputParameterSlots().size()];
            for (int i = 0; i < val.length; i++) {
                // A parameter with no value gives false without a status change or a message, so
                // the item can be run again once the value arrives.
                if (!getInputParameterSlots().get(i).hasValue(true)) {
                    return false;
                }
                val[i] = getInputParameterSlots().get(i).getValue();
            }
            final String result = _expression.evaluate(val);
            getOutputResultSlot().setValue(result);
            Ariane.getPresenter().printSystemMessage("format(" + getFormula() + ")=" + result);
            changeStatus(Status.EXECUTED);
            return true;
        } catch (ArianeException e) {
            // The error is reported and the graph stopped only while an execution is running; the
            // exception is rethrown in every case.
            if (GraphPresenter.isExecutionRunning()) {
                Ariane.getPresenter().printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(),
                        e.getLocalizedMessage());
                getGraph().stopExecution();
                changeStatus(Status.ERROR);
            }
            throw new ArianeRuntimeException(e);
        }
    }

    /**
     * The formula is parsed when it changes; a formula that is not well formed
     * is refused and the previous one is kept.
     */
    @Override
    public boolean changeFormula(String textFormula) {
        // An unchanged formula is not parsed again, so setFormula does not reset the downstream
        // items for nothing.
        if (getFormula() == null || !getFormula().equals(textFormula)) {
            try {
                // Parsing comes before setFormula: when it throws, neither the stored formula nor
                // the expression has changed.
                _expression = new StringExpression(textFormula, getInputParameterSlots().size());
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
