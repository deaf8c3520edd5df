package fr.syronex.pantheon.ariane.graph;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.item.GraphItem;
import fr.syronex.pantheon.ariane.graph.item.VirtualItem;

import java.awt.Component;
import java.awt.Point;

/**
 * cette classe dérive la classe Graphe. Elle représente un graphe utilisée en
 * tant que macro-opérateur dans un autre graphe.
 */
public final class SubGraph extends Graph
{
    /**
     * référence vers le macro-opérateur (contenant le graphe)
     */
    private GraphItem _parent;
    /**
     * structure de l'opérateur. Cet opérateur est virtuelle, il possède les
     * slots d'entrée et de sortie et lorsqu'il est exécuté, l'ensemble des
     * items se trouvant sur le graphe sont exécutés.
     */
    private final VirtualItem _virtualOperator;

    /**
     * constructeur
     * @param parent macro-opérateur
     * @param name nom du macro-opérateur
     * @param inputDataSlotNumber nombre de données d'entrée
     * @param inputParameterSlotNumber nombre de paramètres d'entrée
     * @param outputDataSlotNumber nombre de données de sortie
     * @param intermediateDataSlotNumber  nombre de données intermédiaires
     */
    public SubGraph(GraphItem parent, String name,
                       int inputDataSlotNumber, int inputParameterSlotNumber,
                       int outputDataSlotNumber, int intermediateDataSlotNumber,
                       int intermediateParamaterSlotNumber)
    {
        super(name, false);
        _parent = parent;
        _virtualOperator = new VirtualItem(this, name, inputDataSlotNumber, inputParameterSlotNumber, outputDataSlotNumber,
                intermediateDataSlotNumber, intermediateParamaterSlotNumber);
        // The operator is placed at the origin before its slots are added around the graph's
        // edges.
        this.addItem(_virtualOperator, new Point(0, 0), true);
        for(int i=0;i<inputDataSlotNumber;i++)
        {
            this.add((Component) _virtualOperator.getVirtualInputDataSlots().get(i), XYLayout.Direction.WESTNORTH, i);
        }
        for(int i=0;i<inputParameterSlotNumber;i++)
        {
            this.add((Component) _virtualOperator.getVirtualInputParameterSlots().get(i), XYLayout.Direction.NORTHWEST, i);
        }
        // The mask slot goes on the top edge right after the last input parameter, at rank
        // inputParameterSlotNumber.
        this.add(_virtualOperator.getVirtualInputMaskSlot(), XYLayout.Direction.NORTHWEST, inputParameterSlotNumber);
        for(int i=0;i<outputDataSlotNumber;i++)
        {
            this.add((Component) _virtualOperator.getVirtualOutputDataSlots().get(i), XYLayout.Direction.NORTHEAST, i);
        }
        // The result slot always sits alone at rank 0 on the bottom edge.
        this.add(_virtualOperator.getVirtualOutputResultSlot(), XYLayout.Direction.SOUTHEAST, 0);
        for(int i=0;i<intermediateDataSlotNumber;i++)
        {
            this.add(_virtualOperator.getVirtualIntermediateDataSlots(i), XYLayout.Direction.EASTSOUTH, i);
        }
        for(int i=0;i<intermediateParamaterSlotNumber;i++)
        {
            this.add(_virtualOperator.getVirtualIntermediateResultSlot(i), XYLayout.Direction.SOUTHWEST, i);
        }
    }

    @Override
    public void disposeHook()
    {
        // After this, getName returns "". getRoot, isModified and setModified dereference _parent,
        // so they must not be called once disposed.
        _parent = null;
    }

    @Override
    public GraphItem getSuperGraphItem()
    {
        return _parent;
    }

    @Override
    public Graph getRoot()
    {
        return _parent.getGraph().getRoot();
    }

    @Override
    public String getName()
    {
        if(_parent==null)
        {
            return "";
        }
        // The name is qualified by every enclosing graph, for example "main::blur", or
        // "main::a::b" when nested.
        return _parent.getGraph().getName() + "::" + super.getName();
    }

    public VirtualItem getVirtualOperator()
    {
        return _virtualOperator;
    }

    @Override
    public boolean isModified()
    {
        // The modified state lives on the root, so editing a sub-graph marks the whole document as
        // modified.
        return getRoot().isModified();
    }

    @Override
    public void setModified(boolean value)
    {
        this.getRoot().setModified(value);
    }

    @Override
    public void add(Component slot, Object alignment, int index)
    {
        // alignment must be an XYLayout.Direction. Anything else throws ClassCastException.
        XYConstraint constraint = new XYConstraint((XYLayout.Direction) alignment, index);
        this.add(slot, constraint);
    }

    public void showContent ()
    {
        Ariane.getWorkspace().addGraph(this);
    }
}
