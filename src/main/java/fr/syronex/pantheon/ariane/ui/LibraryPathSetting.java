/*
 * Shows a dialog for choosing the folder of the user operator library. The path is read from the
 * settings when the dialog opens, then changed by typing, by the browse button or by the focus
 * listener. Apply reloads the operator tree from the folder's configuration file, saves the path,
 * writes the preference file and closes. Cancel and the window close button close the dialog
 * without reading the path again. The checkbox is different: it writes the library-use preference
 * as soon as it is clicked.
 */
package fr.syronex.pantheon.ariane.ui;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeModel;
import fr.syronex.pantheon.swingext.GDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for setting the library path for user specific operators.
 */
public final class LibraryPathSetting extends GDialog {

  /**
   * The operator library path.
   */
  private String _operatorLibraryPath;

  /**
   * Constructor.
   */
  public LibraryPathSetting() {
    // The cast to Frame is needed because a bare null would match more than one superclass
    // constructor overload.
    super((Frame)null, ArianeSettings.getString("LibraryPathSetting.title"), true);
    setResizable(false);
    displayContent();
    setLocationRelativeTo(null);
    // Closing the window with its frame button takes the same path as Cancel, so the typed path is
    // dropped.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent event) {
        cancelAction();
      }
    });
  }

  /**
   * Initialize the dialog contents.
   */
  private void initializeContent() {
    _operatorLibraryPath = ArianeSettings.getLibraryPath();
  }

  /**
   * Change the contents of the workspace.
   */
  private void changeContent() {
    // When the library is not in use, this returns at once: the operator tree and the stored
    // library path stay as they were, even if another path was chosen.
    if(!UserPreferences.isOperatorLibraryUsed()) {
      return;
    }
    // With a path of "/opt/ops" on a Unix system this gives "/opt/ops/lib/ariane.cfg".
    String libraryFilename = _operatorLibraryPath + File.separator +
      "lib" + File.separator + "ariane.cfg";
    try {
      // update the common operators of the operator tree
      List<XMLElement> elements;
      elements = ArianeSettings.readConfigurationFile(new File(libraryFilename));
      ItemTreeModel operatorTree;
      operatorTree = Ariane.getPresenter().getTree();
      operatorTree.setCommonOperators(elements);
      // The new path is stored only after the file is read and the tree is updated. If an
      // IOException is thrown, the previous path stays and only an error message is shown.
      ArianeSettings.setLibraryPath(_operatorLibraryPath);
    } catch(IOException e) {
      Ariane.getPresenter().
        printErrorMessage(ArianeSettings.getString("Workspace.addsubroutine.error") +
                          " " + libraryFilename + ". " +
                          e.getLocalizedMessage());
    }
  }

  /**
   * Display the main contents of the library path dialog window.
   */
  private void displayContent() {
    // This must run first, because the lines below read _operatorLibraryPath, and length() would
    // throw if it were still null.
    initializeContent();
    // text filed for returning the path
    final JTextField libraryPathField;
    libraryPathField = new JTextField(30);
    libraryPathField.setText(_operatorLibraryPath);
    // Setting the caret to 0 and then moving it to the end selects the whole path, so typing
    // replaces it.
    libraryPathField.setCaretPosition(0);
    libraryPathField.moveCaretPosition(_operatorLibraryPath.length());
    libraryPathField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(final FocusEvent event) {
        // The typed path is taken when the field loses focus, and again by the apply button, so
        // that a path applied with Enter without leaving the field is picked up.
        _operatorLibraryPath = ((JTextField)event.getSource()).getText();
      }
    });
    // browse button
    final JButton browser = new JButton(ArianeSettings.getString("Ariane.browse"));
    browser.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        JFileChooser fileChooser = new JFileChooser();
        // The chooser opens at the stored library path, not at the text typed in the field.
        fileChooser.setCurrentDirectory(new File(ArianeSettings.getLibraryPath()));
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setDialogTitle(ArianeSettings.getString("FileChooser.titleSelectDir"));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = fileChooser.showOpenDialog(LibraryPathSetting.this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
          _operatorLibraryPath = fileChooser.getSelectedFile().getAbsolutePath();
          libraryPathField.setText(_operatorLibraryPath);
          File file;
          file = new File(_operatorLibraryPath + File.separator +
                          "lib" + File.separator + "ariane.cfg");
          // A folder with no lib/ariane.cfg only raises a warning. The path is still kept and
          // shown in the field.
          if(!file.exists()) {
            JOptionPane.showMessageDialog(LibraryPathSetting.this,
                                          ArianeSettings.getString("LibraryPathSetting.alertMessage"),
                                          ArianeSettings.getString("LibraryPathSetting.alertTitle"),
                                          JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    // apply button
    final JButton applyButton = new JButton(ArianeSettings.getString("LibraryPathSetting.apply"));
    applyButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // The field is read again here, so text typed after the last focus change is not lost.
        _operatorLibraryPath = libraryPathField.getText();
        applyAction();
      }
    });
    final JButton cancelButton = new JButton();
    final Action cancelKeyAction = new AbstractAction(ArianeSettings.getString("LibraryPathSetting.cancel")) {
      @Override
      public void actionPerformed(final ActionEvent event) {
        cancelAction();
      }
    };
    cancelButton.setAction(cancelKeyAction);
    // put all UI components into a panel and then put the panel into dialog
    final JPanel panel1 = new JPanel();
    panel1.setBorder(BorderFactory.createTitledBorder
                     (BorderFactory.createEtchedBorder(),
                      ArianeSettings.getString("LibraryPathSetting.libraryPathName")));
    final JLabel label = new JLabel(ArianeSettings.getString("LibraryPathSetting.libraryPathDescription"));
    final JPanel panel2 = new JPanel(new GridLayout(3, 1));
    panel2.add(label);
    final JPanel panel3 = new JPanel();
    panel3.add(libraryPathField);
    panel3.add(browser);
    panel2.add(panel3);
    // The box is ticked when the preference UseOperatorLibrary is true, and the listener writes
    // its state back.
    final JCheckBox checkBox = new JCheckBox(ArianeSettings.getString("LibraryPathSetting.useOperatorLibrary"),
                                             UserPreferences.isOperatorLibraryUsed());
    checkBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        // The preference changes right away. Cancel does not undo it, and applyAction then uses
        // this new state.
        UserPreferences.setOperatorLibraryState(((JCheckBox)event.getSource()).isSelected());
      }
    });
    panel2.add(checkBox);
    panel1.add(panel2);
    final JPanel buttonPanel = new JPanel();
    buttonPanel.add(applyButton);
    buttonPanel.add(cancelButton);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(panel1, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
    setDefaultButton(applyButton);
    setCancelButton(cancelButton);
    // Focus is asked for after pack, once the field is part of a displayable window.
    libraryPathField.requestFocusInWindow();
  }

  /**
   * Cancel the library path setting process and close the dialog window.
   */
  private void cancelAction() {
    // Nothing is written here, so the path stays as it was; only a checkbox change made earlier
    // remains.
    setVisible(false);
    dispose();
  }

  /**
   * Validate the library path dialog window.
   */
  private void applyAction() {
    // The tree and path are updated before the preference file is written. The graphs are
    // repainted only when that write returns true, and the dialog closes in every case.
    changeContent();
    if(UserPreferences.updateUserPreferenceFile()) {
      Ariane.getPresenter().getWorkspace().repaintAllGraphs();
    }
    setVisible(false);
    dispose();
  }
} // end class LibraryPathSetting
