package fr.syronex.pantheon.ariane.presenter;

import fr.syronex.pantheon.ariane.model.graph.element.etc.ExternalViewerProcessBuilder;
import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.SlotModel;
import fr.syronex.pantheon.ariane.view.graph.GraphView;
import fr.syronex.pantheon.ariane.view.graph.slot.LinkView;
import fr.syronex.pantheon.ariane.view.graph.slot.SlotView;

import java.io.File;

/**
 * The slot presenter is associated to a slot view when the user creates a data link
 * between operators.
 */
public final class SlotPresenter
{
	private final SlotView _slotView;
	private SlotModel _slotModel;
    private boolean _selected;
    /**
     * These are static because one drag exists at a time, shared by all slots. _sourceSlot is set
     * when a slot is pressed. _targetSlot is the slot under the cursor, or null over empty space.
     */
    private static SlotModel _targetSlot;
    private static SlotModel _sourceSlot;

	public SlotPresenter(final SlotView slotView)
	{
		super();
		_slotView = slotView;
		// The view gets this presenter before any model is set, so getModel() returns null until
		// setModel is called.
		_slotView.setPresenter(this);
	}

	public void setModel(final SlotModel slotModel)
	{
		_slotModel = slotModel;
	}

	public SlotView getView()
	{
		return _slotView;
	}

	public SlotModel getModel()
	{
		return _slotModel;
	}

	private void highlightSlot(final boolean isSelected)
	{
	    _selected = isSelected;
	    if(isSelected)
	    {
	        getView().setActiveBorder();
	    }
	    else
	    {
	        getView().setNormalBorder();
	    }
    }
    
    /**
	 * Highlights the input slot selected by the user. 
	 * All output slots connected to the input are highlighted as well.
	 * @param isSelected flag used to set the selection on/off.
	 */
	public final void setSelected(final boolean isSelected)
	{
	    // nothing if the slot is not connected
	    if(getModel().isConnected())
	    {
	        // select the input slot.
	        highlightSlot(isSelected);
	        // select the output slot.
	        for(final SlotModel slot: getModel().getConnectedSlots())
	        {
	            // Each connected slot gets the same highlight, and its own _selected flag is
	            // updated too.
	            slot.getPresenter().highlightSlot(isSelected);
	        }
	    }
	}
   
    /** 
     * Disconnect the link if the user has put the input slot into the void,
     * otherwise connects it with the target slot.
     */
    public final void dropIntoGraph()
    {
        setSelected(false);
        // A null target means the slot was released over empty space, so its link is removed.
        if(_targetSlot == null)
        {
            getModel().getGraph().disconnectSlot(getModel());
        }
        else
        {
            getView().setNormalBorder();
            // mouseEntered sets _targetSlot for any entered slot, acceptable or not.
            // isAcceptableDropSite only controls the highlight, so connectWith also receives
            // targets that failed that check.
            getModel().connectWith(_targetSlot);
        }
        // The drag ends here: the target loses its highlight, and the slots that the mouse passes
        // over are no longer targets.
        if(_targetSlot != null && !_targetSlot.getPresenter().isSelected())
        {
            _targetSlot.getPresenter().getView().setNormalBorder();
        }
        _sourceSlot = null;
    }
    
    /**
     * Called by the slot view when the user clicks on a slot.
     */
    public final void startConnection()
    {
        synchronized (this)
        {
            // Starting a drag clears any target left over from the previous one.
            _targetSlot = null;
	        _sourceSlot = getModel();
        }
    }
        
    /** 
     * Called by the slot view when a dragged slot exits another one.
     * Resets the slot border and forgets the last slot 
     * visited by the mouse cursor.
     */
    public final void mouseExited()
    {
        // These handlers do nothing unless a drag has been started.
        if(_sourceSlot != null)
        {
	        // A selected slot keeps its active border when the cursor leaves it.
	        if(!_selected)
	        {
	            getView().setNormalBorder();
	        }
	        _targetSlot = null;
        }
    }
    
    /** 
     * Called by the slot view when a dragged slot enters another one.
     * Highlights the slot if it is an acceptable drop site.<br> 
     * _targetSlot is no more null and can be then used to make the link.
     */
    public final void mouseEntered()
    {
        if(_sourceSlot != null)
        {
	        // The target is recorded before the acceptance check.
	        _targetSlot = getModel();
	        if(_sourceSlot.isAcceptableDropSite(_targetSlot))
	        {
	            getView().setActiveBorder();
	        }
        }
    }

    public boolean isSelected()
    {
        return _selected;
    }

    public GraphView getGraphView()
    {
        return getModel().getGraph().getView();
    }

    /**
     * Opens the data file of this output slot in an external viewer.
     */
    public void displayDataFileContents() 
    {
        // Only valid for output data slots; any other slot type makes the cast throw. The viewer
        // starts only if the slot is validated and its file exists.
        OutputDataSlot slot = (OutputDataSlot)getModel();
	    if(slot.isValidate())
	    {
            File file = new File(slot.getValue());
	        if(file.exists())
	        {
	            ExternalViewerProcessBuilder pb = 
	                new ExternalViewerProcessBuilder(file);
	            pb.start();
	        }
	    }
    }

    /**
     * In order to follow an input slot movement, the LinkView sometimes
     * needs to get its ouput slot presenter.
     * @return the output slot connected to this input slot.
     */
    public SlotPresenter getConnectedOutputPresenter()
    {
        // Only the first connected slot is used, so this slot must be connected.
        return getModel().getConnectedSlots().get(0).getPresenter();
    }

    public LinkView getLinkView()
    {
        if(getModel().isConnected())
        {
            // Only a connected slot returns a link view, and it must be an InputSlot. Otherwise
            // the result is null.
            return ((InputSlot) getModel()).getLink().getView();
        }
        return null;
    }
}
