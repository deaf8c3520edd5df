package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.graph.command.ChangeBinaryEdit;
import fr.syronex.pantheon.ariane.graph.command.ChangeFormulaEdit;
import fr.syronex.pantheon.ariane.graph.command.RenameItemEdit;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.ItemSignatureParser;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.InputMaskSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputResultSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.SlotModel;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphItemPresenter;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.Presenter;
import fr.syronex.pantheon.ariane.presenter.SubGraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.GraphElementView;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.MalformedParameterizedTypeException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

/** 
 * Abstract class that defines an item in a {@link GraphPresenter graph}.
 * Such item has a name, a comment, a status and an optional binary path.
 * It also contains several kinds of slots:
 * <ul><li> input data slots
 * <li>output data slots
 * <li>input parameter slots
 * <li>an optional input mask slot
 * <li>output result slots
 * </ul>
 * The item is shown by a {@link GraphElementView}, linked to it by a
 * {@link GraphItemPresenter}.
 */
public abstract class GraphItemModel {

	/**
	 * Graph item execution status.
	 */
	public static enum Status {
		/**
		 * Item has not been executed.
		 */
		UNEXECUTED,
		/**
		 * Item is running.
		 */
		RUNNING,
		/**
		 * Item has been executed.
		 */
		EXECUTED,
		/**
		 * Item has encoutered an error.
		 */
		ERROR
	}

    // Tree item the item was created from
    protected TreeItem  _treeItem ;

	/**
	 * Graph containing the item.
	 */
    private GraphPresenter _graph;
    
    /**
     * Unique identifier of the item.
     */
    private int         _identifier;
    
    /**
     * Each item is created dynamically by the user or when a document is read.
     * If it is read (and more precisely read inside a copy/paste), then
     * this field contains a valid value.
     * Otherwise, this field must be -1.
     */
    private int _readIdentifier = -1;
    
    /**
     * Session id taken when the item is made; compared by isInSameReadPasteSession.
     */
    private int _currentReadPasteSession;

    /**
     * Name of the item.
     */
    private String _name;
    
    /**
     * Nick name of item.
     */
    private String _nickName;

    /**
     * Item binary.
     */
    private String _binary;
    
    /**
     * Item category.
     */
    private String _category;

    /**
     * Item formula.
     */
    private String _formula;

    /**
     * Array of input data slots.
     * May be of length 0.
     */
    private final List<InputDataSlot> _inputDataSlots = new ArrayList<InputDataSlot>();
    
    /**
     * Array of output data slots.
     * May be of length 0.
     */
    private final List<OutputDataSlot> _outputDataSlots = new ArrayList<OutputDataSlot>();
    
    /**
     * Array of input parameter slots.
     * May be of length 0.
     */
    private final List<ParameterSlot> _inputParameterSlots = new ArrayList<ParameterSlot>();

	/**
	 * Array of output result slots.
	 */
    private final List<OutputResultSlot> _outputResultSlots = new ArrayList<OutputResultSlot>();

    /**
     * Input slot to define a mask area.
     * May be null.
     */
	private InputMaskSlot _inputMaskSlot;
    
    /**
     * Presenter between the item and its view.
     */
    private final GraphItemPresenter _presenter;

	/**
	 * Item status
	 */
    private Status    _executionStatus = Status.UNEXECUTED;

	/**
	 * Only changed through setSelected, which returns early when the value is the same.
	 */
	private boolean _selected;
    
	/**
	 * Constructor of an item in the given graph.
	 * It fixes the view, the graph and the identifier.
	 */
    public GraphItemModel(GraphElementView view, GraphPresenter graph) {
    	_graph = graph;
    	setId();
    	// The view is linked to the item before any setNickName call, since that uses the name
    	// editor of the view; it is drawn again whenever slots are made or the item is read.
    	_presenter = new GraphItemPresenter(this, view);
    	view.draw();
    }
    
    /**
     * Constructor for new operator.
     * It fixes the tree item, the graph, the name, the category and the identifier.
     */
    public GraphItemModel(GraphElementView view, TreeItem treeItem, GraphPresenter graph, String name, String category) {
    	_graph  = graph;
    	_treeItem = treeItem;
    	_name = name;
    	_category = category;
    	setId();
    	_presenter = new GraphItemPresenter(this, view);
    	view.draw();
    }

