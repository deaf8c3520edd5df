package fr.syronex.pantheon.ariane.graph.item;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.exception.ArianeMissingInputException;
import fr.syronex.pantheon.ariane.graph.item.etc.PropertyViewer;
import fr.syronex.pantheon.ariane.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputParameterSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.ui.Workspace;
import fr.syronex.pantheon.ariane.utils.TreeItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Class <i>SaverItem</i> represents a file saver graphic item from an Ariane graph. This class extends {@link DataFile}.<br>
 * On execution, the data connected to the input data slot is copied to a file. The file name is taken from the input
 * parameter slot when it has a value, otherwise from the file name selected for the item; if neither is available, the
 * execution fails. The absolute path of the saved file is returned in the output data slot and in the output result
 * slot.
 * 
 * @see DataFile
 */
public final class SaverItem extends DataFile {

  /**
   * Tag name for XML files.
   */
  public static final String TAGNAME = "Saver";

  /**
   * Binary name editor.
   */
  private final JButton _jbuttonSelect = new JButton();

  /**
   * Binary name transitory editor.
   */
  private final JTextField _binaryEditor = new JTextField(getBinary());

  /**
   * Static file chooser used to select a file to save to.
   */
  private static StaticSaveFileChooser _fileChooser = new StaticSaveFileChooser();

  /**
   * Inner class for storing the last location of the file chooser used to select an argument as a file name.
   */
  private static class StaticSaveFileChooser extends JFileChooser {

    /**
     * File chooser dialog.
     */
    private JDialog _dialog;

    /**
     * Build the configured file chooser.
     */
    public StaticSaveFileChooser() {
      setDialogTitle(Ariane.getString("FileChooser.titleSaveFile"));
      setDialogType(JFileChooser.SAVE_DIALOG);
    }

    /**
     * Redefine this method to set the location of the file chooser to the stored location.
     * 
     * @param parent field needed by the superclass method.
     * 
     * @return the redefined dialog.
     */
    @Override
    protected JDialog createDialog(final Component parent) {
      // The chooser is a single static instance shared by every saver item, so the dialog reopens
      // where any saver last left it. The first call has no earlier dialog and keeps the default
      // placement and size.
      final JDialog dialog = super.createDialog(parent);
      if (_dialog != null) {
        dialog.setLocation(_dialog.getLocation());
        dialog.setSize(_dialog.getSize());
      }
      // Remembered here, not when the dialog closes, so a move or resize the user makes while it
      // is open is picked up on the next call.
      _dialog = dialog;
      return dialog;
    }
  }

  /**
   * Build a file saver graph item.
   * 
   * @param box the box which contains the saver, a single item.
   * @param g the graph which contains the saver.
   * @param label the name of the file saver graph item.
   * @param category the item category.
   */
  public SaverItem(final TreeItem box, final Graph g, final String label, final String category) {
    super(box, g, label, null, category, "saver");
    createSlots(1, 1, 0, 1, 1);
    draw();
  }

  /**
   * Build a file saver graph item from its XML sub-tree.
   * 
   * @param g the graph which contains the file saver.
   * @param xmlElements the XML sub-tree from where the item data will be extracted.
   * @throws IOException file error.
   */
  public SaverItem(final Graph g, final List<XMLElement> xmlElements) throws IOException {
    super(g, xmlElements, "saver", true);
    // The execution always writes the first output data slot. When the loaded sub-tree produced
    // none, one is created here so that write does not fail.
    if (getOutputDataSlots().isEmpty()) {
      createSlots(0, 0, 0, 1, 0);
    }
    draw();
  }

  @Override
  public String getTagName() {
    return TAGNAME;
  }

