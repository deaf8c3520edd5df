/*
 * Shows a dialog that edits the attributes of one operator held in a node of the operator tree.
 * Each field is filled from the TreeItem that is the node's user object. Validate writes the
 * fields back to that item and tells the tree model the node changed. Then it checks the signature
 * against the new parameter count and closes the dialog. Cancel and the window close button close
 * the dialog without writing anything.
 */
package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.OperatorItem;
import fr.syronex.pantheon.ariane.model.graph.element.etc.ItemSignatureParser;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.swingext.GDialog;
import fr.syronex.pantheon.swingext.HTMLDocumentEditor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.MalformedParameterizedTypeException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultTreeModel;

/**
 * Definition of a window that is used to define the attributes of commands.
 */
public final class OperatorEditor extends GDialog {

  /**
   * The current operator being defined.
   * It is referenced by the Tree <code>_currentNode</code>.
   */
  private TreeItem _currentOperator;

  /**
   * The node of the Tree that references the operator being edited.
   */
  private final MutableTreeItem _currentNode;

  /**
   * The data model for the tree of operator items.
   */
  private final DefaultTreeModel _treeModel;

  /**
   * The field to define the name of the task.
   */
  private JTextField _textfield1;

  /**
   * The field to define the binary program associated to the task.
   */
  private JTextField _textfield2;

  /**
   * The field to define the command line syntax of the operator.
   */
  private JTextField _textfield2bis;

  /**
   * The field to store the URL associated to the documentation page of the operator.
   */
  private JTextField _docURLField;

  /**
   * The field to define the optional generic type signature.
   */
  private JTextField _signature;

  /**
   * The field to define the number of command line parameters of the operator.
   */
  private JSpinner _textFieldiP;

  /**
   * The field to define the number of input data slots of the operator.
   */
  private JSpinner _textFieldiI;

  /**
   * The field to define the number of output data slots of the operator.
   */
  private JSpinner _textFieldiO;