    /**
     * @return The view of the item.
     */
    public final GraphElementView getView() {
    	return _presenter.getView();
    }

    /**
     * Called last in remove, after the slots are disconnected and the property viewer hidden.
     */
    protected void removeHook() { }

    
    /**
     * Unlike dispose, this keeps the slots and the graph reference, so the item can be put back in
     * the graph later.
     */
    public final void remove() {
		// Links are cut in both directions, but the slot objects stay in the lists so the item can
		// be reconnected.
		disconnectAllSlots();

		getView().hidePropertyViewer();

		removeHook();
    }
    
    protected void disposeHook() { }
    
    public final void dispose() {
    	// The subclass hook runs first, while slots and graph are still in place.
    	disposeHook();
    	
    	disconnectAllSlots();

    	getView().hidePropertyViewer();

    	// Each slot is disposed before its list is cleared, so no disposed slot stays reachable
    	// from the item.
    	for(InputDataSlot inputDataSlot : _inputDataSlots)
    		inputDataSlot.dispose();
    	_inputDataSlots.clear();

    	for(ParameterSlot inputParameterSlot : _inputParameterSlots)
    		inputParameterSlot.dispose();
    	_inputParameterSlots.clear();

    	if( _inputMaskSlot != null )
    		 _inputMaskSlot.dispose();
    	_inputMaskSlot = null;

    	for(OutputDataSlot outputDataSlot : _outputDataSlots)
    		outputDataSlot.dispose();
    	_outputDataSlots.clear();

    	for( OutputResultSlot outputResultSlot : _outputResultSlots)
    		outputResultSlot.dispose();
    	_outputResultSlots.clear();

    	// After dispose the item has no graph, so any method calling getGraph or _graph will fail.
    	_graph = null;
    }
    
    /** 
     * Delete an item on user request.
     */
    public final void delete() {
    	// Removal goes through the graph, which decides how the item is taken out.
    	_graph.deleteItem(this);
    }
    
    /**
     * Set signature: names and values of the parameter slots.
     * A null or blank signature is ignored.
     * @param signature The signature.
     */
    protected final void setSignature(String signature) {
		// A null or blank signature leaves the parameter slots as they are.
		if( !(signature == null || signature.trim().isEmpty()) ) {
			String [][] value = null;
			try{
				// The parser is given the number of parameter slots and is expected to return one
				// name/value pair per slot; a malformed signature throws and no slot is changed,
				// since the loop below is only reached on success.
				value = ItemSignatureParser.parse(signature, _inputParameterSlots.size());
				// if we arrived here, signature is valid
				for(int i=0;i<_inputParameterSlots.size();i++) {
					_inputParameterSlots.get(i).setName(value[i][0]);
					_inputParameterSlots.get(i).setValue(value[i][1]);
				}
			}
			catch(MalformedParameterizedTypeException e) {
				Ariane.getPresenter().
				printErrorMessage(getName()+ArianeSettings.getString("Operator.error6"));
			}
		}
    }
    
    /**
     * Start execution.
     */
    public final void execute() {
    	try {
    		execute(true);
    	}
    	catch(ArianeRuntimeException e) {
    		// The failing item has already reported the error and stopped the execution.
    	}
    }

    /**
     * Execute the item.<br>
     * @param imperative True to execute the items with their imperatives commands,
     * false if we do not want to take their imperatives commands into account.
     * @return True if execution succeeded, false otherwise.
     * @throws ArianeRuntimeException An error occurred during execution.
     */
    public final boolean execute(boolean imperative) throws ArianeRuntimeException {
    	// With no execution running, primitiveExecute is never called and the status is left
    	// unchanged.
    	if( !GraphPresenter.isExecutionRunning() )
    		return false;
    	
    	// An executed item returns true without running again, so shared upstream items run once
    	// per execution; viewer items always run again.
    	if( getExecutionStatus() == Status.EXECUTED && !(this instanceof ViewerItem) )
    		return true;
    	
    	
    	// A failed primitive execution returns false before the property viewer is refreshed, so
    	// the viewer keeps showing the state from before the attempt.
    	boolean ok = primitiveExecute();
    	
    	if( !ok )
    		return false;
    	
    	updatePropertyViewer();
    	return true;
    }
    