  @Override
  public void setBinary(final String binaryName) {
    // A null or blank name is ignored and the previous file name is kept.
    if (binaryName != null && !binaryName.trim().isEmpty()) {

      // Set path to current working directory
      String currentDirectory;
      // Relative names are resolved against the folder of the saved graph file. A graph that has
      // no file yet passes a null directory.
      if (getGraph().getRoot().getFileName() == null) {
        currentDirectory = null;
      } else {
        currentDirectory = getGraph().getRoot().getFileName().getParent();
      }
      super.setBinary(setPathToFilename(binaryName, currentDirectory));
    }
  }

  @Override
  public String getBinary(final String fileName) {
    // This is the counterpart of setBinary: the stored path is written relative to the given file
    // name.
    return getRelativePath(super.getBinary(), fileName);
  }

  @Override
  protected boolean primitiveExecute(final boolean isLast) {

    try {
      // Cleared first, so a run that fails leaves no current file name behind.
      setCurrentFilename(null);

      // Get input data
      final InputDataSlot inputSlot = (InputDataSlot) getInputDataSlots().get(0);
      if (!inputSlot.hasValue(isLast)) {
        throw new ArianeMissingInputException(Ariane.getString("ImageFile.error5"));
      }

      // Check if a file name was specified
      final InputParameterSlot parameterSlot;
      if (getInputParameterSlots().isEmpty()) {
        parameterSlot = null;
      } else {
        parameterSlot = (InputParameterSlot) getInputParameterSlots().get(0);
      }
      File saveFile = null;
      // A value on the parameter slot takes precedence over the name chosen in the item. The
      // parameter slot may be absent from items loaded from XML.
      if (parameterSlot != null && parameterSlot.hasValue(isLast)) {
        // File name from input slot
        changeBinaryName((JTextField) getNameEditor(), _binaryEditor, _jbuttonSelect, null, false);
        saveFile = new File(parameterSlot.getValue());
      } else if (getBinary() != null && !getBinary().isEmpty()) {// Internal file name
        saveFile = new File(getBinary());
      } else {
        throw new ArianeMissingInputException(Ariane.getString("ImageFile.error7"));
      }

      // Copy file
      copy(inputSlot.getValue(), saveFile.getAbsolutePath());

      // Display info message
      final String message = Ariane.getString("ImageFile.save") + ": " + saveFile.getAbsolutePath();
      Ariane.getWorkspace().printSystemMessage(message);

      // Set output values
      final String filename = saveFile.getAbsolutePath();
      // Outputs are set only after the copy succeeded, so a failed copy never publishes a path.
      setCurrentFilename(filename);
      ((OutputDataSlot) getOutputDataSlots().get(0)).setValue(filename);
      // The result slot is optional, unlike the output data slot.
      if (getOutputResultSlot() != null) {
        getOutputResultSlot().setValue(filename);
      }
      changeStatus(GraphItem.Status.EXECUTED);
      return true;
    } catch (final ArianeMissingInputException e1) {
      // The error is reported, execution stopped and the status set only on the last pass. On
      // earlier passes the method just returns false. An execution that is already stopped gets no
      // second message.
      if (isLast && !Graph.isExecutionStopped()) {
        Ariane.getWorkspace().printErrorMessage(e1.getErrorCode(), getAbsoluteName(), getId(),
            e1.getLocalizedMessage());
        getGraph().stopExecution();
        changeStatus(GraphItem.Status.ERROR);
      }
      return false;
    } catch (final IOException e) {
      if (isLast && !Graph.isExecutionStopped()) {
        Ariane.getWorkspace().printErrorMessage(Ariane.ErrorCode.INPUTOUTPUT, getAbsoluteName(), getId(),
            Ariane.getString("ImageFile.error6") + e.getLocalizedMessage());
        getGraph().stopExecution();
        changeStatus(GraphItem.Status.ERROR);
      }
      return false;
    }
  }

  @Override
  public void fireConnection(final InputSlot slot, final boolean connection) {

    // Enable/Disable file selection
    if (!getInputParameterSlots().isEmpty() && slot == getInputParameterSlots().get(0)) {
      // While the parameter slot is connected its value overrides the chosen name, so manual
      // selection is disabled. It is enabled again on disconnection.
      _jbuttonSelect.setEnabled(!connection);
    }
    super.fireConnection(slot, connection);
  }

