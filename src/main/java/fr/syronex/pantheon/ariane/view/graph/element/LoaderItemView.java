package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.LoaderItem;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * View of a loader item: the loaded file is chosen with an open dialog.
 */
@SuppressWarnings("serial")
public final class LoaderItemView extends DataFileView {

  /**
   * Folder of the last chosen file, shared by every loader.
   */
  private static String _currentLoadingDir;

  /**
   * Builds the view of a loader.
   */
  public LoaderItemView() {
    super(null);
  }

  /**
   * Select an input file: a dialog opens and the system waits until a file is selected.
   */
  @Override
  protected void selectFile() {
    // A new chooser is built on each call, so unlike the saver's shared one, no dialog place or
    // size is carried over. Only the folder is kept, in _currentLoadingDir.
    final JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(ArianeSettings.getString("FileChooser.titleOpenFile"));
    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

    // On first use the current folder is the starting point. After that, the folder of the last
    // chosen file is used.
    if (_currentLoadingDir == null) {
      _currentLoadingDir = UserPreferences.getCurrentDirectory();
    }
    fileChooser.setCurrentDirectory(new File(_currentLoadingDir));

    final String currentBinary = getModel().getBinary();
    if (currentBinary != null && !currentBinary.trim().isEmpty()) {
      // Preselects the current file so the dialog opens on it.
      fileChooser.setSelectedFile(new File(currentBinary));
    }

    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      final String fileName = fileChooser.getSelectedFile().getPath();
      // Stored before fileSelected, so the next open dialog of any loader starts in this file's
      // folder.
      _currentLoadingDir = fileChooser.getSelectedFile().getParent();
      fileSelected(fileName);
    }
  }

  /**
   * The popup of a loader also runs the graph on every file of the loaded file's folder.
   */
  @Override
  protected JPopupMenu initPopup() {
    final JPopupMenu popup = super.initPopup();
    final JMenuItem menuItem = new JMenuItem(ArianeSettings.getString("PopupMenu.executeFolder"));
    // The cast relies on this view always holding a LoaderItem model; another model type throws
    // ClassCastException.
    menuItem.addActionListener(event -> getModel().getGraph().executeFolder((LoaderItem) getModel()));
    popup.add(menuItem);
    return popup;
  }

  @Override
  protected void resetButton(final JButton button) {
    button.setText(ArianeSettings.getString("PropertyViewer.browser"));
  }
}