    /**
     * Primitive execute (execute() in subclasses).
     * execute() calls this method unless execution is stopped
     * or the item is already executed (viewers are always executed).
     * @return True if OK, false otherwise.
     * @throws ArianeRuntimeException An error occurred during execution.
     */
    protected abstract boolean primitiveExecute() throws ArianeRuntimeException;
    
    /**
     * @return The sub-graph of the item, null by default.
     */
    public SubGraphPresenter getSubGraph() { return null; }

    public final Status getExecutionStatus() { return _executionStatus; }
    
    /**
     * Change the execution status.
     * <ul> An error status is propagated to the item owning the graph, if any.
     * </ul>
     */
    protected final void changeStatus( Status status ) {
    	// Only a real change of status is applied, so setting the same status twice neither
    	// repaints the icon nor propagates again.
    	if( !_executionStatus.equals(status) ) {
    		// The status is stored before the error climbs, so the owner's own changeStatus call
    		// sees this item already failed.
    		_executionStatus = status;

    		// An error climbs to the item owning this graph; that item's own changeStatus then
    		// climbs further, so one failing item marks every enclosing macro level as failed.
    		if( _executionStatus == Status.ERROR && _graph.getSuperGraphItem() != null )
    			_graph.getSuperGraphItem().changeStatus(status);

    		// Needs the view and, for ERROR, the graph; after dispose the graph is null and an
    		// ERROR status would throw.
    		getView().displayStatus(_executionStatus);
    	}
    }
    
    protected final void setComment(String comments) {
        getView().setComment(comments);
    }
    
    public void resetAll() {
    	// The guard on UNEXECUTED stops the recursion: items already reset are skipped, so cycles
    	// or shared downstream items do not loop forever.
    	if( _executionStatus != Status.UNEXECUTED ) {
    		// The item is reset before its downstream items, so when a cycle leads back here the
    		// guard above already sees UNEXECUTED.
    		reset();
    		if( _outputDataSlots != null ) {
    			for(OutputDataSlot slot : _outputDataSlots) {
    				slot.reset();
    				if( slot.isConnected() ) {
    					for(InputSlot inputSlot : slot.getConnectedSlots())
    						inputSlot.getGraphItem().resetAll();
    				}
    			}
    		}
    		// Only the first output result slot is reset and followed; further result slots are
    		// left untouched here.
    		if( !_outputResultSlots.isEmpty() ) {
    			// getOutputResultSlot is the first result slot, never null here since the list is
    			// not empty.
    			getOutputResultSlot().reset();
    			if( getOutputResultSlot().isConnected() ) {
    				for(InputSlot inputSlot : getOutputResultSlot().getConnectedSlots())
    					inputSlot.getGraphItem().resetAll();
    			}
    		}
    		// Resetting also invalidates the item that owns this graph, since its results depend
    		// on the inner items.
    		if( _graph.getSuperGraphItem() != null )
    			_graph.getSuperGraphItem().resetAll();
    		// Refreshed last, after this item and every downstream item have been reset.
    		updatePropertyViewer();
    	}
    }

    public void reset() {
    	// Only this item changes status; resetAll is the call that also resets slots and
    	// downstream items.
    	changeStatus(Status.UNEXECUTED);
    }

    public final void disconnectAllSlots() {
    	// Output slots drop every link they have, while each input slot holds a single link and
    	// only drops that one.
    	for(OutputSlot slot : _outputDataSlots)
    		slot.disconnectAll();
    	if( _inputParameterSlots != null ) {
    		for(InputSlot slot : _inputParameterSlots)
    			slot.disconnect();
    	}
    	for(InputSlot slot : _inputDataSlots)
    		slot.disconnect();
    	if( _inputMaskSlot != null )
    		_inputMaskSlot.disconnect();
    	// Only the first result slot is disconnected; other result slots keep their links.
    	if( !_outputResultSlots.isEmpty() )
    		getOutputResultSlot().disconnectAll();
    }
    