  @Override
  protected JPopupMenu initPopup() {

    // Create popup menu
    final JPopupMenu popup = new JPopupMenu();

    // Create menu entry: copy
    JMenuItem menuItem = new JMenuItem(Ariane.getString("Graph.Menu.copy"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        Ariane.getWorkspace().copy();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
    popup.add(menuItem);

    // Create menu entry: cut
    menuItem = new JMenuItem(Ariane.getString("Graph.Menu.cut"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        Ariane.getWorkspace().cut();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
    popup.add(menuItem);

    // Separator
    popup.addSeparator();

    // Create menu entry: execute
    menuItem = new JMenuItem(Ariane.getString("PopupMenu.execute"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        getGraph().execute();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
    popup.add(menuItem);

    // Create menu entry: reset
    menuItem = new JMenuItem(Ariane.getString("PopupMenu.reset"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        resetAll();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
    popup.add(menuItem);

    // Create menu entry: remove item
    menuItem = new JMenuItem(Ariane.getString("PopupMenu.remove"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        delete();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    popup.add(menuItem);

    // Separator
    popup.addSeparator();

    // Create menu entry: select output file
    menuItem = new JMenuItem(Ariane.getString("PopupMenu.selectFile"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        selectFile();
      }
    });
    popup.add(menuItem);

    return popup;
  }

  /**
   * Select an output file: a dialog opens and the system waits until a file is selected.
   */
  private void selectFile() {

    // Set the current working directory
    if (currentWorkingDir == null) {
      // On first use the workspace's current folder is the starting point. After that, the folder
      // of the last chosen file is used.
      currentWorkingDir = Workspace.getCurrentDir();
    }
    _fileChooser.setCurrentDirectory(new File(currentWorkingDir));

    // Set current file name
    final String currentBinary = getBinary();
    if (currentBinary != null && !currentBinary.trim().isEmpty()) {
      // Preselects the current target so the dialog opens on it.
      _fileChooser.setSelectedFile(new File(currentBinary));
    }

    // Select new file name
    if (_fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      final String fileName = _fileChooser.getSelectedFile().getPath();
      // The target changed, so any path recorded by an earlier run no longer applies.
      setCurrentFilename(null);
      currentWorkingDir = _fileChooser.getSelectedFile().getParent();
      changeBinaryName((JTextField) getNameEditor(), _binaryEditor, _jbuttonSelect, fileName, true);
    }
  }

  @Override
  protected void resetButton(final JButton button) {
    button.setText(Ariane.getString("PropertyViewer.saveas") + "...");
  }

  @Override
  public List<PropertyViewer.PropertyCouple> getSpecificProperties() {

    // Load specific properties
    final List<PropertyViewer.PropertyCouple> list = new ArrayList<>();
    final String prop;
    // With no name, the button falls back to the generic save-as label set by resetButton.
    if (getBinary() == null) {
      prop = "";
    } else {
      final File binaryFile = new File(getBinary());
      prop = binaryFile.getName();
    }
    if (prop.length() == 0) {
      resetButton(_jbuttonSelect);
    } else {
      _jbuttonSelect.setText(prop);
    }
    _jbuttonSelect.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent e) {
        selectFile();
      }
    });
    list.add(new PropertyViewer.PropertyCouple(Ariane.getString("PropertyViewer.path"), _jbuttonSelect));
    return list;
  }

  @Override
  protected void onMouseDoubleClicked(final MouseEvent event) {
    // A double click acts like pressing the path button, which opens the save dialog.
    _jbuttonSelect.doClick();
  }

  @Override
  public JComponent getBinaryEditor() {
    // There is no inline name editor. The name is changed only through the file dialog.
    return null;
  }
}
