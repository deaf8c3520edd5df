package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.swingext.AttributeValueLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/** 
 * <p>
 * PropertyPanel is a panel listing all properties for the selected item 
 * graph. It is indeed implemented as a new panel beside graph viewer. Graph items 
 * properties are displayed from top to bottom as follows:
 * <ol>
 * <li> the <em>name</em> of the modelItem;
 * <li> the <em>executable</em> part of the modelItem (if any)
 * <li> the <em>transformation manual</em> for documented 
 *      transformations (median filters, etc.)
 * <li> the <em>formula</em> of the modelItem (if any);
 * <li> some <em>parameters</em> of the modelItem (if any);
 * <li> the <em>entry data slots</em> of the modelItem (e.g. input images);
 * <li> etc.
 * </ol>
 *
 */

@SuppressWarnings("serial")
public final class PropertyPanel extends JPanel
{
  private final List<JButton> _inputButtons = new ArrayList<>();
  private final List<JButton> _outputButtons = new ArrayList<>();
  private final List<PropertyCouple> _properties = new ArrayList<>();
  private final List<PropertyCouple> _inputsOutputs = new ArrayList<>();
  private TextField _resultLabel;
  private ResourceBundle _currentLanguage;
  
  private static final int DEFAULT_ROW_HEIGHT = 25;

  public PropertyPanel() 
  {
    setOpaque(false);
  }

  // =================================================================
  /** 
   * Build panel for displaying graph item properties.
   * @param language The langage used to display properties
   * @param item     The graph item whose properties have to be displayed
   * =================================================================
   */