    /**
     * Fire connection on a slot. 
     * Refreshes the property viewer, if any.
     * @param slot The slot.
     * @param connection True if the slot has been connected,
     * 			false for disconnected.
     */
    public void fireConnection(InputSlot slot, boolean connection) {
    	// The viewer is refreshed before the subclass hook runs.
    	getView().refreshPropertyViewer();
    	fireConnectionHook(slot, connection);
    }

    /**
     * What to do when a slot is connected or disconnected: default
     * implementation is no-op.
     * @param slot The slot.
     * @param connection True if the slot has been connected,
     * 			false for disconnected.
     */
    public void fireConnectionHook(InputSlot slot, boolean connection) { }

    /**
     * @return The unique identifier of the graph item in its graph.
     */
    public int getId() { return _identifier; }
    
	/**
	 * Needs _graph already set, so both constructors assign the graph before calling this.
	 */
	private void setId() {
		_identifier = _graph.getNextItemIdentifier();
		// The paste session is recorded at creation so items read in the same read or paste can be
		// told apart from items created in other sessions.
		_currentReadPasteSession = Presenter.getCurrentReadOrPasteSessionId();
	}

	/**
	 * Stores the identifier read from the file, not the one given by the graph; the two are kept
	 * apart so links in a pasted document can be resolved while the item gets a fresh identifier.
	 */
	protected final void setInternalId(int identifier) { _readIdentifier = identifier; }
	
	public final int getCurrentReadPasteSession() {
	    return _currentReadPasteSession;
	}
	
	/**
	 * @return True if the item was made in the current read or paste session.
	 */
	public final boolean isInSameReadPasteSession() {
		return _currentReadPasteSession == Presenter.getCurrentReadOrPasteSessionId();
	}
	
	public final int getInternalId() { return _readIdentifier; }

    /**
     * @return The category of the item.
     */
    public final String getCategory() {
    	// An item made from a tree item takes its category from it; the stored _category is used
    	// only when there is none.
    	if( _treeItem == null )
    		return _category;
    	else
    		return _treeItem.getCategory();
    }
    
    /**
     * @return The item file in the devel. doc.
     */
    public final String getDocumentationURL() {
    	// An empty string, not null, when there is no tree item.
    	if( _treeItem == null )
    		return "";
    	else
    		return _treeItem.getDocumentationURL();
    }
    
    
    
    /**
     * @return The item binary.
     */
    public String getBinary() { return _binary; }
    
    /**
     * 
     * @return The item binary.
     */
    public String getBinary( String filePath ) { 
    	// Here the path is not used and the stored binary is returned as it is.
    	return _binary;
    }
    
    public void setBinary(String binary) {
		_binary = binary;
	}

	/**
     * 
     * @param filepath Absolute path of the directory of the saved file.
     * @return The item formula.
     */
    public String getFormula(String filepath) { return _formula; }

    /**
     * @return True if item accepts formulas.
     */
    public boolean isDisplayableFormula() {
    	return true;
    }
    
    public final String getFormula() { return _formula; }
    

	/**
	 * Change formula. Default implementation does nothing.
	 * @return True if formula is changed, false otherwise.
	 */
	public boolean changeFormula(String textFormula) {
		// Stores nothing and reports success, so callers cannot tell a change from no change.
		return true;
	}
    
	/**
	 * Sets the formula and reset the item content.<br>
	 */
	public void setFormula(String formula) {
		// Changing the formula invalidates results of this item and of everything downstream, and
		// marks the graph as modified.
		_formula = formula;
		// The reset runs before the graph is marked modified; getGraph must not be null, so this
		// cannot be used after dispose.
		resetAll();
		getGraph().setModified(true);
		getView().updateName();
		getGraph().getView().repaint();
	}
	
    /**
     * @return Name of the item.
     */
    public final String getName() { return _name; }
    
    /**
     * @return The nick name.
     */
    public String getNickName() {
    	// With no nick name the item shows its name.
    	return _nickName == null ?
    			getName() : _nickName;
    }
    
