package fr.syronex.pantheon.ariane.ui;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.graph.element.CompositeItem;
import fr.syronex.pantheon.ariane.model.tree.SubroutineTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.view.explorer.MutableTreeItem;
import fr.syronex.pantheon.swingext.GDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultTreeModel;

/**
 * Dialog that describes a subroutine: its name, category, documentation page and parameter
 * signature. It either stores a composite item as a new subroutine of the subroutine tree (saved at
 * once in the subroutine file), or edits a subroutine of the subroutine tree editor.
 */
public final class SubroutineEditor extends GDialog {

  /**
   * The composite item stored as subroutine, or null when a tree node is edited.
   */
  private final CompositeItem _item;

  /**
   * The node of the tree editor holding the subroutine being edited, or null.
   */
  private final MutableTreeItem _currentNode;

  /**
   * The data model of the tree editor, or null.
   */
  private final DefaultTreeModel _treeModel;

  /**
   * The subroutine made or edited.
   */
  private TreeItem _treeItem;

  /**
   * True only once applyAction has finished without an IOException. Cancel and window closing
   * leave it false.
   */
  private boolean _validated;

  /**
   * The subroutine name, prefilled with the item nickname or with the edited name.
   */
  private JTextField _nameField;

  /**
   * The category, chosen among those of the subroutine tree or typed; shown only when a composite
   * item is stored (in the tree editor, the category node decides).
   */
  private JComboBox<String> _categoryField;

  /**
   * The documentation page, typed or chosen as a local file.
   */
  private JTextField _docURLField;

  /**
   * The parameter signature, stored as typed.
   */
  private JTextField _signatureField;

  /**
   * Stores a composite item as subroutine.
   * @param item the composite item
   */
  public SubroutineEditor(final CompositeItem item) {
    super(Ariane.getFrame(), ArianeSettings.getString("PopupMenu.store"), true);
    _item = item;
    _currentNode = null;
    _treeModel = null;
    // A new subroutine starts with empty documentation and signature.
    displayContent(item.getNickName(), null, "", "");
    setLocationRelativeTo(Ariane.getFrame());
  }

  /**
   * Edits a subroutine of the subroutine tree editor.
   * @param dialog the tree editor
   * @param currentNode node of the subroutine to be edited
   * @param treeModel tree model
   */
  public SubroutineEditor(final JDialog dialog,
                          final MutableTreeItem currentNode,
                          final DefaultTreeModel treeModel) {
    super(dialog, ArianeSettings.getString("ItemTreeEditor.editItem"), true);
    _item = null;
    _currentNode = currentNode;
    _treeModel = treeModel;
    // The node's user object must be a TreeItem; its fields prefill the form.
    _treeItem = (TreeItem)currentNode.getUserObject();
    displayContent(_treeItem.getName(), _treeItem.getCategory(),
                   _treeItem.getDocumentationURL(), _treeItem.getSignature());
    setLocationRelativeTo(dialog);
  }

  /**
   * @return <code>true</code> if the user validated the dialog.
   */
  public boolean isValidated() {
    return _validated;
  }

  /**
   * @return the subroutine made or edited.
   */
  public TreeItem getTreeItem() {
    return _treeItem;
  }