  /**
   * Constructor.
   * @param dialog the dialog used as reference when the dialog will be displayed
   * in order to define its location relative to its parent component
   * @param currentNode node of the operator to be edited
   * @param treeModel tree model
   */
  public OperatorEditor(final JDialog dialog,
                        final MutableTreeItem currentNode,
                        final DefaultTreeModel treeModel) {
    super(dialog, ArianeSettings.getString("OperatorEditor.title"), true);
    _currentNode = currentNode;
    _treeModel = treeModel;
    // The node's user object must be a TreeItem, or this cast throws ClassCastException. This has
    // to happen before displayContent, which reads every field from _currentOperator.
    _currentOperator = (TreeItem)_currentNode.getUserObject();
    // Closing the window with its frame button takes the same path as Cancel, so nothing is
    // written.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent event) {
        cancelAction();
      }
    });
    displayContent();
    setLocationRelativeTo(dialog);
  }

  /**
   * Display the main contents of the 'command' dialog window.
   */
  private void displayContent() {
    // text filed to set the name of the task
    final JPanel textPanel;
    textPanel = new JPanel(new GridBagLayout());
    textPanel.setBorder(BorderFactory.createTitledBorder
                        (BorderFactory.createEtchedBorder(),
                         ArianeSettings.getString("OperatorEditor.borderTitle")));
    // One constraints object is shared by every add call. gridwidth REMAINDER ends the current
    // row, and setting it back to 1 starts the next label cell, so the order of these assignments
    // sets the layout.
    final GridBagConstraints cst = new GridBagConstraints();
    cst.fill = GridBagConstraints.BOTH;
    cst.anchor = GridBagConstraints.WEST;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.name")), cst);
    _textfield1 = new JTextField(30);
    _textfield1.setText(_currentOperator.getName());
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(_textfield1, cst);
    cst.gridwidth = 1;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.binary")), cst);
    _textfield2 = new JTextField(30);
    String binary;
    // The field shows the absolute path found for the command part of the stored binary string. It
    // is left empty when that lookup gives null or an empty string.
    binary = UserPreferences.getAbsoluteBinary(OperatorItem.getCommandPart(_currentOperator.getBinaryPath()));
    if((binary != null) && (binary.length() > 0)) {
      _textfield2.setText(binary);
    }
    textPanel.add(_textfield2, cst);
    final JButton loadBinaryButton = new JButton(ArianeSettings.getString("OperatorEditor.load"));
    loadBinaryButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // If the field already holds a path, the chooser opens with that file selected.
        if(_textfield2.getText().length() > 0) {
          fileChooser.setSelectedFile(new File(_textfield2.getText()));
        }
        if(fileChooser.showOpenDialog(OperatorEditor.this) == JFileChooser.APPROVE_OPTION) {
          _textfield2.setText(fileChooser.getSelectedFile().getAbsolutePath());
          _textfield2.setCaretPosition(0);
        }
      }
    });
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(loadBinaryButton, cst);
    cst.gridwidth = 1;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.synopsis")), cst);
    _textfield2bis = new JTextField(35);
    // The synopsis field gets the format part of the same stored string that gave the binary
    // above. Validate joins the two again with "&".
    final String format = OperatorItem.getFormatPart(_currentOperator.getBinaryPath());
    _textfield2bis.setText(format);
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(_textfield2bis, cst);
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(new JLabel("<html><i>" +
                             ArianeSettings.getString("OperatorEditor.synopsisDescription") +
                             "</i><html>"), cst);
    cst.gridwidth = 1;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.manual")), cst);
    _docURLField = new JTextField(35);
    _docURLField.setText(_currentOperator.getDocumentationURL());
    textPanel.add(_docURLField, cst);
    final JButton loadDocButton = new JButton(ArianeSettings.getString("OperatorEditor.load"));
    loadDocButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        // This chooser starts in the current working directory, while the binary chooser uses its
        // own default.
        final JFileChooser fileChooser = new JFileChooser(".");
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if(_docURLField.getText().length() > 6) {
          fileChooser.setSelectedFile(new File(_docURLField.getText().substring(7)));
        }
        if(fileChooser.showOpenDialog(OperatorEditor.this) == JFileChooser.APPROVE_OPTION) {
          _docURLField.setText("file://" + fileChooser.getSelectedFile().getAbsolutePath());
          _docURLField.setCaretPosition(0);
        }
      }
    });
    final JButton editDocButton = new JButton(ArianeSettings.getString("OperatorEditor.edit"));
    editDocButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        // The HTML editor opens on the file named by the current URL, using the same rule of
        // dropping 7 characters.
        final HTMLDocumentEditor editor = new HTMLDocumentEditor(OperatorEditor.this);
        if(_docURLField.getText().length() > 6) {
          editor.setSelectedFile(new File(_docURLField.getText().substring(7)));
        }
        if(editor.edit() == HTMLDocumentEditor.OK_OPTION) {
          // The URL field changes only when the editor returns OK and also has a selected file.
          // Otherwise the old URL stays.
          if(editor.getSelectedFile() != null) {
            _docURLField.setText("file://" + editor.getSelectedFile().getAbsolutePath());
            _docURLField.setCaretPosition(0);
          }
        }
      }
    });
    textPanel.add(loadDocButton, cst);
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(editDocButton, cst);
    cst.gridwidth = 1;
    // From here on, fill is NONE, so the spinners keep their preferred size instead of stretching
    // across the cell.
    cst.fill = GridBagConstraints.NONE;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.parameters")), cst);
    SpinnerModel spModel;
    // Each count is limited to 0 through 10 in steps of 1. SpinnerNumberModel throws
    // IllegalArgumentException if the operator's current count is outside that range, and then the
    // dialog cannot be built.
    spModel = new SpinnerNumberModel(_currentOperator.getNumberOfParameterSlots(), 0, 10, 1);
    _textFieldiP = new JSpinner(spModel);
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(_textFieldiP, cst);
    cst.gridwidth = 1;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.signature")), cst);
    _signature = new JTextField(30);
    final String signatureText = _currentOperator.getSignature();
    _signature.setText(signatureText);
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(_signature, cst);
    textPanel.add(new JLabel("<html><i>" +
                             ArianeSettings.getString("OperatorEditor.signatureExample") +
                             "</i></html>"), cst);
    cst.gridwidth = 1;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.inputs")), cst);
    spModel = new SpinnerNumberModel(_currentOperator.getNumberOfInputDataSlots(), 0, 10, 1);
    _textFieldiI = new JSpinner(spModel);
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(_textFieldiI, cst);
    cst.gridwidth = 1;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.outputs")), cst);
    spModel = new SpinnerNumberModel(_currentOperator.getNumberOfOutputDataSlots(), 0, 10, 1);
    _textFieldiO = new JSpinner(spModel);
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(_textFieldiO, cst);
    // cancel button
    final JButton cancelButton = new JButton(new AbstractAction
                                             (ArianeSettings.getString("OperatorEditor.cancel"),
                                              ArianeSettings.getIcon("gtk-cancel.png")) {
      @Override
      public void actionPerformed(final ActionEvent event) {
        cancelAction();
      }
    });
    // validate button
    final JButton closeButton;
    closeButton = new JButton(ArianeSettings.getString("OperatorEditor.validate"), ArianeSettings.getIcon("gtk-apply.png"));
    final JPanel buttonPanel = new JPanel();
    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        applyAction();
      }
    });
    buttonPanel.add(closeButton);
    buttonPanel.add(cancelButton);
    // Enter and Escape are linked to Validate and Cancel through the GDialog helpers.
    setDefaultButton(closeButton);
    setCancelButton(cancelButton);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(textPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
  }

  /**
   * Cancel the command process and close the dialog window.
   */
  private void cancelAction() {
    setVisible(false);
    dispose();
  }

  /**
   * Validate the operator dialog window.
   */
  private void applyAction() {
    try {
      // The fields are written one by one. If an exception stops the sequence, the values already
      // set stay on the operator.
      _currentOperator.setName(_textfield1.getText());
      // Binary and synopsis are stored as one string joined by "&". An empty synopsis still leaves
      // a trailing "&".
      _currentOperator.setBinary(_textfield2.getText() + "&" +
                                   _textfield2bis.getText());
      _currentOperator.setDocURL(_docURLField.getText());
      _currentOperator.setParameters(((Integer)(_textFieldiP.getValue())).intValue());
      _currentOperator.setInputDataSlots(((Integer)(_textFieldiI.getValue())).intValue());
      _currentOperator.setOutputDataSlots(((Integer)(_textFieldiO.getValue())).intValue());
      // The tree is told about the change before the signature is checked, so a rejected signature
      // still leaves the new name and counts shown in the tree.
      _treeModel.nodeChanged(_currentNode);
      // The signature is checked against the parameter count just set from the spinner. It is
      // stored only when the check does not throw.
      ItemSignatureParser.parse(_signature.getText(), _currentOperator.getNumberOfParameterSlots());
      _currentOperator.setSignature(_signature.getText());
    } catch(NumberFormatException e) {
      Ariane.getPresenter().printErrorMessage(e.getLocalizedMessage());
    } catch(MalformedParameterizedTypeException e1) {
      Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("OperatorEditor.error1"));
    }
    // The dialog closes on success and on error alike. Setting _currentOperator to null drops the
    // link to the edited item.
    setVisible(false);
    _currentOperator = null;
    dispose();
  }
} // end class OperatorEditor