    /**
     * @return Absolute name of the item.
     */
    protected final String getAbsoluteName() {
    	// For a graph named "main" and an item whose nick name is "blur" this gives "main/blur".
    	return getGraph().getName() +
    	"/" +
    	getNickName();
    }
    
    /**
     * Change name of the abstract operator; an empty name is ignored.
     */
    public final void setAbstractName(String name) {
    	// A null name throws NullPointerException; an empty one keeps the current name.
    	if( name.length() >0 ) _name = name;
    }
    
    /**
     * Unlike setNickName, this neither marks the graph modified nor changes the name editor, and a
     * null stays null.
     */
    public final void setTemporaryNickName(String name) {
    	_nickName = name;
    	getView().updateName();
    }
    
    public void setNickName(String name) {
    	// A null or empty name clears the nick name, so the item falls back to showing its name.
    	if( name != null && name.length() > 0 ){
    		_nickName = name;
    		getView().setNameEditorText(name);
    	}
    	else {
    		_nickName = null;
    		getView().setNameEditorText("");
    	}
    	
    	// The graph is marked modified even when the name is unchanged, which also happens while a
    	// file is loaded.
    	updatePropertyViewer();
		getGraph().setModified(true);
    }
    
	public final void updatePropertyViewer() {
		getView().updatePropertyViewer();
	}
	
	protected final void removePropertyViewer() {
		getView().removePropertyViewer();
	}
    
    public final void setNickName(String newName, boolean historical) {
    	// The old nick name is read before it is replaced, so the undo edit can restore it; it may
    	// be null when the item had no nick name.
    	String oldName = _nickName;
		setNickName(newName);
		
		if( historical ) {
			getGraph().startActionEdition();
			// The edit keeps newName as passed; an empty newName has been stored as null by
			// setNickName.
			getGraph().validateAction( new RenameItemEdit(this, newName, oldName) );
			getGraph().endActionEdition();
		}

		// Update visually
		getView().updateName();
        getView().revalidate();
        getGraph().getView().repaint();
    }
    
    
    /**
     * @return The graph.
     */
    public final GraphPresenter getGraph() { return _graph; }
    
    /**
     * @return A tag name for that item.
     */
    public abstract String getTagName();
    
    /**
     * Create and store the slots of the item.
     * @param inputPictures Number of input data slots.
     * @param parameters Number of parameter slots.
     * @param inputMasks A mask slot is created if positive.
     * @param outputU Number of output data slots.
     * @param outputV Number of output result slots.
     */
    protected final void createSlots(int inputPictures, int parameters, int inputMasks, int outputU, int outputV) {
    	// The mask slot is created only when inputMasks is above zero; any positive count gives a
    	// single slot.
    	for(int i=0;i<inputPictures;i++)
    		_inputDataSlots.add(new InputDataSlot(this, i));
		if( inputMasks > 0)
	    	_inputMaskSlot = new InputMaskSlot(this);
	    // Indexes restart at 0 for each kind of slot.
	    for(int i=0;i<parameters;i++)
	    	_inputParameterSlots.add(new ParameterSlot(this, i));
    	for(int i=0;i<outputU;i++)
    		_outputDataSlots.add(new OutputDataSlot(this, i));
    	for(int i=0;i<outputV;i++)
    		_outputResultSlots.add(new OutputResultSlot(this, i));
    	// The view is drawn once, after every slot exists.
    	getView().draw();
    }
    
    public final List<InputDataSlot> getInputDataSlots() { return _inputDataSlots; }
    public final List<OutputDataSlot> getOutputDataSlots() { return _outputDataSlots; }
    public final InputMaskSlot getInputMaskSlot() { return _inputMaskSlot; }
    public final List<ParameterSlot> getInputParameterSlots() { return _inputParameterSlots; }
    public final List<OutputResultSlot> getOutputResultSlots() { return _outputResultSlots; }
    
	public final OutputResultSlot getOutputResultSlot() {
		// Null when the item has no result slot; callers must check before using it.
		return _outputResultSlots.isEmpty() ?
				null : _outputResultSlots.get(0);
	}
	
