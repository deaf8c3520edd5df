package fr.syronex.pantheon.ariane.graph.item;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.SubGraph;
import fr.syronex.pantheon.ariane.graph.command.ChangeBinaryEdit;
import fr.syronex.pantheon.ariane.graph.command.ChangeFormulaEdit;
import fr.syronex.pantheon.ariane.graph.command.RenameItemEdit;
import fr.syronex.pantheon.ariane.graph.item.etc.ItemSignatureParser;
import fr.syronex.pantheon.ariane.graph.item.etc.PropertyViewer;
import fr.syronex.pantheon.ariane.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputMaskSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputParameterSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.graph.slot.OutputResultSlot;
import fr.syronex.pantheon.ariane.graph.slot.OutputSlot;
import fr.syronex.pantheon.ariane.graph.slot.Slot;
import fr.syronex.pantheon.ariane.ui.PreferenceChooser;
import fr.syronex.pantheon.ariane.ui.Workspace;
import fr.syronex.pantheon.ariane.utils.RoundedBorder;
import fr.syronex.pantheon.ariane.utils.RoundedPanel;
import fr.syronex.pantheon.ariane.utils.TreeItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.MalformedParameterizedTypeException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

/** 
 * Abstract class that defines an item in a {@link Graph}.
 * Such item has a name, a comment, a status and an optional binary path.
 * It also contains several kinds of slots:
 * <ul><li> input data slots
 * <li>output data slots
 * <li>input parameter slots
 * <li>an optional input mask slot
 * <li>output result slots
 * </ul>
 */
public abstract class GraphItem extends RoundedPanel implements MouseListener, MouseMotionListener, FocusListener, KeyListener {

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
    private Graph       _graph;
    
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
    
    private int _currentReadPasteSession;

    private static ImageIcon _unexecutedStatusIcon;
    private static ImageIcon _runningStatusIcon;
    private static ImageIcon _executedStatusIcon;
    private static ImageIcon _errorStatusIcon;

    static {
    	_unexecutedStatusIcon = Ariane.getIcon("StatusIcon0.png");
    	_runningStatusIcon = Ariane.getIcon("StatusIcon1.png");
    	_executedStatusIcon = Ariane.getIcon("StatusIcon2.png");
    	_errorStatusIcon = Ariane.getIcon("StatusIcon3.png");
    }
    
    private static final Color    SELECTED_HIGHLIGHT_COLOR = new Color(0xff, 0x00, 0x0);
    private static final Border   UNSELECTED_BORDER        = new RoundedBorder(0);
    private static final Border   SELECTED_BORDER          = new RoundedBorder(1, SELECTED_HIGHLIGHT_COLOR);

    /**
     * Name of the item.
     */
    private String _name;
    
    /**
     * Nick name of item.
     */
    private String _nickName;
    
    private JTextField _textFieldName;
    
    private JLabel _labelName;
    
    private JComponent _commentPanel;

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
    private final List<InputParameterSlot> _inputParameterSlots = new ArrayList<InputParameterSlot>();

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
     * Label to display the item execution status.
     */
    private JLabel _labelStatus; 

    /**
     * Popup menu shared by all items.
     */
	private static JPopupMenu _popupMenu;
        
    /**
     * Shell command for computing statistics.
     */
    private static String _commandStatus = "";
    
    /**
     * Shell command for visualization images.
     */
    private static String _commandVisu = "";
    
    private PropertyViewer _properties;

	/**
	 * Item status
	 */
    private Status    _executionStatus = Status.UNEXECUTED;

	private boolean _selected;
    
	/**
	 * Constructor of an item in the given graph.
	 * It fixes the graph and the identifier.
	 */
    public GraphItem(Graph graph) {
    	_graph = graph;
    	setId();
    	// Must run before getCommentEditor and any setNickName call, since those use the name
    	// label and text field created here.
    	initialize();
    	_commentPanel = getCommentEditor();
    }
    
    /**
     * Constructor for new operator.
     * It fixes the tree item, the graph, the name, the category and the identifier.
     */
    public GraphItem(TreeItem treeItem, Graph graph, String name, String category) {
    	_graph  = graph;
    	_treeItem = treeItem;
    	_name = name;
    	_category = category;
    	setId();
    	initialize();
    	_commentPanel = getCommentEditor();
    }

