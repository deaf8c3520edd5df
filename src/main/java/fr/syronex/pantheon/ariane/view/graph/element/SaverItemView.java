package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;

import java.awt.Component;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * View of a saver item: the file the input is saved to is chosen with a
 * save dialog.
 */
@SuppressWarnings("serial")
public final class SaverItemView extends DataFileView {

  /**
   * Static file chooser used to select a file to save to.
   */
  private static StaticSaveFileChooser _fileChooser;

  /**
   * Folder of the last chosen file, shared by every saver.
   */
  private static String _currentWorkingDir;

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
      setDialogTitle(ArianeSettings.getString("FileChooser.titleSaveFile"));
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
   * Builds the view of a saver.
   */
  public SaverItemView() {
    super("saver");
  }

  /**
   * Select an output file: a dialog opens and the system waits until a file is selected.
   */
  @Override
  protected void selectFile() {
    // The chooser is made on first use, so that building a saver needs no dialog.
    if (_fileChooser == null) {
      _fileChooser = new StaticSaveFileChooser();
    }

    // Set the current working directory
    if (_currentWorkingDir == null) {
      // On first use the workspace's current folder is the starting point. After that, the folder
      // of the last chosen file is used.
      _currentWorkingDir = UserPreferences.getCurrentDirectory();
    }
    // Set on every call, because the shared chooser would otherwise keep the folder of whichever
    // saver used it last.
    _fileChooser.setCurrentDirectory(new File(_currentWorkingDir));

    // Set current file name
    final String currentBinary = getModel().getBinary();
    // With no current target nothing resets the selection, so the shared chooser may still hold
    // the previous saver's file.
    if (currentBinary != null && !currentBinary.trim().isEmpty()) {
      // Preselects the current target so the dialog opens on it.
      _fileChooser.setSelectedFile(new File(currentBinary));
    }

    // Select new file name
    if (_fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      final String fileName = _fileChooser.getSelectedFile().getPath();
      // Stored before fileSelected, so the next save dialog of any saver starts in this file's
      // folder.
      _currentWorkingDir = _fileChooser.getSelectedFile().getParent();
      fileSelected(fileName);
    }
  }

  @Override
  protected void resetButton(final JButton button) {
    // The trailing "..." marks that the button opens a dialog.
    button.setText(ArianeSettings.getString("PropertyViewer.saveas") + "...");
  }
}