    // Return a slot of any type in case of import process.
	public final SlotModel getSlot(String typeSlot, int rank) {
		// Slot type names are matched without case. An unknown type gives null; output ranks past
		// the end give null, but input data and parameter ranks past the end throw
		// IndexOutOfBoundsException.
		if( typeSlot.equalsIgnoreCase("InSlotImage"))
			return getInputDataSlots().get(rank);
		else if( typeSlot.equalsIgnoreCase("InSlotMask"))
			return getInputMaskSlot();
		else if( typeSlot.equalsIgnoreCase("InSlotParameter"))
			return getInputParameterSlots().get(rank);
		else if( typeSlot.equalsIgnoreCase("OutSlotImage")) {
			if( rank >= getOutputDataSlots().size() )
				return null;
			return getOutputDataSlots().get(rank);
		}
		else if( typeSlot.equalsIgnoreCase("OutSlotResult")) {
			if( rank < getOutputResultSlots().size() )
				return getOutputResultSlots().get(rank);
			else return null;
		}
		
		return null;
	}
	
    /**
     * @return The current selection status.
     */
	public final boolean isSelected() {
		return _selected;
	}  
	/**
	 * @param selected New selection status.
	 */
    public final void setSelected(boolean selected) {
        // Setting the same selection again does nothing, so the border and the slots are not
        // repainted.
        if( _selected == selected ) return;

        // Slots are updated before the flag and the border, so the view sees slots already in
        // their new state.
        for(InputSlot slot : _inputDataSlots)
        	slot.setSelected(selected);
        
        for(InputSlot slot : _inputParameterSlots)
        	slot.setSelected(selected);

        for(OutputSlot slot : _outputDataSlots)
        	slot.setSelected(selected);
        
        for(OutputSlot slot : _outputResultSlots)
            slot.setSelected(selected);

        final InputMaskSlot slot = _inputMaskSlot;
    	if( slot != null )
    		slot.setSelected(selected);
    	
		_selected = selected;

		getView().setSelected(_selected);
    }
    
    /**
     * Change formula. This means (re-)set the editor label if necessary,
     * and potential label updates.
     * @param component Editor JButrton attached to the item.
     * @param newValue New formula value.
     * @param historical Do we have to register this action in the history.
     */
    public final void changeFormula(JComponent component, String newValue, boolean historical) {
    	// The old formula is read before changeFormula runs, so the undo edit can restore it.
    	String oldFormula = getFormula();
    	// The return value is ignored; a refused formula leaves the old one, and the field then
    	// shows the old text.
    	changeFormula(newValue);
    	
    	if( component instanceof JTextField )
    		((JTextField)component).setText(getFormulaText());
    	else
    		if( component instanceof JButton )
    	    	((JButton)component).setText(getFormulaText());
    	
    	updatePropertyViewer();
    	
    	if( historical ) {
    		getGraph().startActionEdition();
			// The edit records getFormula() after the change, not newValue, so a refused formula
			// records the formula that was kept.
			getGraph().validateAction( new ChangeFormulaEdit(this, component, getFormula(), oldFormula) );
			getGraph().endActionEdition();
    	}
    }
    
    /**
     * Change binary. This means (re-)set the editor label if necessary,
     * and potential label updates.
     * @param component Editor JButrton attached to the item.
     * @param newValue New binary value.
     * @param historical Do we have to register this action in the history.
     */
    public final void changeBinary(JComponent component, String newValue, boolean historical) {
    	// The old binary is read before setBinary so the undo edit can restore it.
    	String oldBinary = getBinary();
    	setBinary(newValue);
    	
    	if( component instanceof JTextField )
    		((JTextField)component).setText(getBinary());
    	else
    		if( component instanceof JButton )
    	    	((JButton)component).setText(getBinary());
    	
    	updatePropertyViewer();
    	
    	if( historical ) {
    		getGraph().startActionEdition();
			// As with the formula, the edit records the binary actually stored.
			getGraph().validateAction( new ChangeBinaryEdit(this, component, getBinary(), oldBinary) );
			getGraph().endActionEdition();
    	}
    }
    
