package fr.syronex.pantheon.ariane.graph.item;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.graph.exception.ArianeException;
import fr.syronex.pantheon.ariane.graph.exception.ArianeMissingFormulaException;
import fr.syronex.pantheon.ariane.graph.exception.ArianeMissingParameterException;
import fr.syronex.pantheon.ariane.graph.item.etc.ArithmeticExpression;
import fr.syronex.pantheon.ariane.graph.slot.InputParameterSlot;
import fr.syronex.pantheon.ariane.utils.TreeItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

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
     * @param name
     *            the name of this object.
     */
    public EvalItem(TreeItem treeItem, Graph graph, String name)
            throws InterruptedException {
        super(treeItem, graph, name);
        // A new item asks for its properties with two input parameter slots and no image slots.
        askProperties(null, 0, 2, 0); // two input parameters
        // graphics
        draw();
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
    public EvalItem(Graph graph, List<XMLElement> elements) throws IOException {
        super(graph);
        load(elements);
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
        draw();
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
    protected boolean primitiveExecute(boolean isFailureFatalError) {
        try {
            // An empty formula is reported as a missing formula before any parameters are read.
            if (getFormula().isEmpty()) {
                throw new ArianeMissingFormulaException(Ariane.getString("arithmetic.error0"));
            }
            final int numberOfParameters = getInputParameterSlots().size();
            final double[] val = new double[numberOfParameters];
            // val[i] holds the value of the i-th input slot in list order. The expression is
            // evaluated with these values by position.
            for (int i = 0; i < numberOfParameters; i++) {
                InputParameterSlot parameter = (InputParameterSlot) getInputParameterSlots().get(i);
                if (!parameter.hasNumericalValue(isFailureFatalError)) {
                    throw new ArianeMissingParameterException(Ariane.getString("Operator.error1") + parameter.getRank());
                }
                // numerical values of parameters are inserted in a vector for
                // use by "expression"
                val[i] = parameter.getNumericalValue();
            }
     
            // The result is stored as the Double.toString text, for example "2.5" or "NaN".
            final String result = Double.toString(_expression.evaluate(val));

            getOutputResultSlot().setValue(result);
            Ariane.getWorkspace().printSystemMessage("eval(" + getFormula() + ")=" + result);
            changeStatus(Status.EXECUTED);
            return true;
        } catch (ArianeException e) {
            // Errors are reported and stop the graph only when failure is fatal and execution has
            // not already been stopped. This avoids repeated messages and repeated stop requests.
            // A non-fatal failure just returns false and leaves the status unchanged.
            if (isFailureFatalError && !Graph.isExecutionStopped()) {
                Ariane.getWorkspace().printErrorMessage(e.getErrorCode(),
                    getAbsoluteName(), getId(), e.getLocalizedMessage());
                getGraph().stopExecution();
                changeStatus(Status.ERROR);
            }
            return false;
        }
    }

    /**
     * @see GraphItem.initPopup()
     */
    @Override
    protected JPopupMenu initPopup() {
        final JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem item = new JMenuItem(Ariane.getString("Graph.Menu.copy"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Ariane.getWorkspace().copy();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        popupMenu.add(item);

        item = new JMenuItem(Ariane.getString("Graph.Menu.cut"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Ariane.getWorkspace().cut();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        popupMenu.add(item);

        popupMenu.addSeparator();

        item = new JMenuItem(Ariane.getString("PopupMenu.execute"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                getGraph().execute();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        popupMenu.add(item);

        item = new JMenuItem(Ariane.getString("PopupMenu.reset"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                resetAll();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
        popupMenu.add(item);

        item = new JMenuItem(Ariane.getString("PopupMenu.remove"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                delete();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        popupMenu.add(item);
        return popupMenu;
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
                Ariane.getWorkspace().printErrorMessage(e.getLocalizedMessage());
                return false;
            }
        }
        return true;
    }
}