  public PropertyPanel(ResourceBundle language, GraphItemModel item) 
  {        
    // The bundle is kept so isCorrectlyLocalized can compare it by reference with the current
    // language.
    _currentLanguage = language;
    setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                               ArianeSettings.getString("PropertyViewer.title")+" ("+item.getId()+")"));        
    setLayout(new BorderLayout());
    setBackground(super.getBackground().darker());
    // This must run before initPanelContents, which only lays out what buildPropertyList put into
    // _properties and _inputsOutputs.
    buildPropertyList(item);
    JPanel contents = initPanelContents(item);
    // There is no horizontal scrollbar. adjustComponentSize gives each value a preferred width of
    // zero, so values do not widen the content.
    JScrollPane scrollPane = new JScrollPane(contents,
                                             JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    super.add(scrollPane, BorderLayout.CENTER);
  }

  // ----------------------------------------------------------------------------
  /** TRUE iff the panel was built with the current language. */
  
  public boolean isCorrectlyLocalized() 
  {
    // Comparison is by reference, so an equal but distinct bundle instance counts as a different
    // language. The no-argument constructor leaves the language null.
    return _currentLanguage == ArianeSettings.getLanguage();
  }

  // ----------------------------------------------------------------------------
  /** Refresh the result field and the enabled state of the slot buttons. 
   *  @param item The graph item to update
   */
  
  public void update(GraphItemModel item) 
  {
    // The panel is revalidated and repainted only if it has a result field or a slot button. An
    // item with no slots and no result leaves it untouched.
    boolean updated = false;
    if(_resultLabel != null){
      updated = true;
      if(item.getExecutionStatus() == GraphItemModel.Status.EXECUTED){
        _resultLabel.setText(item.getOutputResultSlot().getValue());
      }else{
        _resultLabel.setText(ArianeSettings.getString("PropertyViewer.result.unbound"));
      }
    }
    
    // Buttons are looked up by the item's current slot index, so the item must not have gained
    // input slots since this panel was built.
    if(!_inputButtons.isEmpty()){
      // can happen !
      for(int i = 0; i < item.getInputDataSlots().size(); i++){
        updated = true;
        // Uses the same test as createInputElement, so a refresh gives the same state as a
        // rebuild.
        boolean enabled = 
          item.getExecutionStatus() == GraphItemModel.Status.EXECUTED &&
          item.getInputDataSlots().get(i).isValidateValue();        
        _inputButtons.get(i).setEnabled(enabled);
      }
    }
    
    // The same index rule applies here: output slot i must still match the button added at
    // position i.
    if(!_outputButtons.isEmpty()){
      // can happen !
      for(int i = 0; i < item.getOutputDataSlots().size(); i++){
        updated = true;
        boolean enabled = 
          item.getExecutionStatus() == GraphItemModel.Status.EXECUTED &&
          item.getOutputDataSlots().get(i).isValidate();          
        _outputButtons.get(i).setEnabled(enabled);
      }
    }
    
    if(updated){
      this.revalidate();
      this.repaint();
    }
  }
  
  // =================================================================
  /** 
   * This method creates the contents of the panel for displaying a modelItem 
   * properties. Item properties are displayed from top to bottom as follows:
   * <ol>
   * <li> the <em>name</em> of the modelItem;
   * <li> the <em>executable</em> part of the modelItem (if there is one)
   * <li> the <em>formula</em> of the modelItem (if there is one);
   * <li> the <em>parameters</em> of the modelItem (if there are some);
   * <li> <em>entry data slots</em> of the modelItem (e.g. input images);
   * <li> ...
   * </ol>
   * @param item The selected modelItem.
   * @return The built panel.
   * =================================================================
   */

  private JPanel initPanelContents(GraphItemModel item) 
  {    
    JPanel contents = new JPanel();
    contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
    contents.setBackground(getBackground().darker());
    // A width of 10000 works as an unbounded width. BoxLayout can then stretch each row across the
    // panel while its height stays at DEFAULT_ROW_HEIGHT.
    Dimension d = new Dimension(10000,DEFAULT_ROW_HEIGHT);
    
    // All properties share this one panel, added as title then value for each. Adding it again on
    // each pass leaves a single copy in contents. If _properties is empty it is never added.
    JPanel attributePanel = new JPanel(new AttributeValueLayout());
    
    for(final PropertyCouple property : _properties) {
      JLabel title = new JLabel(property._title);
      title.setOpaque(true);
      title.setBorder(new EmptyBorder(0, 2, 0, 0));
      title.setFont(UserPreferences.getDefaultFont());
      attributePanel.add(title);
      //---------------------------------------------------
      JComponent component = property._value;
      adjustComponentSize(component);
      attributePanel.add(property._value);
      attributePanel.setMaximumSize(d);
      contents.add(attributePanel);
    }   
    
    // Each input or output gets its own row, with the title above the slot button.
    for(final PropertyCouple property : _inputsOutputs) {
      JPanel panel = new JPanel(new BorderLayout());
      JLabel title = new JLabel(property._title);
      title.setOpaque(true);
      title.setBorder(new EmptyBorder(0, 2, 0, 0));
      title.setFont(UserPreferences.getDefaultFont());
      panel.add(title, BorderLayout.NORTH);
      //---------------------------------------------------
      JComponent component = property._value;
      adjustComponentSize(component);
      panel.add(property._value, BorderLayout.CENTER);
      panel.setMaximumSize(d);
      contents.add(panel);
    }
        
    JPanel buttonPanel = new JPanel(new GridLayout(1,2));
    JButton buttonOK = new JButton(ArianeSettings.getString("Graph.Menu.execute"));
    buttonOK.setFont(UserPreferences.getDefaultFont());
    // Execute starts the whole graph, not just this item.
    buttonOK.addActionListener(e -> {
      item.getGraph().startExecution();
    });
    buttonPanel.add(buttonOK);
    JButton buttonReset = new JButton(ArianeSettings.getString("Graph.Menu.reset"));
    buttonReset.setFont(UserPreferences.getDefaultFont());
    buttonReset.addActionListener(e -> {
      item.resetAll();
    });
    // d is rebound to a new Dimension rather than changed. The 10000 x 25 object shared by the
    // rows above stays the same. The height is read before the reset button is added.
    d = buttonPanel.getPreferredSize();
    d.width = 10000;
    buttonPanel.setMaximumSize(d);
    buttonPanel.add(buttonReset);
    contents.add(buttonPanel);    
    // The glue takes up spare height so the rows stay at the top.
    contents.add(Box.createVerticalGlue());
    return contents;
  }

  // =================================================================
  /**
   * Resize the specified component so that to be nice with the layout.
   * The preferred width is set to zero and the preferred height is kept,
   * so that the layout decides the width.
   * @param component The component to reshape.
   * =================================================================
   */

  private void adjustComponentSize(JComponent component) 
  {
    // Only the height is kept; the width is left to the layout.
    final int height = component.getPreferredSize().height;
    final Dimension dimension = new Dimension(0, height);
    component.setPreferredSize(dimension);
  }
  
  // =================================================================
  /** 
   * Populate the 'properties' array. 
   * =================================================================
   */

  private void buildPropertyList(GraphItemModel item) 
  {               
    // Call order sets the display order within each list. All of _properties, including the result
    // added last, is shown above every input and output row.
    createNameElement(item);
    createCategoryElement(item);
    createBinaryElement(item);
    createManualElement(item);
    createFormulaElement(item);
    createSpecificElement(item);
    createParametersElement(item);
    createInputElement(item);
    createOutputElement(item);
    createResultElement(item);
  }

  // ----------------------------------------------------------------------------
  
  private void createResultElement(GraphItemModel item) 
  {
    // With no result slot, _resultLabel stays null and update leaves the result alone.
    if(item.getOutputResultSlots().size() > 0){
      JComponent component;
      _resultLabel = new TextField();
      if(item.getExecutionStatus() == GraphItemModel.Status.EXECUTED){
        _resultLabel.setText(item.getOutputResultSlot().getValue());
      }else{
        _resultLabel.setText(ArianeSettings.getString("PropertyViewer.result.unbound"));
      }
      // Read-only; TextField.setEditable switches the field to the control background.
      _resultLabel.setEditable(false);
      component = _resultLabel; 
      _properties.add(new PropertyCouple(ArianeSettings.getString("PropertyViewer.result"), component));
    }
  }

  private void createOutputElement(GraphItemModel item) 
  {
    /* the output images */

    for(int i = 0; i < item.getOutputDataSlots().size(); i++){        
      // The slot's value editor must be a JButton. The slot's view makes a new one at each call,
      // so this panel owns the buttons it adds.
      JButton button = (JButton)item.getOutputDataSlots().get(i).getView().getValueEditor();
      boolean enabled = item.getExecutionStatus()==GraphItemModel.Status.EXECUTED && 
                        item.getOutputDataSlots().get(i).isValidate();        
      button.setEnabled(enabled);
      // Position i in _outputButtons must match output slot i; update relies on this.
      _outputButtons.add(button);        
      // Indices start at 0, for example the first output is labelled "#0 (ctrl-0)".
      _inputsOutputs.add(new PropertyCouple
                         (ArianeSettings.getString("PropertyViewer.output") + " #" + 
                          i     +" (ctrl-"+i+")", button));
    }
  }

  private void createInputElement(GraphItemModel item) 
  {
    /* the input images */

    for(int i = 0; i < item.getInputDataSlots().size(); i++){
      @SuppressWarnings("rawtypes")
      JButton button = (JButton)item.getInputDataSlots().get(i).getView().getValueEditor();        
      boolean enabled = 
        item.getExecutionStatus() == GraphItemModel.Status.EXECUTED &&
        item.getInputDataSlots().get(i).isValidateValue();        
      button.setEnabled(enabled);
      // Position i in _inputButtons must match input slot i; update relies on this.
      _inputButtons.add(button);        
      _inputsOutputs.add(new PropertyCouple
                         (ArianeSettings.getString("PropertyViewer.input") + 
                          " #" + i, button));      
    }
  }

  private void createParametersElement(GraphItemModel item) 
  {
    /* the parameters */

    for(int i = 0; i < item.getInputParameterSlots().size(); i++){
      ParameterSlot parameterSlot = item.getInputParameterSlots().get(i);        
      // The editor belongs to the slot's view, so only one panel can show it at a time.
      JComponent component = parameterSlot.getView().getValueEditor();                  
      _properties.add(new PropertyCouple(item.getInputParameterSlots().get(i).getName(), component));
    }
  }
  
  private void createSpecificElement(GraphItemModel item) 
  {
    /* specific properties */
      
    List<PropertyCouple> additionalProperties = item.getView().getSpecificProperties();
    // A null list means the view has no specific properties.
    if(additionalProperties != null) _properties.addAll(additionalProperties);
  }

  private void createFormulaElement(GraphItemModel item) 
  {
    /* the transformation's formula */

    if(item.getFormula()==null) return;
    if (!item.isDisplayableFormula()) return;
    JComponent component = item.getView().getFormulaEditor();
    _properties.add(new PropertyCouple(item.getFormulaLabel(), component));
  }

  private void createManualElement(GraphItemModel item) 
  {
    /* Further explanations, computation details, ... */

    JButton manualButton = new JButton(item.getName());
    manualButton.setFont(UserPreferences.getDefaultFont());
    manualButton.addActionListener(e -> {
      item.getView().displayDocumentationManual();      
    });
    _properties.add(new PropertyCouple(ArianeSettings.getString("PropertyViewer.documentation"), manualButton));
  }

  private void createBinaryElement(GraphItemModel item) 
  {
    /* the code to be executed */

    JComponent editor = item.getView().getBinaryEditor();
    // Items without a binary editor get no row.
    if (editor != null)
      {
        _properties.add(new PropertyCouple(ArianeSettings.getString("PropertyViewer.binary"), editor));
      }
  }
  
  private void createCategoryElement(GraphItemModel item) 
  {
    /* the category */

    if(item.getCategory()!=null){
      JTextField component = new JTextField(item.getCategory());
      // Disabled so the category cannot be edited.
      component.setEnabled(false);
      _properties.add(new PropertyCouple(ArianeSettings.getString("PropertyViewer.category"), component));
    }
  }

  private void createNameElement(GraphItemModel item) 
  {
    /* the (long) name */

    _properties.add(new PropertyCouple(ArianeSettings.getString("PropertyViewer.name"), item.getView().getNameEditor()));
  }

  // ============================================================
  /**
   *  Represents a property of the selected item, i.e a couple (title, value).  
   *  A property is displayed as a text field. The content of such a 
   *  field may be a long name indicating the semantics of the property
   *  (e.g. "Name" for a name, "Parameter" for a parameter, ...), or a
   *  combo-box, or a number, etc.
   */

  // ----------------------------------------------------------------------------
  
  public static final 
  @SuppressWarnings("serial")
  class PropertyCouple {

    private final String _title;
    private final JComponent _value;
        
    public PropertyCouple(String title, JComponent value) {
      this._title = title;
      // This replaces the font of the passed component itself, including shared slot editors.
      value.setFont(UserPreferences.getDefaultFont());
      this._value = value;
    }
  }
  
  // ----------------------------------------------------------------------------
  
  /** Text field that uses the disabled text color and shows the
      control background when it is not editable.
  */

  public static final 
  @SuppressWarnings("serial")
  class TextField extends JTextField {
    
    public TextField() {
      // The disabled text colour is used in both states, including when the field is editable.
      Color disabledTextColor = UIManager.getColor("TextField.disabledText");
      setForeground(disabledTextColor);
    }
    
    @Override
    public void setEditable(boolean editable) {
      super.setEditable(editable);
      Color disabledBackground = null;
      if(editable){
        disabledBackground = UIManager.getColor("TextField.background");
        setBackground(disabledBackground);
      }else{
        disabledBackground = UIManager.getColor("control");
        setBackground(disabledBackground);
      }
    }
    
  }
  
}