    /**
     * @return The formula text.
     */
    public String getFormulaText() { return getFormula(); }

    /**
     * @return The formula label.
     */
    public String getFormulaLabel() {
    	return ArianeSettings.getString("PropertyViewer.formula");
    }
    
    // --------------------------------------------------------------------    
    // I/O FILE
    // --------------------------------------------------------------------    
    public XMLElement convertToXML( File file ) throws IOException {
    	// Only the properties go in this element; slots are written by convertSlotsToXML.
    	XMLElement element = new XMLElement(getTagName());
    	element.addChildren(saveProperties(file));
    	return element;
    }
    
    /**
     * Constructs the io Elements for a GraphItem.
     * @param file The Ariane file, whose directory is given to
     * the binary and formula getters.
     */
    public final List<XMLElement> saveProperties( File file ) throws IOException  {

        List<XMLElement> ioTree = new LinkedList<XMLElement>();
        // The nick name may be null here when the item has none.
        ioTree.add(new  XMLElement("NickName", _nickName));
        ioTree.add(new  XMLElement("Name", getName())); 
        // When read back, this value goes to setInternalId and the item still takes a new
        // identifier from its graph.
        ioTree.add(new  XMLElement("Identifier", Integer.toString(getId())));
        ioTree.add(new  XMLElement("X-coordinate", Integer.toString(getLocation().x)));
        ioTree.add(new  XMLElement("Y-coordinate", Integer.toString(getLocation().y)));
        
        String currentPath = null;
        if(file != null) {
        	// A file with no parent directory makes getParentFile return null, which throws here.
        	currentPath = file.getParentFile().getAbsolutePath();
        }
        
        // currentPath is null when no file is given; getBinary and getFormula then get null.
        String tmp = getBinary(currentPath);
        if(tmp != null){
        	ioTree.add(new XMLElement("Binary", tmp));
        }
        if (getCategory() != null) {
            ioTree.add(new XMLElement("Category", getCategory()));
        }
        if (getFormula() != null) {
        	// Presence is tested on the stored formula, but the written text comes from
        	// getFormula(currentPath), which subclasses may change.
        	ioTree.add(new XMLElement("Formula", getFormula(currentPath)));
        }
        // slot counts are only written when there are slots
        if(!_inputDataSlots.isEmpty()) ioTree.add(new XMLElement("InputImages", Integer.toString(_inputDataSlots.size())));
        if(!_inputParameterSlots.isEmpty()) ioTree.add(new XMLElement("Parameters", Integer.toString(_inputParameterSlots.size())));
        if(!_outputDataSlots.isEmpty()) ioTree.add(new XMLElement("OutputImages", Integer.toString(_outputDataSlots.size())));
        // Written only for items that are IScriptArgument, and read back only into such items.
        if( this instanceof IScriptArgument ) {
        	IScriptArgument item = (IScriptArgument) this;
        	ioTree.add(new XMLElement("Is-Argument", Boolean.toString(item.isArgumentOfRelatedScript())));
        }
        return ioTree;
    }

    /**
     * Save the input data, input parameter and input mask slots of the item.
     */
    public final List<XMLElement> convertSlotsToXML() throws IOException {
        List<XMLElement> domTree = new LinkedList<XMLElement>();
        for(InputSlot slot : _inputDataSlots) {
        XMLElement element = slot.save();
        if( element != null ) domTree.add(element);
        }
        for(InputSlot slot : _inputParameterSlots) {
        XMLElement element = slot.save();
        if( element != null ) domTree.add(element);
        }
        
        if( _inputMaskSlot != null ) {
        	XMLElement element = _inputMaskSlot.save();
        	if ( element != null ) domTree.add( element );
        }
        
        return domTree;
    }
    
    /**
     * @return The tree item the item was created from, or found by its name
     * and category when it was read; null when there is none.
     */
    protected final TreeItem getRelatedTreeItem() {
    	return _treeItem;
    }

    protected final void setRelatedTreeItem(TreeItem treeItem) {
    	_treeItem = treeItem;
    }