  /**
   * Builds the form. The category row is added only when a composite item is stored, so
   * _categoryField stays null in the tree editor, where applyAction never reads it.
   */
  private void displayContent(final String name, final String category,
                              final String docURL, final String signature) {
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent event) {
        cancelAction();
      }
    });
    final JPanel textPanel = new JPanel(new GridBagLayout());
    textPanel.setBorder(BorderFactory.createEtchedBorder());
    final GridBagConstraints cst = new GridBagConstraints();
    cst.fill = GridBagConstraints.BOTH;
    cst.anchor = GridBagConstraints.WEST;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.name")), cst);
    _nameField = new JTextField(name, 30);
    // REMAINDER ends the grid row. gridwidth is set back to 1 before each label that starts a new
    // row.
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(_nameField, cst);
    if(_item != null) {
      cst.gridwidth = 1;
      textPanel.add(new JLabel(ArianeSettings.getString("PropertyViewer.category")), cst);
      // The categories of the subroutine tree are offered; another may be typed.
      final MutableTreeItem tree = Ariane.getPresenter().getTree().getSubroutineTree();
      final List<String> categories = new ArrayList<String>();
      for(int i = 0; i < tree.getChildCount(); i++) {
        // Each child of the subroutine tree root is taken as a category whose user object is its
        // name String; any other type fails the cast.
        categories.add((String)((MutableTreeItem)tree.getChildAt(i)).getUserObject());
      }
      // With no category yet the list is empty, and the box has nothing selected unless a name is
      // typed.
      _categoryField = new JComboBox<String>(categories.toArray(new String[0]));
      _categoryField.setEditable(true);
      cst.gridwidth = GridBagConstraints.REMAINDER;
      textPanel.add(_categoryField, cst);
    }
    cst.gridwidth = 1;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.manual")), cst);
    _docURLField = new JTextField(docURL, 30);
    textPanel.add(_docURLField, cst);
    final JButton loadDocButton = new JButton(ArianeSettings.getString("OperatorEditor.load"));
    loadDocButton.addActionListener(event -> {
      // The chooser opens in the current working directory.
      final JFileChooser fileChooser = new JFileChooser(".");
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      if(fileChooser.showOpenDialog(SubroutineEditor.this) == JFileChooser.APPROVE_OPTION) {
        _docURLField.setText("file://" + fileChooser.getSelectedFile().getAbsolutePath());
        // Shows the start of the URL, which is usually longer than the field.
        _docURLField.setCaretPosition(0);
      }
    });
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(loadDocButton, cst);
    cst.gridwidth = 1;
    textPanel.add(new JLabel(ArianeSettings.getString("OperatorEditor.signature")), cst);
    _signatureField = new JTextField(signature, 30);
    cst.gridwidth = GridBagConstraints.REMAINDER;
    textPanel.add(_signatureField, cst);
    // gridwidth is still REMAINDER, so the signature example takes a row of its own.
    textPanel.add(new JLabel("<html><i>" +
                             ArianeSettings.getString("OperatorEditor.signatureExample") +
                             "</i></html>"), cst);

    final JButton cancelButton = new JButton(new AbstractAction
                                             (ArianeSettings.getString("OperatorEditor.cancel"),
                                              ArianeSettings.getIcon("gtk-cancel.png")) {
      @Override
      public void actionPerformed(final ActionEvent event) {
        cancelAction();
      }
    });
    final JButton closeButton = new JButton(ArianeSettings.getString("OperatorEditor.validate"),
                                            ArianeSettings.getIcon("gtk-apply.png"));
    closeButton.addActionListener(event -> applyAction());
    final JPanel buttonPanel = new JPanel();
    buttonPanel.add(closeButton);
    buttonPanel.add(cancelButton);
    setDefaultButton(closeButton);
    setCancelButton(cancelButton);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(textPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
  }

  private void cancelAction() {
    setVisible(false);
    dispose();
  }

  /**
   * Edits the subroutine, or makes it from the composite item, adds it to the subroutine tree and
   * saves the subroutine file. A composite item that cannot be described leaves the dialog
   * unvalidated, with the error in the console.
   */
  private void applyAction() {
    // Tree editor mode: the item is changed in place, the category is left as it is, and no file
    // is saved here. nodeChanged lets the tree redraw the node with its new name.
    if(_item == null) {
      _treeItem.setName(_nameField.getText());
      _treeItem.setDocURL(_docURLField.getText());
      _treeItem.setSignature(_signatureField.getText());
      _treeModel.nodeChanged(_currentNode);
      _validated = true;
    } else {
      try {
        final Object category = _categoryField.getSelectedItem();
        final List<XMLElement> description = new ArrayList<XMLElement>();
        // With nothing chosen or typed, the category is stored as an empty string.
        description.add(new XMLElement("Category", category == null ? "" : category.toString()));
        description.add(new XMLElement("Name", _nameField.getText()));
        description.add(new XMLElement("Documentation", _docURLField.getText()));
        description.add(new XMLElement("Signature", _signatureField.getText()));
        // The body is the item's own description: its tag names the kind of subroutine.
        description.add(_item.convertToXML(null));
        final SubroutineTreeItem subroutine = new SubroutineTreeItem(description);
        // The subroutine joins the tree before the file is saved. If the save raises an
        // IOException, the subroutine stays in the tree, but _treeItem is not set and the dialog
        // reports not validated.
        Ariane.getPresenter().getTree().addSubroutine(subroutine);
        Ariane.getPresenter().saveSubroutineTree();
        _treeItem = subroutine;
        _validated = true;
      } catch(IOException e) {
        Ariane.getPresenter().printErrorMessage(e.getLocalizedMessage());
      }
    }
    // The dialog closes in every case, including after an error.
    setVisible(false);
    dispose();
  }
}
