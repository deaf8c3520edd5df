/*
 * Presents the graph inside a subroutine item. Its SubGraph model's parent is that item, and a
 * VirtualItem stands for the subroutine's own boundary, with its slots pinned around the graph's
 * edges. Modified state, saving and root lookup are all delegated to the root graph, reached
 * through the parent item's graph, so the whole project is saved as one file. Closing only closes
 * the frame; showContent asks the application presenter to add the graph to the workspace.
 */
package fr.syronex.pantheon.ariane.presenter;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.model.graph.SubGraph;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.VirtualItem;
import fr.syronex.pantheon.ariane.model.graph.slot.SlotModel;
import fr.syronex.pantheon.ariane.view.graph.XYConstraint;
import fr.syronex.pantheon.ariane.view.graph.XYLayout;

import java.awt.Point;

/**
 * Sub-graph presenter.
 * 
 * Each sub-graph possesses a parent that may be either the root graph
 * or a sub-graph. The root graph is the main graph (the main operator). The sub-graphs are
 * created when the user builds complex operators (subroutines).
 */
public final class SubGraphPresenter extends GraphPresenter
{
    public SubGraphPresenter(final GraphItemModel parent, final String name, 
            final int inputDataSlotNumber, 
            final int inputParameterSlotNumber, 
            final int outputDataSlotNumber, 
            final int intermediateDataSlotNumber, 
            final int intermediateParamaterSlotNumber)
    {
    	super(new SubGraph(parent));
        setName(name);
        // creation of the virtual item
        VirtualItem _virtualOperator = new VirtualItem(this, name, 
                inputDataSlotNumber, inputParameterSlotNumber, 
                outputDataSlotNumber, intermediateDataSlotNumber, intermediateParamaterSlotNumber);
        ((SubGraph)getModel()).setVirtualItem(_virtualOperator);
        // The virtual item sits at the origin, and its slots are then attached to the view by
        // orientation and index.
        addItemAtAbsolutePosition(_virtualOperator, new Point(0, 0), true);
        // adding slots in the virtual item graph
        for(int i=0; i<inputParameterSlotNumber; i++)
        {
            // Input parameter slots fill NORTHWEST positions 0 to n-1, and each slot list must
            // hold at least as many entries as its count. Otherwise get(i) throws
            // IndexOutOfBoundsException.
            add(_virtualOperator.getVirtualInputParameterSlots().get(i),
                XYLayout.Orientation.NORTHWEST, i);
        }
        // The mask slot comes after the parameters, e.g. with 3 input parameters its NORTHEAST
        // index is 3.
        add(_virtualOperator.getVirtualInputMaskSlot(),
        	XYLayout.Orientation.NORTHEAST, inputParameterSlotNumber);
        for(int i=0; i<inputDataSlotNumber; i++)
        {
            add(_virtualOperator.getVirtualInputDataSlots().get(i),
            	XYLayout.Orientation.WEST, i);
        }
        for(int i=0; i<outputDataSlotNumber; i++)
        {
            add(_virtualOperator.getVirtualOutputDataSlots().get(i),
            	XYLayout.Orientation.EAST, i);
        }
        // There is exactly one result slot, always at SOUTH index 0.
        add(_virtualOperator.getVirtualOutputResultSlot(),
        	XYLayout.Orientation.SOUTH, 0);
        for(int i=0; i<intermediateDataSlotNumber; i++)
        {
            // Intermediate data slots go SOUTHEAST; the intermediate parameter count below places
            // result slots SOUTHWEST.
            add(_virtualOperator.getVirtualIntermediateDataSlots(i), 
            	XYLayout.Orientation.SOUTHEAST, i);
        }
        for(int i=0; i<intermediateParamaterSlotNumber; i++)
        {
            add(_virtualOperator.getVirtualIntermediateResultSlot(i),
            	XYLayout.Orientation.SOUTHWEST, i);
        }
    }
    
    @Override
    public GraphItemModel getSuperGraphItem()
    {
    	return ((SubGraph)getModel()).getParent();
    }
    
    @Override
    public GraphPresenter getRoot()
    {
    	// Climbs one level per call through the parent item's graph until a RootGraphPresenter
    	// returns itself.
    	return (getSuperGraphItem()).getGraph().getRoot();
    }

    @Override
    public boolean isRoot()
    {
    	return false;
    }

    @Override
    public String getName()
    {
        // Once its item is disposed, the item has no graph and the name is "".
        if(getSuperGraphItem().getGraph() == null)
        {
            return "";
        }
        // Names are qualified by the enclosing graph, e.g. "main" and "filter" give
        // "main::filter". Deeper nesting gives "main::outer::inner", because the parent's getName
        // adds its own prefix.
        return getSuperGraphItem().getGraph().getName() + "::" + super.getName();
    }
    
    public VirtualItem getVirtualItem()
    {
    	return ((SubGraph)getModel()).getVirtualItem();
    }
    
    @Override
	public boolean isModified()
	{
		// There is no flag of its own: all sub-graphs share the root's modified state and save
		// button.
		return getRoot().isModified();
	}

    @Override
	public void setModified(final boolean value)
    {
        getRoot().setModified(value);
    }

    public void add(final SlotModel slot, 
            final Object alignment, final int index)
    {
        // The alignment must be an XYLayout.Orientation; any other type throws ClassCastException.
        final XYConstraint constraint = new XYConstraint((XYLayout.Orientation) alignment, index);
        getView().add(slot.getView(), constraint);
    }
    
    public void remove(final SlotModel slot)
    {
        getView().remove(slot.getView());
    }

    /**
     * Shows the graph in a Workspace Tab created if necessary
     */
    public void showContent()
	{
		Ariane.getPresenter().addGraph(this);
	}
	
    @Override
    public boolean close()
    {
        // Unlike the root, there is no confirmation and no dispose: only the frame is closed.
        closeFrame();
        return true;
    }
    
    @Override
	public void save()
	{
		// Saving a sub-graph writes the whole root file.
		getRoot().save();
	}
	
	@Override
	public void saveAs()
	{
		getRoot().saveAs();
	}
}