    /**
     * Read the item from the elements of its XML description.
     * @param xmlTree The elements describing the item.
     * @throws IOException An element holds a wrong value.
     */
    protected final void createFromXML(List<XMLElement> xmlTree) throws IOException {
    	// Properties are read before subclass properties, so subclasses can rely on the slots and
    	// name being set.
    	loadProperties(xmlTree);
    	loadAdditionalProperties(xmlTree);
    	getView().draw();
    }
    
    
    protected void loadAdditionalProperties(List<XMLElement> xmlTree) throws IOException {}
    
    protected final void loadProperties(List<XMLElement> xmlTree) throws IOException {
        // Counts stay 0 when their element is missing, so no slot of that kind is added.
        int inputParameterNumber = 0;
        int inputDataNumber = 0;
        int outputDataNumber = 0;
        Point coordinates = new Point(0,0);

        // Names are matched without case; a repeated element overrides the earlier one, and
        // unknown names are skipped.
        for(XMLElement element : xmlTree) {
        	if ( element.getName().equalsIgnoreCase("NickName")){
        		// setNickName marks the graph modified while it is being read.
        		setNickName(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("Name")
        			|| element.getName().equalsIgnoreCase("Nom")) {    // for backward compatibility
        		setAbstractName(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("Identifier")
        			|| element.getName().equalsIgnoreCase("Identifieur")) {    // for backward compatibility
        		// A non-numeric identifier or coordinate throws NumberFormatException and stops
        		// the load.
        		setInternalId(Integer.parseInt((element.getValue())));
        	} else if (element.getName().equalsIgnoreCase("X-coordinate")
        			|| element.getName().equalsIgnoreCase("Abscisse")) {
        		coordinates.x = Integer.parseInt(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("Y-coordinate")
        			|| element.getName().equalsIgnoreCase("Ordonnee")) {
        		coordinates.y = Integer.parseInt(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("Binary")
        			|| element.getName().equalsIgnoreCase("Binaire")) {  
        		setBinary(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("Category")
        			|| element.getName().equalsIgnoreCase("Categorie")) {  
        		// Set directly, not through a setter, so nothing is redrawn or marked modified.
        		_category = element.getValue();
        	} else if (element.getName().equalsIgnoreCase("Formula")) {
        		// setFormula calls getGraph, so the graph must be set before loading, which both
        		// constructors do.
        		setFormula(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("Parameters")
        			|| element.getName().equalsIgnoreCase("ParametresEntree")) {
            	// A negative count makes the loop below run zero times, so no slot is made.
            	inputParameterNumber = Integer.parseInt(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("InputImages")
        			|| element.getName().equalsIgnoreCase("ImagesEntree")) {
            	inputDataNumber = Integer.parseInt(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("OutputImages")
        			|| element.getName().equalsIgnoreCase("ImagesSortie")) {
                outputDataNumber = Integer.parseInt(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("Is-Argument")) {
        		if( this instanceof IScriptArgument ) {
        			IScriptArgument item = (IScriptArgument) this;
        			item.setIsArgument(Boolean.parseBoolean(element.getValue()));
        		}
        	}
        }
        
        // Slots read here are added after any slots already created, so they must not also be made
        // with createSlots, or they appear twice.
        for(int i=0;i<inputDataNumber;i++)
        	_inputDataSlots.add(new InputDataSlot(this, i));

        for(int i=0;i<inputParameterNumber;i++)
        	_inputParameterSlots.add(new ParameterSlot(this, i));

        for(int i=0;i<outputDataNumber;i++)
        	_outputDataSlots.add(new OutputDataSlot(this, i));
        
        // An item read from a file has no tree item, so one is looked up by name and category
        // after both have been read.
        if( _treeItem == null )
        	_treeItem = Ariane.getPresenter().getTree().getTreeItem(getName(), getCategory());
        
        // The location is applied only after every element is read, so element order in the file
        // does not matter for it.
        setLocation(coordinates);
    }

    /**
     * @return The location of the item in its graph.
     */
    public final Point getLocation() {
    	return getView().getLocation();
    }

    /**
     * @param location The new location of the item in its graph.
     */
    public final void setLocation(Point location) {
    	getView().setLocation(location);
    }
}
