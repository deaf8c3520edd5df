package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.graph.command.ChangeDatafileEdit;
import fr.syronex.pantheon.ariane.model.graph.element.DataFile;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.view.PropertyPanel;
import fr.syronex.pantheon.ariane.view.graph.element.etc.DataFileColor;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * View of a data file item (loader, saver): the file is chosen with a
 * button of the property panel, the popup menu or a double click.
 */
@SuppressWarnings("serial")
public abstract class DataFileView extends GraphElementView {

  /**
   * Binary name editor.
   */
  private final JButton _jbuttonSelect = new JButton();

  /**
   * Binary name transitory editor.
   */
  private final JTextField _binaryEditor = new JTextField();

  /**
   * Key of the title printed in the item, may be null.
   */
  private final String _windowTitle;

  /**
   * Builds the view of a data file.
   * 
   * @param windowTitle key of a title for the object (short representation), may be null.
   */
  protected DataFileView(final String windowTitle) {
    super();
    _windowTitle = windowTitle;
    // The path button, the popup entry and a double click all end in the subclass's selectFile.
    _jbuttonSelect.addActionListener(event -> selectFile());
  }

  /**
   * Lets a file be chosen: a dialog opens and the system waits until a file is selected.
   */
  protected abstract void selectFile();

  /**
   * Puts the button back to its empty state.
   * 
   * @param button the button choosing the file.
   */
  protected abstract void resetButton(JButton button);

  /**
   * Enables or disables the choice of the file, which is disabled while the
   * file name comes from the connected parameter slot.
   * 
   * @param enabled true to let the user choose the file.
   */
  public final void setButtonEnabled(final boolean enabled) {
    // The button can be disabled while the file dialog is still reachable through the popup entry,
    // which calls selectFile directly.
    _jbuttonSelect.setEnabled(enabled);
  }

  /**
   * Called once a new file has been chosen.
   * 
   * @param fileName the chosen file.
   */
  protected final void fileSelected(final String fileName) {
    // The target changed, so any path recorded by an earlier run no longer applies.
    ((DataFile) getModel()).setCurrentFilename(null);
    // Choices made through the dialog are always recorded in the undo history.
    changeBinaryName(getNameEditor(), fileName, true);
  }

  /**
   * Points this item at a new file and refreshes the given fields. The execution state is reset
   * first, so results from the old file are never kept. The nickname follows the file name only
   * when the user has not renamed the item: either the nickname still equals the name, or it
   * equals the old file's last component.
   * 
   * @param nickNameField the nick name editor of the item.
   * @param binary the new file, null for none.
   * @param historical true to record the change in the undo history.
   */
  public final void changeBinaryName(final JComponent nickNameField, String binary,
      boolean historical) {
    final GraphItemModel model = getModel();
    model.resetAll();
    // The old binary is read before setBinary, since both the nickname test and the undo edit need
    // the previous file.
    final String oldBinary = model.getBinary();
    model.setBinary(binary);
    if (model.getName().equals(model.getNickName())
        || (oldBinary != null && DataFile.getBaseFileName(oldBinary).equals(model.getNickName()))) {
      if (binary == null) {
        model.setNickName(null);
      } else {
        model.setNickName(DataFile.getBaseFileName(binary));
      }
    }
    ((JTextField) nickNameField).setText(model.getNickName());
    _binaryEditor.setText(model.getBinary());
    // A null binary puts the button back to its empty state instead of showing a file name.
    if (binary == null) {
      resetButton(_jbuttonSelect);
    } else {
      _jbuttonSelect.setText(DataFile.getBaseFileName(binary));
    }
    // Runs after the nickname change, so the label and tooltip show the new nickname.
    updateName(); // update full name
    model.getGraph().setModified(true);
    // Only user-initiated changes are recorded for undo. Replays from the undo history pass
    // historical=false so they do not record themselves again.
    if (historical) {
      model.getGraph().startActionEdition();
      // The edit keeps both the new and the old binary, so undo can call back into this method
      // with the old file and historical=false.
      model.getGraph().validateAction(
          new ChangeDatafileEdit(this, nickNameField, binary, oldBinary));
      model.getGraph().endActionEdition();
    }
  }

  @Override
  public Color getBackgroundColor() {
    return DataFileColor.getColor();
  }

  @Override
  protected JPopupMenu initPopup() {
    // The shared entries come first, then a separator and the file selection entry.
    final JPopupMenu popup = createDefaultPopup();

    // Separator
    popup.addSeparator();

    // Create menu entry: select file
    final JMenuItem menuItem = new JMenuItem(ArianeSettings.getString("PopupMenu.selectFile"));
    menuItem.addActionListener(event -> selectFile());
    popup.add(menuItem);

    return popup;
  }

  @Override
  public List<PropertyPanel.PropertyCouple> getSpecificProperties() {

    // Load specific properties
    final List<PropertyPanel.PropertyCouple> list = new ArrayList<>();
    final String prop;
    // With no name, the button falls back to the generic label set by resetButton.
    if (getModel().getBinary() == null) {
      prop = "";
    } else {
      final File binaryFile = new File(getModel().getBinary());
      // Only the last path component is shown, e.g. "/data/in.csv" gives "in.csv".
      prop = binaryFile.getName();
    }
    // An empty binary string also ends here and gets the generic label, the same as a null binary.
    if (prop.length() == 0) {
      resetButton(_jbuttonSelect);
    } else {
      _jbuttonSelect.setText(prop);
    }
    list.add(new PropertyPanel.PropertyCouple(ArianeSettings.getString("PropertyViewer.path"), _jbuttonSelect));
    return list;
  }

  @Override
  protected void onMouseDoubleClicked(final MouseEvent event) {
    // A double click acts like pressing the path button, which opens the file dialog.
    _jbuttonSelect.doClick();
  }

  @Override
  public JComponent getBinaryEditor() {
    // There is no inline name editor. The name is changed only through the file dialog.
    return null;
  }

  /**
   * Prints the DataFile <code>Component</code> on the given
   * <code>Graphics</code> context.
   * 
   * @param gc
   *            the <code>Graphics</code> context on which the
   *            <code>DataFile</code> object will be drawn.
   */
  @Override
  public final void printComponent(Graphics gc) {
    // The superclass paints a white background and a rule at one font height plus 4 pixels. The
    // title drawn below sits at one font height, just above that rule.
    super.printComponent(gc);

    // We render the text in BLACK
    gc.setColor(Color.BLACK);
    // We select the displayed font
    gc.setFont(UserPreferences.getDefaultFont());
    // We adjust the vertical placement of the label
    // on the DataFile frame according to the selected font.
    final FontMetrics fontMetrics = gc.getFontMetrics();
    // The label is placed one font height from the top, so its position follows the size of
    // the selected font.
    final int row = fontMetrics.getHeight();
    if (_windowTitle != null) {
      // multiline is false, so a title wider than the item is drawn from x = 2 and cut at the
      // right edge instead of wrapping.
      super.centerText(ArianeSettings.getString(_windowTitle), gc, row, false);
    }
  }
}