    private void initialize() {
    	_labelName = new JLabel();
    	_labelName.setFont(PreferenceChooser.getDefaultFont());
    	
    	_textFieldName = new JTextField();
    	_textFieldName.addFocusListener(new FocusListener() {
			
			@Override
			public final void focusLost(FocusEvent event) {
		        // The rename is recorded in the undo history both when the field loses focus and
		        // when Enter is pressed.
		        setNickName( ((JTextField)event.getSource()).getText(), true);
			}
			
			@Override
			public final void focusGained(FocusEvent event) { }
		});
    	_textFieldName.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
		        setNickName( ((JTextField)event.getSource()).getText(), true);
			}
		});
    	
    	_labelStatus = new JLabel();
    	setLayout(new GridBagLayout());
    	
    	addMouseListener(this);
        addMouseMotionListener(this);
        addFocusListener(this);
        addKeyListener(this);
    }

    protected void removeHook() { }

    
    /**
     * Unlike dispose, this keeps the slots and the graph reference, so the item can be put back in
     * the graph later.
     */
    public final void remove() {
		disconnectAllSlots();

		if( _properties != null )
        	_properties.setVisible(false);

		removeHook();
    }
    
    protected void disposeHook() { }
    
    public final void dispose() {
    	// The subclass hook runs first, while slots and graph are still in place.
    	disposeHook();
    	
    	disconnectAllSlots();

    	if( _properties != null )
    		_properties.setVisible(false);

    	for(InputDataSlot inputDataSlot : _inputDataSlots)
    		inputDataSlot.dispose();
    	_inputDataSlots.clear();

    	for(InputParameterSlot inputParameterSlot : _inputParameterSlots)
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
    protected final void delete() {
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
				Ariane.getWorkspace().
				printErrorMessage(getName()+Ariane.getString("Operator.error6"));
			}
		}
    }
    
    /**
     * Start execution.
     */
    public final void execute() {
	    execute(true);
    }

    /**
     * Execute the item.<br>
     * @param imperative True to execute the items with their imperatives commands,
     * false if we do not want to take their imperatives commands into account.
     * @return True if execution succeeded, false otherwise.
     */
    public final boolean execute(boolean imperative) {
    	if( Graph.isExecutionStopped() )
    		return false;
    	
    	if( getExecutionStatus() == Status.EXECUTED && !(this instanceof ViewerItem) )
    		return true;
    	
    	
    	// A failed primitive execution returns false before the property viewer is refreshed, so
    	// the viewer keeps showing the state from before the attempt.
    	boolean ok = primitiveExecute(imperative);
    	
    	if( !ok )
    		return false;
    	
    	updatePropertyViewer();
    	return true;
    }
    
    /**
     * Primitive execute (execute() in subclasses).
     * execute() calls this method unless execution is stopped
     * or the item is already executed (viewers are always executed).
     * @param imperative True to execute the items with their imperatives commands,
     * false if we do not want to take their imperatives commands into account.
     * @return True if OK, false otherwise.
     */
    protected abstract boolean primitiveExecute(boolean imperative);
    
    /**
     * @return The sub-graph of the item, null by default.
     */
    public SubGraph getSubGraph() { return null; }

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
    		_executionStatus = status;

    		// An error climbs to the item owning this graph; that item's own changeStatus then
    		// climbs further, so one failing item marks every enclosing macro level as failed.
    		if( _executionStatus == Status.ERROR && _graph.getSuperGraphItem() != null )
    			_graph.getSuperGraphItem().changeStatus(status);

    		displayStatus();
    	}
    }
    
    // return a label displaying the comment
    protected JComponent getCommentEditor() {
        JLabel label = new JLabel();
    	label.setMaximumSize(new Dimension(150, 10000));

    	int size = PreferenceChooser.getDefaultFont().getSize();
    	label.setFont(PreferenceChooser.getDefaultFont().deriveFont(size-1.0F));
        label.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );
        return label;
    }
    
    protected final void setComment(String comments) {
        if( _commentPanel instanceof JLabel )
        	((JLabel)_commentPanel).setText(comments);
        else
			if( _commentPanel instanceof JTextArea )
				((JTextArea)_commentPanel).setText(comments);
    }
    
    private void displayStatus( ) {
    	switch(_executionStatus) {
    	case UNEXECUTED:	_labelStatus.setIcon(_unexecutedStatusIcon); break;
    	case RUNNING:		_labelStatus.setIcon(_runningStatusIcon); break;
    	case EXECUTED:		_labelStatus.setIcon(_executedStatusIcon); break;
    	case ERROR:			_labelStatus.setIcon(_errorStatusIcon); break;
    	default:    		break;
    	}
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
    		updatePropertyViewer();
    	}
    }

    protected void reset() {
    	changeStatus(Status.UNEXECUTED);
    }

    public final void disconnectAllSlots() {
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
    	if( _properties != null ) {
    		_properties.validate();
    		_properties.repaint();
    	}
    }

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
		_currentReadPasteSession = Workspace.getCurrentReadPasteSession();
	}

	/**
	 * Stores the identifier read from the file, not the one given by the graph; the two are kept
	 * apart so links in a pasted document can be resolved while the item gets a fresh identifier.
	 */
	protected final void setInternalId(int identifier) { _readIdentifier = identifier; }
	
	public final int getCurrentReadPasteSession() {
	    return _currentReadPasteSession;
	}
	
	public final int getReadIdentifier() { return _readIdentifier; }

    /**
     * @return The category of the item.
     */
    public final String getCategory() {
    	if( _treeItem == null )
    		return _category;
    	else
    		return _treeItem.getCategory();
    }
    
    /**
     * @return The item file in the devel. doc.
     */
    public final String getDocURL() {
    	if( _treeItem == null )
    		return "";
    	else
    		return _treeItem.getDocURL();
    }
    
    
    
    /**
     * If the binary is not in subdirectory of the bin directory,
     * modify its name so that its new name be <pre>libraryPath/bin/binary</pre>
     * @param binary Full or short binary name.
     * @return The new binary name.
     */
    public final static String getAbsoluteBinary(String binary) {
    	// A null binary stays null.
    	if( binary == null )
    		return null;
    	
    	// Order of lookup: the preferred binary directory first (with, then without, ".exe"), then
    	// a name that already holds a path separator is kept, then libraryPath/bin (with, then
    	// without, ".exe"). If nothing exists the name is returned unchanged.
    	String binaryDirectory = PreferenceChooser.get("BinaryDirectory");

    	if( binaryDirectory != null ) {
	    	// Two separators in a row are joined; on common platforms the doubled separator still
	    	// names the same file.
	    	File exectutable = new File(binaryDirectory + File.separator +
					File.separator + binary + ".exe");
	    	if( exectutable.exists() && exectutable.isFile() )
	    		return exectutable.getAbsolutePath();
			else {
		    	exectutable = new File(binaryDirectory + File.separator +
						File.separator + binary);
		    	
		    	if( exectutable.exists() && exectutable.isFile() )
		    		return exectutable.getAbsolutePath();
			}
    	}
    	    	
    	// if binary is already in a directory path, do nothing.
		if( binary.indexOf(File.separator)>=0 ) 
			return binary;
    	
		File exectutable = new File(Ariane.getLibraryPath() + File.separator + "bin" +
				File.separator + binary + ".exe");

		// Unlike the preferred directory, this lookup does not check that the path is a file, so a
		// directory of that name also matches.
		if( exectutable.exists() )
    		binary = exectutable.getAbsolutePath();
		else {
	    	exectutable = new File(Ariane.getLibraryPath() + File.separator + "bin" +
							File.separator + binary);
			if( exectutable.exists() )
				binary = exectutable.getAbsolutePath();
		}
		
    	return binary;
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
    	return _binary;
    }
    
    protected void setBinary(String binary) {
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
    public boolean displayFormula() {
    	return true;
    }
    
    public final String getFormula() { return _formula; }
    

	/**
	 * Change formula. Default implementation does nothing.
	 * @return True if formula is changed, false otherwise.
	 */
	public boolean changeFormula(String textFormula) {
		return true;
	}
    
	/**
	 * Sets the formula and reset the item content.<br>
	 */
	public void setFormula(String formula) {
		// Changing the formula invalidates results of this item and of everything downstream, and
		// marks the graph as modified.
		_formula = formula;
		resetAll();
		getGraph().setModified(true);
		_labelName.setText(getNickName());
		getGraph().repaint();
	}
	
    /**
     * @return Name of the item.
     */
    @Override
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
    	return getGraph().getName() +
    	"/" +
    	getNickName();
    }
    
    /**
     * Change name of the abstract operator; an empty name is ignored.
     */
    public final void setAbstractName(String name) {
    	if( name.length() >0 ) _name = name;
    }
    
    public final void setTemporaryNickName(String name) {
    	_nickName = name;
    	updateName();
    }
    
    public void setNickName(String name) {
    	// A null or empty name clears the nick name, so the item falls back to showing its name.
    	if( name != null && name.length() > 0 ){
    		_nickName = name;
    		_textFieldName.setText(name);
    	}
    	else {
    		_nickName = null;
    		_textFieldName.setText("");
    	}
    	
    	updatePropertyViewer();
		getGraph().setModified(true);
    }
    
	public final void updatePropertyViewer() {
		if( _properties != null )
    	_properties.update(this);
	}
	
	protected final void removePropertyViewer() {
		if( _properties != null )
		_properties.setVisible(false);
		_properties = null;
	}
    
    public final void setNickName(String newName, boolean historical) {
    	// The old nick name is read before it is replaced, so the undo edit can restore it; it may
    	// be null when the item had no nick name.
    	String oldName = _nickName;
		setNickName(newName);
		
		if( historical ) {
			getGraph().startActionEdition();
			getGraph().validateAction( new RenameItemEdit(this, newName, oldName) );
			getGraph().endActionEdition();
		}

		// Update visually
		updateName();
        revalidate();
        getGraph().repaint();
    }
    
    
    /**
     * @return The graph.
     */
    public final Graph getGraph() { return _graph; }
    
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
	    for(int i=0;i<parameters;i++)
	    	_inputParameterSlots.add(new InputParameterSlot(this, i));
    	for(int i=0;i<outputU;i++)
    		_outputDataSlots.add(new OutputDataSlot(this, i));
    	for(int i=0;i<outputV;i++)
    		_outputResultSlots.add(new OutputResultSlot(this, i));
    }
    
    public final List<InputDataSlot> getInputDataSlots() { return _inputDataSlots; }
    public final List<OutputDataSlot> getOutputDataSlots() { return _outputDataSlots; }
    public final InputMaskSlot getInputMaskSlot() { return _inputMaskSlot; }
    public final List<InputParameterSlot> getInputParameterSlots() { return _inputParameterSlots; }
    public final List<OutputResultSlot> getOutputResultSlots() { return _outputResultSlots; }
    
	public final OutputResultSlot getOutputResultSlot() {
		return _outputResultSlots.isEmpty() ?
				null : _outputResultSlots.get(0);
	}
	
    // Return a slot of any type in case of import process.
	public final Slot getSlot(String typeSlot, int rank) {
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
     * @return The status command.
     */
    public static final String getCommandStatus() { return _commandStatus; }

    /**
     * Set the status command.
     * @param commandStatus The command to get statistics on images.
     */
    public static final void setCommandStatus(String commandStatus) {
        _commandStatus = commandStatus;
    }

    /**
     * @return The status visu.
     */
    public static final String getCommandVisu() { return _commandVisu; }

    /**
     * Set the status visu.
     * @param commandVisu The command to visualize images.
     */
    public static final void setCommandVisu(String commandVisu) {
        _commandVisu = commandVisu;
    }

    /**
     * Draw the item: slots, name, status and comment.
     */
    public void draw() {
    	// The layout is rebuilt from nothing on each call, so components added earlier are removed
    	// first.
    	removeAll();
    	setBackground(getBackgroundColor());
    	setBorder(UNSELECTED_BORDER);
    	
    	_labelName.setText(getNickName());
    	setToolTipText(toString());
    	
    	GridBagConstraints constraints = new GridBagConstraints();
    	constraints.gridheight = 1;
    	constraints.anchor = GridBagConstraints.NORTHWEST;
    	constraints.gridy = 0;

    	constraints.insets = new Insets(1,5,1,0);
    	final Insets insets = new Insets(1,0,1,0);
    	
		Slot slot;

		// Paint horizontally parameter slots
    	for( int i=0; i<_inputParameterSlots.size(); i++ ) {
    		slot = _inputParameterSlots.get(i);
    		
    		constraints.gridx = i;
    		add(slot, constraints);
    		// Only the first parameter slot gets the 5-pixel left margin; later ones use the plain
    		// insets.
    		constraints.insets = insets; // only left margin for first slot
    	}
 
        int numberOfParamaters = _inputParameterSlots.size();
        // With no parameters the mask slot still goes to column 1, so it stays on the east side;
        // for example 3 parameters put it in column 3.
        if( numberOfParamaters == 0 )
        	numberOfParamaters = 1; // To put mask slot at east.
    	
    	// Paint mask slot at the east
		constraints.insets = new Insets(0,0,0,5);
    	constraints.anchor = GridBagConstraints.NORTHEAST;
    	constraints.gridx = numberOfParamaters;
    	if(_inputMaskSlot != null)
        	add(_inputMaskSlot, constraints);

    	// Paint item name right under parameter slots
		constraints.insets = new Insets(0,0,0,0);
		
		// The name spans every parameter column plus the mask column, e.g. 4 columns for 3
		// parameters.
		constraints.gridwidth = numberOfParamaters+1;
		constraints.gridy++;
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		add(_labelName, constraints);
		
		// Paint status label under item name.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridy++;
		constraints.gridx = 0;
		displayStatus();
		add(_labelStatus, constraints);
		
		// Paint comment under statut label.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridy++;
		constraints.gridx = 0;
		// Caps the comment width at its maximum (150 for the default label) so a long comment does
		// not widen the item.
		if( _commentPanel.getPreferredSize().width > _commentPanel.getMaximumSize().width ){
			Dimension dim = _commentPanel.getPreferredSize();
			dim.width = _commentPanel.getMaximumSize().width;
			_commentPanel.setPreferredSize(dim);
		}
		add(_commentPanel, constraints);
		
    	constraints.insets = new Insets(0,0,1,1);
		constraints.gridy++;
		constraints.gridx = 0;
		
		// Paint inputs slot vertically on the west side
		// and output slots on the east side.
		
		// paint inputs and outputs slot paralelly
        int maxSlot = _inputDataSlots.size() > _outputDataSlots.size() ?
        		_inputDataSlots.size() : _outputDataSlots.size();
		for(int i=0;i<maxSlot ;i++) {
			if( i < _inputDataSlots.size() ){
				constraints.gridx = 0;
				constraints.anchor = GridBagConstraints.WEST;
				slot = _inputDataSlots.get(i);
				add(slot, constraints);
			}
			if( i < _outputDataSlots.size() ) {
				// Output data slots share the mask's column, so they line up on the east side.
				constraints.gridx = numberOfParamaters;
				constraints.anchor = GridBagConstraints.EAST;
				slot = _outputDataSlots.get(i);
				add(slot, constraints);
			}
			constraints.gridy++;
		}
		
		int ligne = _inputDataSlots.size() > _outputDataSlots.size() ?
				_inputDataSlots.size() : _outputDataSlots.size();
		// gridy has already passed all slot rows in the loop, so adding the row count again leaves
		// empty rows before the result slot; GridBagLayout gives empty rows no height.
		constraints.gridy += ligne;
    	constraints.insets = new Insets(0,0,2,10);
    	// Only the first output result slot is shown.
    	if(!_outputResultSlots.isEmpty()) {
    		constraints.gridx = numberOfParamaters;
        	constraints.gridwidth = 1;
        	constraints.gridheight = 1;
        	constraints.anchor = GridBagConstraints.SOUTHEAST;
        	add(getOutputResultSlot(), constraints);
    	}
    }

    /**
     * Center text near given line in Graphics.
     * @param text The text to draw. Draw nothing if text is null.
     * @param graphics Graphics.
     * @param row Row of the graphics.
     * @param multiline True if text must be split on several line, false otherwise.
     */
    protected final void centerText(String text, Graphics graphics, int row, boolean multiline) {
		if( text == null )
			return;

		int line = row;
		FontMetrics fontMetrics = graphics.getFontMetrics();

		Dimension size = this.getSize();

		// Split text in several lines if it is too long
		if ( fontMetrics.stringWidth(text) > size.width ) {
			if( multiline ) {
				String subtext = text;
				while( subtext.length() > 0 ) {
					int i = subtext.length();
					String tmp = subtext;
					// Chars are removed one by one from the end until the piece fits within width
					// minus 4 pixels of margin. A single char wider than that leaves i at 0, so an
					// empty piece is drawn and the loop never ends.
					while ( fontMetrics.stringWidth(tmp) > size.width - 4 ) {
						i--;
						tmp = subtext.substring(0, i);
					}
					graphics.drawString( tmp, 2, line );
					line += fontMetrics.getHeight();
					subtext = subtext.substring(i);
				}
			}
			
			// The full text is also drawn on the line after the split lines, and is the only
			// drawing when multiline is false.
			graphics.drawString(text, 2, line);
		}
		else {
			// Centred: for a 100-pixel item and 40-pixel text, drawing starts at x = 30.
			int column = (size.width - fontMetrics.stringWidth(text)) / 2;
			graphics.drawString(text, column, line);
		}
	}
    
	@Override
	public final void printChildren(Graphics gc) { } // No children for items
	
	@Override
	public final void printBorder(Graphics graphics) {
		Dimension size = new Dimension( this.getSize());

		Graphics2D g2d = (Graphics2D) graphics;
		g2d.setColor( Color.black);
		BasicStroke lineStroke = new BasicStroke( 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
		g2d.setStroke( lineStroke );
		g2d.drawRect( 0, 0, size.width, size.height);
	}
	
	@Override
	public void printComponent(Graphics gc) {
		Dimension size = new Dimension( this.getSize());
		gc.setColor( Color.white);
		gc.fillRect( 0, 0, size.width, size.height);
		gc.setColor( Color.black);
		gc.setFont( PreferenceChooser.getDefaultFont() );
		FontMetrics fontMetrics = gc.getFontMetrics();
		int row = fontMetrics.getHeight(); // affect 'row' to the height (below)
		gc.drawLine( 0, row+4, size.width, row+4 );
	}
	
    public abstract Color getBackgroundColor();
    
    /**
     * Show the item manual.
     */
    public final void showMan() {
        if( getDocURL() != null )
        	Ariane.getWorkspace().displayMan(
        			Ariane.getString("HTMLViewer.manual")+" "+_name,
        			getDocURL(),
        			null);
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

		setBorder(_selected ? SELECTED_BORDER : UNSELECTED_BORDER);
    }
    
	@Override
	public final void mouseClicked(MouseEvent event) {
		if( event.getClickCount() > 1 )
			onMouseDoubleClicked(event);
	}
	
	/**
	 * What to do on a double-click: default implementation is no-op.
	 * @param event Double-click event.
	 */
	protected void onMouseDoubleClicked(MouseEvent event) {}

	@Override
	public final void mousePressed(MouseEvent event) {
		// Focus is taken only on a plain click; with Shift or Ctrl held the click only changes the
		// selection.
		if( !event.isShiftDown() && !event.isControlDown() )
            requestFocusInWindow();
		
		// Better for ergonomy
		getParent().setComponentZOrder(this, 0);
		
		// This item might not have been selected
        if( event.isPopupTrigger() ) {
        	getGraph().addItemInSelection(this, false);
    		drawPopup(event);
    	}
	}
	
	@Override
	public final void mouseReleased(MouseEvent event) {
		if( !event.isShiftDown() && !event.isControlDown() )
            showPropertyPanel();
        else hidePropertyPanel();
        
        onMouseReleased(event);
	}
	
	protected final void onMouseReleased(MouseEvent event) {
        // This item might not have been selected
        if(event.isPopupTrigger()){
        	getGraph().addItemInSelection(this, false);
        	drawPopup(event);
    	}
    	else {
    		// Selection is only extended when no popup is shown and the graph reports that no drag
    		// was dropped.
    		if((_popupMenu == null || !_popupMenu.isVisible())
    		   && !getGraph().dropSelection()) {
                   	
    			// Add in selection only in the case of shift or control keys
    			// that were pressed. 
    			if( event.isShiftDown() || event.isControlDown() )
    				getGraph().addItemInSelection(this, true);
    		}
        }
	}
	
	@Override
	public final void mouseDragged(MouseEvent event) {
		// No drag while the popup is open. An unselected item is selected first, so the drag moves
		// it.
		if( _popupMenu == null || !_popupMenu.isVisible() ) {
    		if( !_selected ) {
    			getGraph().addItemInSelection(this, event.isShiftDown() || event.isControlDown());
    		}
    			
            // The point is moved into the parent's coordinates, since the graph moves the whole
            // selection in its own space.
            event.translatePoint(getLocation().x, getLocation().y);
            getGraph().dragSelection(event);
		}
	}
	
	@Override
    public final void mouseMoved(MouseEvent event) { }
	@Override
    public final void mouseEntered(MouseEvent event){ }
	@Override
    public final void mouseExited(MouseEvent event) { }

	@Override
	public void focusLost( FocusEvent event ) { }
	
	/**
	 * What to do when a focus-in occurs: default implementation
	 * is no-op.
	 */
	protected void focusIn() { }

	@Override
	public final void focusGained(FocusEvent event) {
		showPropertyPanel();
		
		// The first focus on an unselected item selects it; focusIn runs only when it was already
		// selected.
		if( isSelected() )
			focusIn();
		else getGraph().addItemInSelection(this, false);
	}
	
    @Override
    public final void keyPressed(KeyEvent event){
    	getGraph().onKeyPressed(event);
    }
		
	@Override
	public final void keyReleased( KeyEvent evt ) { }
	@Override
	public final void keyTyped( KeyEvent evt ) { }
	    
    /**
     * Display its property panel.
     */
    private void showPropertyPanel() {
    	Ariane.getWorkspace().displayPropertyPanel(getPropertyViewer());
    }
    
    private void hidePropertyPanel() {
    	Ariane.getWorkspace().displayPropertyPanel(null);
    }
    
    /**
     * Create the item property viewer.
     * @return A new created property viewer.
     */
    protected PropertyViewer createPropertyViewer() {
    	return new PropertyViewer(Ariane.getLanguage(), this);
    }
    
    /**
     * @return The property viewer.
     */
    private PropertyViewer getPropertyViewer() {
    	// The viewer is rebuilt when the interface language has changed since it was created;
    	// language objects are compared by reference.
    	if( _properties == null ||
    		_properties.getLanguage() != Ariane.getLanguage() )
    		_properties = createPropertyViewer();

    	_properties.setVisible(true);
    	return _properties;
    }
    
    /**
     * @return Piece of property to be displayed as a specific part of
     * the property viewer, null by default.
     */
    public List<PropertyViewer.PropertyCouple> getSpecificProperties() {
    	return null;
    }

    /**
     * Change formula. This means (re-)set the editor label if necessary,
     * and potential label updates.
     * @param component Editor JButrton attached to the item.
     * @param newValue New formula value.
     * @param historical Do we have to register this action in the history.
     */
    public final void changeFormula(JComponent component, String newValue, boolean historical) {
    	changeFormula(newValue);
    	
    	if( component instanceof JTextField )
    		((JTextField)component).setText(getFormulaText());
    	else
    		if( component instanceof JButton )
    	    	((JButton)component).setText(getFormulaText());
    	
    	updatePropertyViewer();
    	
    	if( historical ) {
    		// This old formula is read after changeFormula has run, so it holds the value as it is
    		// now, not as it was before the call.
    		String oldFormula = getFormula();
    		getGraph().startActionEdition();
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
    	return Ariane.getString("PropertyViewer.formula");
    }
    
    /**
     * @return A text field editing the formula of the item; the formula
     * is changed when the field loses focus or is validated.
     */
    public JComponent getFormulaEditor() {
    	JTextField formulaText = new JTextField(getFormulaText());
    	
    	formulaText.addFocusListener(new FocusListener() {
			
			@Override
			public final void focusLost(FocusEvent event) {
		        changeFormula(((JTextField)event.getSource()),
		        		((JTextField)event.getSource()).getText(), true);
			}
			
			@Override
			public final void focusGained(FocusEvent event) { }
		});
    	formulaText.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
		        changeFormula((JTextField)event.getSource(),
		        		((JTextField)event.getSource()).getText(), true);
			}
		});
    	
    	return formulaText;
    }

    /**
     * JTextField of the nick name.
     */
    public final JComponent getNameEditor() { return _textFieldName; }
    
    /**
     * JComponent representing the binary, not editable.
     * @return Optional binary editor, null when there is no binary.
     */
    public JComponent getBinaryEditor() {
        if(getBinary() != null){
            JTextField textField = new JTextField(getBinary());
            textField.setEnabled(false);
            textField.setEditable(false);
            return textField;
        }
        return null;
    }
    
    /**
     * Update label and tooltip
     */
    public final void updateName() {
    	_labelName.setText(getNickName());
    	setToolTipText(toString());
    }
    
	/**
	 * @return The item pop-up menu (not null).
	 */
    protected abstract JPopupMenu initPopup();
    
    protected final void drawPopup(MouseEvent event) {
		// A new popup is built on each show; the static field keeps only the last one, which the
		// drag and release handlers check for visibility.
		_popupMenu = initPopup();
		_popupMenu.show(this, event.getX(), event.getY());
    }
    
    // --------------------------------------------------------------------    
    // I/O FILE
    // --------------------------------------------------------------------    
    public XMLElement save( File file ) throws IOException {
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
        ioTree.add(new  XMLElement("Identifier", Integer.toString(getId())));
        ioTree.add(new  XMLElement("X-coordinate", Integer.toString(getLocation().x)));
        ioTree.add(new  XMLElement("Y-coordinate", Integer.toString(getLocation().y)));
        
        String currentPath = null;
        if(file != null) {
        	// A file with no parent directory makes getParentFile return null, which throws here.
        	currentPath = file.getParentFile().getAbsolutePath();
        }
        
        String tmp = getBinary(currentPath);
        if(tmp != null){
        	ioTree.add(new XMLElement("Binary", tmp));
        }
        if (getCategory() != null) {
            ioTree.add(new XMLElement("Category", getCategory()));
        }
        if (getFormula() != null) {
        	ioTree.add(new XMLElement("Formula", getFormula(currentPath)));
        }
        // slot counts are only written when there are slots
        if(!_inputDataSlots.isEmpty()) ioTree.add(new XMLElement("InputImages", Integer.toString(_inputDataSlots.size())));
        if(!_inputParameterSlots.isEmpty()) ioTree.add(new XMLElement("Parameters", Integer.toString(_inputParameterSlots.size())));
        if(!_outputDataSlots.isEmpty()) ioTree.add(new XMLElement("OutputImages", Integer.toString(_outputDataSlots.size())));
        if( this instanceof IScriptArgument ) {
        	IScriptArgument item = (IScriptArgument) this;
        	ioTree.add(new XMLElement("Is-Argument", Boolean.toString(item.isArgument())));
        }
        return ioTree;
    }

    /**
     * Save the input data, input parameter and input mask slots of the item.
     */
    public final List<XMLElement> saveSlots() throws IOException {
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
    
    protected final TreeItem getRelatedTreeItem() {
    	return Ariane.getWorkspace().getTree() .getTreeItem(getName(), getCategory());
    }

    public final void load(List<XMLElement> xmlTree) throws IOException {
    	loadProperties(xmlTree);
    	loadAdditionalProperties(xmlTree);
    }
    
    
    protected void loadAdditionalProperties(List<XMLElement> xmlTree) throws IOException {}
    
    protected final void loadProperties(List<XMLElement> xmlTree) throws IOException {
        int inputParameterNumber = 0;
        int inputDataNumber = 0;
        int outputDataNumber = 0;
        Point coordinates = new Point(0,0);

        for(XMLElement element : xmlTree) {
        	if ( element.getName().equalsIgnoreCase("NickName")){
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
        		_category = element.getValue();
        	} else if (element.getName().equalsIgnoreCase("Formula")) {
        		// setFormula calls getGraph, so the graph must be set before loading, which both
        		// constructors do.
        		setFormula(element.getValue());
        	} else if (element.getName().equalsIgnoreCase("Parameters")
        			|| element.getName().equalsIgnoreCase("ParametresEntree")) {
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
        	_inputParameterSlots.add(new InputParameterSlot(this, i));

        for(int i=0;i<outputDataNumber;i++)
        	_outputDataSlots.add(new OutputDataSlot(this, i));
        
        // An item read from a file has no tree item, so one is looked up by name and category
        // after both have been read.
        if( _treeItem == null )
        	_treeItem = getRelatedTreeItem();
        
        setLocation(coordinates);
    }
    
    /**
     * Create the corresponding GraphItem for each Element.
     * Each created GraphItem is added to the graph.
     * @param graph The graph receiving the items.
     * @param xmlTree The elements to read, may be null.
     * @param translation Unused.
     * @return the List of read GraphItems
     * @throws IOException
     */
    public final static List<GraphItem> load(Graph graph, List<XMLElement> xmlTree, boolean translation) throws IOException {
    	// A null list gives an empty result. Unknown tag names are skipped.
    	List<GraphItem> items = new ArrayList<GraphItem>();
        if (xmlTree == null) return items;
        for(XMLElement element : xmlTree) {
    		GraphItem item = null;
    		if (element.getName().equalsIgnoreCase("Operator") || element.getName().equalsIgnoreCase("Operateur")) {
    			item = new OperatorItem(graph, element.getChildren());
    		} else if (element.getName().equalsIgnoreCase("Note")) {
    			item = new NoteItem(graph, element.getChildren());
            } else if (element.getName().equalsIgnoreCase("Fichier")){ 
                	item = DataFile.getInstance(graph, element.getChildren());
            }else if (element.getName().equalsIgnoreCase("Loader")){
            	item = new LoaderItem(graph, element.getChildren());
            }else if (element.getName().equalsIgnoreCase("Saver")){
            	item = new SaverItem(graph, element.getChildren());
            }else if (element.getName().equalsIgnoreCase("Viewer")){
            	item = new ViewerItem(graph, element.getChildren());
            } else if (element.getName().equalsIgnoreCase("Filename")
            		|| element.getName().equalsIgnoreCase("Datafile")){
            	item = new FileNameItem(graph, element.getChildren());
            } else if (element.getName().equalsIgnoreCase("Constant")){
            	item = new ConstantItem(graph, element.getChildren());
            }
            else if (element.getName().equalsIgnoreCase("System")) {
    			item = new SystemItem(graph, element.getChildren() );
            }
            else if (element.getName().equalsIgnoreCase("Script")) {
    			item = new ScriptItem(graph, element.getChildren() );
            }
            else if (element.getName().equalsIgnoreCase("MacroOperator") || element.getName().equalsIgnoreCase("MacroOperateur")) { // for backward compatibility
    			item = new MacroOperatorItem(graph, element.getChildren() );
            }
            else if (element.getName().equalsIgnoreCase("Merge"))
                item = new ControlStructureMergeItem(graph, element.getChildren() );
            else if (element.getName().equalsIgnoreCase("Eval"))
                item = new EvalItem(graph, element.getChildren() );
            else if (element.getName().equalsIgnoreCase("Format"))
                item = new FormatItem(graph, element.getChildren() );
            else if (element.getName().equalsIgnoreCase("If"))
            {
                item = new ControlStructureIfItem(graph, element.getChildren() );
            }
            
            else if (element.getName().equalsIgnoreCase("Select"))
            {
                item = new ControlStructureSelectItem(graph, element.getChildren() );
            }
            else if (element.getName().equalsIgnoreCase("While"))
            {
                item = new ControlStructureWhileItem(graph, element.getChildren() );
            }
            else if (element.getName().equalsIgnoreCase("Until"))
            {
                // Until items are built as while items; any difference between the two must come
                // from the element's children.
                item = new ControlStructureWhileItem(graph, element.getChildren() );
            }
            else if (element.getName().equalsIgnoreCase("For"))
            {
                item = new ControlStructureForItem(graph, element.getChildren() );
            }
            
            
    		if(item != null){
    			// The location set while reading is passed on, so the graph places the item where
    			// it was saved.
    			Point coordinates = item.getLocation();
    			
    			graph.addItem(item, coordinates, true);
    			items.add(item);
    		}
        }
        return items;
    }

}
