package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.SlotModel;
import fr.syronex.pantheon.ariane.presenter.GraphItemPresenter;
import fr.syronex.pantheon.ariane.view.PropertyPanel;
import fr.syronex.pantheon.swingext.FadingEffects;
import fr.syronex.pantheon.swingext.RoundedBorder;
import fr.syronex.pantheon.swingext.RoundedPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * View of an item of a graph: a rounded panel showing the slots, the nick
 * name, the execution status and the comment of the item, with its mouse,
 * focus, key and popup handling.
 * The view reaches its model through the {@link GraphItemPresenter} given by
 * {@link #setGraphElementPresenter(GraphItemPresenter)}.
 */
@SuppressWarnings("serial")
public abstract class GraphElementView extends RoundedPanel implements MouseListener, MouseMotionListener, FocusListener, KeyListener {

    /**
     * Loaded once for the class and shared by all views.
     */
    private static ImageIcon _unexecutedStatusIcon;
    private static ImageIcon _runningStatusIcon;
    private static ImageIcon _executedStatusIcon;
    private static ImageIcon _errorStatusIcon;

    static {
    	_unexecutedStatusIcon = ArianeSettings.getIcon("StatusIcon0.png");
    	_runningStatusIcon = ArianeSettings.getIcon("StatusIcon1.png");
    	_executedStatusIcon = ArianeSettings.getIcon("StatusIcon2.png");
    	_errorStatusIcon = ArianeSettings.getIcon("StatusIcon3.png");
    }
    
    /**
     * Pure red. A selected item gets a 1-pixel red rounded border; an unselected one gets a
     * 0-pixel border.
     */
    private static final Color    SELECTED_HIGHLIGHT_COLOR = new Color(0xff, 0x00, 0x0);
    private static final Border   UNSELECTED_BORDER        = new RoundedBorder(0);
    private static final Border   SELECTED_BORDER          = new RoundedBorder(1, SELECTED_HIGHLIGHT_COLOR);

    private JTextField _textFieldName;
    
    private JLabel _labelName;
    
    private JComponent _commentPanel;

    /**
     * Label to display the item execution status.
     */
    private JLabel _labelStatus; 

    /**
     * Popup menu shared by all items.
     */
	private static JPopupMenu _popupMenu;
        
    /**
     * Cached between displays. It is rebuilt only when missing or when the interface language
     * changed.
     */
    private PropertyPanel _properties;

    /**
     * Null until setGraphElementPresenter is called.
     */
    private GraphItemPresenter _presenter;

	/**
	 * Builds the name label and editor, the status label and the comment;
	 * the view shows nothing until its presenter is set and it is drawn.
	 */
	protected GraphElementView() {
    	// Must run before getCommentEditor and any nick name change, since those use the name
    	// label and text field created here.
		initialize();
		// getCommentEditor can be overridden and runs from this constructor, so an override runs
		// before its own class's fields are initialised.
		_commentPanel = getCommentEditor();
	}

    private void initialize() {
    	_labelName = new JLabel();
    	_labelName.setFont(UserPreferences.getDefaultFont());
    	
    	// The name field writes through getModel, so the presenter must be set before the field
    	// can lose focus or take Enter.
    	_textFieldName = new JTextField();
    	_textFieldName.addFocusListener(new FocusListener() {
			
			@Override
			public final void focusLost(FocusEvent event) {
		        // The rename is recorded in the undo history both when the field loses focus and
		        // when Enter is pressed.
		        getModel().setNickName( ((JTextField)event.getSource()).getText(), true);
			}
			
			@Override
			public final void focusGained(FocusEvent event) { }
		});
    	_textFieldName.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
		        getModel().setNickName( ((JTextField)event.getSource()).getText(), true);
			}
		});
    	
    	_labelStatus = new JLabel();
    	// draw places all children with GridBagConstraints, so it relies on this layout.
    	setLayout(new GridBagLayout());
    	
    	// The view handles its own mouse, focus and key events; the methods further down are the
    	// handlers.
    	addMouseListener(this);
        addMouseMotionListener(this);
        addFocusListener(this);
        addKeyListener(this);
    }

	/**
	 * Links this view to the presenter of its item.
	 * @param presenter The presenter between this view and its model.
	 */
	public void setGraphElementPresenter(GraphItemPresenter presenter) {
		_presenter = presenter;
	}

	/**
	 * @return The presenter of this view, null until it is set.
	 */
	public final GraphItemPresenter getPresenter() {
		return _presenter;
	}

	/**
	 * @return The model shown by this view.
	 */
	protected final GraphItemModel getModel() {
		// Calling this before setGraphElementPresenter throws NullPointerException.
		return _presenter.getModel();
	}

    // return a label displaying the comment
    protected JComponent getCommentEditor() {
        JLabel label = new JLabel();
    	// The width is capped at 150 pixels, while the height is left practically unbounded. draw
    	// applies the width cap to the preferred size.
    	label.setMaximumSize(new Dimension(150, 10000));

    	int size = UserPreferences.getDefaultFont().getSize();
    	// The comment uses the default font one point smaller, e.g. 11 for a 12-point default.
    	label.setFont(UserPreferences.getDefaultFont().deriveFont(size-1.0F));
        label.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );
        return label;
    }
    
    public final void setComment(String comments) {
        // Only JLabel and JTextArea comment panels are updated; any other component returned by
        // getCommentEditor silently ignores the comment.
        if( _commentPanel instanceof JLabel )
        	((JLabel)_commentPanel).setText(comments);
        else
			if( _commentPanel instanceof JTextArea )
				((JTextArea)_commentPanel).setText(comments);
    }
    
    /**
     * Shows the icon of the given execution status.
     * @param status The execution status of the item.
     */
    public final void displayStatus(GraphItemModel.Status status) {
    	// A null status throws NullPointerException. The default branch leaves the previous icon
    	// in place.
    	switch(status) {
    	case UNEXECUTED:	_labelStatus.setIcon(_unexecutedStatusIcon); break;
    	case RUNNING:		_labelStatus.setIcon(_runningStatusIcon); break;
    	case EXECUTED:		_labelStatus.setIcon(_executedStatusIcon); break;
    	case ERROR:			_labelStatus.setIcon(_errorStatusIcon); break;
    	default:    		break;
    	}
    }

    /**
     * Refreshes the property panel, if any, after a slot was connected or
     * disconnected.
     */
    public final void refreshPropertyViewer() {
    	// validate lays out the changed slot rows again before repaint, so the new layout is what
    	// gets painted.
    	if( _properties != null ) {
    		_properties.validate();
    		_properties.repaint();
    	}
    }

    /**
     * Hides the property panel, if any.
     */
    public final void hidePropertyViewer() {
		// Unlike removePropertyViewer, the panel stays cached and is shown again on the next
		// display.
		if( _properties != null )
        	_properties.setVisible(false);
    }

    /**
     * @return The formula editor: a text field editing the formula of the item;
     * the formula is changed when the field loses focus or is validated.
     */
    public JComponent getFormulaEditor() {
    	// The formula is applied on focus loss and on Enter, so one edit can be applied twice.
    	// Both calls record the change in the undo history.
    	JTextField formulaText = new JTextField(getModel().getFormulaText());
    	
    	formulaText.addFocusListener(new FocusListener() {
			
			@Override
			public final void focusLost(FocusEvent event) {
		        getModel().changeFormula(((JTextField)event.getSource()),
		        		((JTextField)event.getSource()).getText(), true);
			}
			
			@Override
			public final void focusGained(FocusEvent event) { }
		});
    	formulaText.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
		        getModel().changeFormula((JTextField)event.getSource(),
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
     * Shows the given nick name in the name editor.
     * @param name The nick name, empty when the item has none.
     */
    public final void setNameEditorText(String name) {
    	_textFieldName.setText(name);
    }
    
    /**
     * JComponent representing the binary, not editable.
     * @return Optional binary editor, null when there is no binary.
     */
    public JComponent getBinaryEditor() {
        if(getModel().getBinary() != null){
            // Shown disabled and read-only, so the binary is displayed but never edited through
            // this field.
            JTextField textField = new JTextField(getModel().getBinary());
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
    	_labelName.setText(getModel().getNickName());
    	setToolTipText(getModel().toString());
    }
    
	/**
	 * @return The item pop-up menu (not null).
	 */
    protected abstract JPopupMenu initPopup();
    
    /**
     * @return The popup menu items shared by all items: copy, cut, execute,
     * reset and remove.
     */
    protected final JPopupMenu createDefaultPopup() {
		// A new menu is built on each call, so every listener reaches the model through this view
		// when clicked.
		final JPopupMenu popup = new JPopupMenu();
		JMenuItem item;
		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.copy"));
		item.addActionListener(event -> Ariane.getPresenter().copy());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		popup.add(item);
		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.cut"));
		item.addActionListener(event -> Ariane.getPresenter().cut());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		popup.add(item);
		popup.addSeparator();
		item = new JMenuItem(ArianeSettings.getString("PopupMenu.execute"));
		item.addActionListener(event -> getModel().getGraph().startExecution());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
		popup.add(item);
		item = new JMenuItem(ArianeSettings.getString("PopupMenu.reset"));
		item.addActionListener(event -> getModel().resetAll());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
		popup.add(item);
		item = new JMenuItem(ArianeSettings.getString("PopupMenu.remove"));
		item.addActionListener(event -> getModel().delete());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		popup.add(item);
		return popup;
    }
    
    protected final void drawPopup(MouseEvent event) {
		// A new popup is built on each show; the static field keeps only the last one, which the
		// drag and release handlers check for visibility.
		_popupMenu = initPopup();
		// The coordinates are relative to this view, so the menu opens where the click happened.
		_popupMenu.show(this, event.getX(), event.getY());
    }
    
    /**
     * Draw the item: slots, name, status and comment.
     */
    public void draw() {
    	GraphItemModel model = getModel();
    	List<InputDataSlot> inputDataSlots = model.getInputDataSlots();
    	List<OutputDataSlot> outputDataSlots = model.getOutputDataSlots();
    	List<ParameterSlot> inputParameterSlots = model.getInputParameterSlots();
    	
    	// The layout is rebuilt from nothing on each call, so components added earlier are removed
    	// first.
    	removeAll();
    	// The colour is read from the subclass on every draw, so a colour that depends on state
    	// follows it.
    	setBackground(getBackgroundColor());
    	setBorder(model.isSelected() ? SELECTED_BORDER : UNSELECTED_BORDER);
    	
    	_labelName.setText(model.getNickName());
    	setToolTipText(model.toString());
    	
    	GridBagConstraints constraints = new GridBagConstraints();
    	constraints.gridheight = 1;
    	constraints.anchor = GridBagConstraints.NORTHWEST;
    	constraints.gridy = 0;

    	// Only the first parameter slot gets the 5-pixel left margin set here; the loop switches
    	// to the plain insets after it.
    	constraints.insets = new Insets(1,5,1,0);
    	final Insets insets = new Insets(1,0,1,0);
    	
		SlotModel slot;

		// Paint horizontally parameter slots
    	for( int i=0; i<inputParameterSlots.size(); i++ ) {
    		slot = inputParameterSlots.get(i);
    		
    		constraints.gridx = i;
    		add(slot.getView(), constraints);
    		// Only the first parameter slot gets the 5-pixel left margin; later ones use the plain
    		// insets.
    		constraints.insets = insets; // only left margin for first slot
    	}
 
        int numberOfParamaters = inputParameterSlots.size();
        // With no parameters the mask slot still goes to column 1, so it stays on the east side;
        // for example 3 parameters put it in column 3.
        if( numberOfParamaters == 0 )
        	numberOfParamaters = 1; // To put mask slot at east.
    	
    	// Paint mask slot at the east
		constraints.insets = new Insets(0,0,0,5);
    	constraints.anchor = GridBagConstraints.NORTHEAST;
    	constraints.gridx = numberOfParamaters;
    	// The mask slot is optional; when absent its column is still reserved for the output
    	// slots.
    	if(model.getInputMaskSlot() != null)
        	add(model.getInputMaskSlot().getView(), constraints);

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
		displayStatus(model.getExecutionStatus());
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
        int maxSlot = inputDataSlots.size() > outputDataSlots.size() ?
        		inputDataSlots.size() : outputDataSlots.size();
		for(int i=0;i<maxSlot ;i++) {
			if( i < inputDataSlots.size() ){
				constraints.gridx = 0;
				constraints.anchor = GridBagConstraints.WEST;
				slot = inputDataSlots.get(i);
				add(slot.getView(), constraints);
			}
			if( i < outputDataSlots.size() ) {
				// Output data slots share the mask's column, so they line up on the east side.
				constraints.gridx = numberOfParamaters;
				constraints.anchor = GridBagConstraints.EAST;
				slot = outputDataSlots.get(i);
				add(slot.getView(), constraints);
			}
			constraints.gridy++;
		}
		
		int ligne = inputDataSlots.size() > outputDataSlots.size() ?
				inputDataSlots.size() : outputDataSlots.size();
		// gridy has already passed all slot rows in the loop, so adding the row count again leaves
		// empty rows before the result slot; GridBagLayout gives empty rows no height.
		constraints.gridy += ligne;
    	constraints.insets = new Insets(0,0,2,10);
    	// Only the first output result slot is shown.
    	if(!model.getOutputResultSlots().isEmpty()) {
    		constraints.gridx = numberOfParamaters;
        	constraints.gridwidth = 1;
        	constraints.gridheight = 1;
        	constraints.anchor = GridBagConstraints.SOUTHEAST;
        	// Drawn in the mask's column at the south-east corner, one cell wide and one cell
        	// high.
        	add(model.getOutputResultSlot().getView(), constraints);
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

		// Wrapping and centring use the whole width of the view.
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
		// Printing uses a white background instead of the screen colour from getBackgroundColor.
		gc.setColor( Color.white);
		gc.fillRect( 0, 0, size.width, size.height);
		gc.setColor( Color.black);
		gc.setFont( UserPreferences.getDefaultFont() );
		FontMetrics fontMetrics = gc.getFontMetrics();
		int row = fontMetrics.getHeight(); // affect 'row' to the height (below)
		gc.drawLine( 0, row+4, size.width, row+4 );
	}
	
    public abstract Color getBackgroundColor();
    
    /**
     * Show the item manual.
     */
    public final void displayDocumentationManual() {
        // Items without a documentation URL do nothing.
        if( getModel().getDocumentationURL() != null )
        	Ariane.getPresenter().displayLibraryDocumentationPage(
        			getModel().getName(),
        			getModel().getDocumentationURL());
    }

	/**
	 * Shows the selection status of the item.
	 * @param selected New selection status.
	 */
    public final void setSelected(boolean selected) {
		// Only the border changes here. draw sets the border again from the model's selection
		// flag.
		setBorder(selected ? SELECTED_BORDER : UNSELECTED_BORDER);
    }
    
	@Override
	public final void mouseClicked(MouseEvent event) {
		// Any click count above one counts, so a triple click runs the double-click action a
		// second time.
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
        	getPresenter().addInCurrentSelection(false);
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
        	// The item is added to the selection without extending it, so the popup acts on this
        	// item.
        	getPresenter().addInCurrentSelection(false);
        	drawPopup(event);
    	}
    	else {
    		// Selection is only extended when no popup is shown and the graph reports that no drag
    		// was dropped.
    		if((_popupMenu == null || !_popupMenu.isVisible())
    		   && !getModel().getGraph().dropSelection()) {
                   	
    			// Add in selection only in the case of shift or control keys
    			// that were pressed. 
    			if( event.isShiftDown() || event.isControlDown() )
    				getPresenter().addInCurrentSelection(true);
    		}
        }
	}
	
	@Override
	public final void mouseDragged(MouseEvent event) {
		// No drag while the popup is open. An unselected item is selected first, so the drag moves
		// it.
		if( _popupMenu == null || !_popupMenu.isVisible() ) {
    		if( !getPresenter().isSelected() ) {
    			getPresenter().addInCurrentSelection(event.isShiftDown() || event.isControlDown());
    		}
    			
            // The point is moved into the parent's coordinates, since the graph moves the whole
            // selection in its own space.
            event.translatePoint(getLocation().x, getLocation().y);
            // The graph moves the whole selection, not only this item.
            getModel().getGraph().dragSelection(event);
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
		// The property panel is shown before the selection changes.
		showPropertyPanel();
		
		// The first focus on an unselected item selects it; focusIn runs only when it was already
		// selected.
		if( getPresenter().isSelected() )
			focusIn();
		else getPresenter().addInCurrentSelection(false);
	}
	
    @Override
    public final void keyPressed(KeyEvent event){
    	// Key presses go to the graph view, so graph shortcuts still work while an item has focus.
    	getModel().getGraph().getView().onKeyPressed(event);
    }
		
	@Override
	public final void keyReleased( KeyEvent evt ) { }
	@Override
	public final void keyTyped( KeyEvent evt ) { }
	    
    /**
     * Display its property panel.
     */
    private void showPropertyPanel() {
    	Ariane.getPresenter().displayPropertyPanel(getModel().getGraph(), getPropertyViewer());
    }
    
    private void hidePropertyPanel() {
    	// Passing null clears the property panel shown for this graph.
    	Ariane.getPresenter().displayPropertyPanel(getModel().getGraph(), null);
    }
    
    /**
     * Create the item property viewer.
     * @return A new created property viewer.
     */
    protected PropertyPanel createPropertyViewer() {
    	return new PropertyPanel(ArianeSettings.getLanguage(), getModel());
    }
    
    /**
     * @return The property viewer.
     */
    private PropertyPanel getPropertyViewer() {
    	// The viewer is rebuilt when the interface language has changed since it was created;
    	// language objects are compared by reference.
    	if( _properties == null ||
    		!_properties.isCorrectlyLocalized() )
    		_properties = createPropertyViewer();

    	_properties.setVisible(true);
    	return _properties;
    }
    
	public final void updatePropertyViewer() {
		if( _properties != null )
    	_properties.update(getModel());
	}
	
	public final void removePropertyViewer() {
		if( _properties != null )
		_properties.setVisible(false);
		// Set to null so the next display builds a new viewer from the current model.
		_properties = null;
	}
    
    /**
     * @return Piece of property to be displayed as a specific part of
     * the property viewer, null by default.
     */
    public List<PropertyPanel.PropertyCouple> getSpecificProperties() {
    	// Null means the property viewer has no item-specific part.
    	return null;
    }

    /**
     * Asks the user for the prototype of the item: its short name and the
     * numbers of its input data, parameter and output data slots.
     * A null name or a negative number is not asked.
     * @param name Proposed short name, or null.
     * @param numbers Proposed numbers of input data, parameter and output data
     * slots; replaced by the chosen ones.
     * @return The chosen name (the item name when none was asked), or null if
     * the user cancelled.
     */
    public final String askPrototype(String name, int[] numbers) {
    	// The titles line up with the numbers by index, so at most 3 numbers can be shown. A
    	// fourth non-negative entry throws ArrayIndexOutOfBoundsException.
    	final String[] titles = { ArianeSettings.getString("PropertyViewer.input"),
    			ArianeSettings.getString("PropertyViewer.parameter"),
    			ArianeSettings.getString("PropertyViewer.output") };
    	// Two columns, label and field, with as many rows as fields shown.
    	final JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
    	// The field is always created but is added to the panel only when a name is proposed.
    	final JTextField nameField = new JTextField(name);
    	if( name != null ) {
    		panel.add(new JLabel(ArianeSettings.getString("PropertyViewer.name")));
    		panel.add(nameField);
    	}
    	final JSpinner[] spinners = new JSpinner[numbers.length];
    	for( int i=0; i<numbers.length; i++ ) {
    		if( numbers[i] >= 0 ) {
    			// Each count ranges from 0 to 99 in steps of 1. A proposed number above 99 makes
    			// SpinnerNumberModel throw IllegalArgumentException.
    			spinners[i] = new JSpinner(new SpinnerNumberModel(numbers[i], 0, 99, 1));
    			panel.add(new JLabel(titles[i]));
    			panel.add(spinners[i]);
    		}
    	}
    	FadingEffects.fadeIn(Ariane.getFrame());
    	final int answer = JOptionPane.showConfirmDialog(Ariane.getFrame(), panel,
    			getModel().getName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    	FadingEffects.fadeOut(Ariane.getFrame());
    	// Cancelling or closing the dialog returns null and leaves numbers unchanged.
    	if( answer != JOptionPane.OK_OPTION )
    		return null;
    	for( int i=0; i<numbers.length; i++ ) {
    		if( spinners[i] != null )
    			numbers[i] = (Integer) spinners[i].getValue();
    	}
    	// A blank name keeps the proposed one.
    	if( name == null )
    		return getModel().getName();
    	return nameField.getText().trim().isEmpty() ? name : nameField.getText().trim();
    }
}
