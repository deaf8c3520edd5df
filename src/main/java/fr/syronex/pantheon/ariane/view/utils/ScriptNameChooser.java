/*
 * Asks the user for a script file name to save under: chooseFilename opens a save dialog through
 * getFileNameFromFileChooser, then asks for confirmation if the chosen file already exists. The
 * dialog offers one extension filter per row of the known script names, preselects the row at the
 * stored code generator index, and proposes the graph name with that filter's first extension. A
 * property listener rewrites the typed name's extension whenever the user switches filters. On
 * approval, the chosen row index and the file's parent directory are stored in user preferences.
 */
package fr.syronex.pantheon.ariane.view.utils;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.swingext.MessageBox;

import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * This class is used to define a script name.
 * 
 */
public final class ScriptNameChooser {
  private ScriptNameChooser() {
  }

  /**
   * Returns the name of the file entered by the user.
   * 
   * @param graphName The name of the graph serves to create the filename.
   * @param knownScriptNames The possible script names.
   * @return the name of the file entered by the user and the chosen filter
   *         description, or an empty array if canceled.
   */
  public static String[] chooseFilename(String graphName,
      String[][] knownScriptNames) {
    String[] chosenFile = getFileNameFromFileChooser(graphName, knownScriptNames);
    if (chosenFile.length > 0) {
      final String filename = chosenFile[0];
      File file = new File(filename);
      String[] options = {
          ArianeSettings.getString("button.overwrite.text"),
          ArianeSettings.getString("button.nooverwrite.text")
      };
      // Any answer other than OK_OPTION on an existing file gives the same empty array as a
      // cancelled dialog.
      if (file.exists() && MessageBox.showConfirmDialog(Ariane.getFrame(),
          ArianeSettings.getString("Generator.dialog.message.part1")
              + filename
              + ArianeSettings.getString("Generator.dialog.message.part2"),
          ArianeSettings.getString("Generator.dialog.title"),
          options,
          options[0]) != JOptionPane.OK_OPTION) {
        return new String[0];
      }
      return chosenFile;
    }
    return new String[0];
  }

  private static String[] getFileNameFromFileChooser(String filebasename,
      String[][] scriptNames) {
    final File currentDirName = new File(UserPreferences.getCurrentDirectory());
    final JFileChooser fileChooser = new JFileChooser();

    fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
    fileChooser.setCurrentDirectory(currentDirName);
    fileChooser.setDialogTitle(ArianeSettings.getString(
        "Generator.dialogchooser.title"));
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.addPropertyChangeListener((PropertyChangeEvent evt) -> {
      if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
        updateScriptNameFromExtension(fileChooser, evt);
      }
    });

    final int typePreference = UserPreferences.getCodeGeneratorIndex();
    // With the accept-all filter removed, the choosable filters are only the extension filters
    // added below, which the cast in updateScriptNameFromExtension relies on.
    fileChooser.setAcceptAllFileFilterUsed(false);

    // Each row must hold at least three entries: index 1 is the filter description and index 2 its
    // extension.
    for (int i = 0; i < scriptNames.length; i++) {
      final FileNameExtensionFilter filter =
          new FileNameExtensionFilter(scriptNames[i][1], scriptNames[i][2]);
      fileChooser.addChoosableFileFilter(filter);
      // When the stored index matches no row, no file name is proposed.
      if (i == typePreference) {
        fileChooser.setFileFilter(filter);
        String extension = filter.getExtensions()[0];
        File currentFileName = new File(filebasename + '.' + extension);
        fileChooser.setSelectedFile(currentFileName);
      }
    }

    if (fileChooser.showSaveDialog(Ariane.getFrame()) == JFileChooser.APPROVE_OPTION) {
      for (int i = 0; i < scriptNames.length; i++) {
        // Rows are matched by description, so if two rows share one, the last of them is stored.
        if (scriptNames[i][1].equals(fileChooser.getFileFilter().getDescription())) {
          UserPreferences.setCodeGeneratorIndex(i);
        }
      }
      File theFile = fileChooser.getSelectedFile();
      if (theFile != null) {
        // The returned array always has two entries: the full path and the chosen filter's
        // description.
        final String fullFileName = fileChooser.getSelectedFile().getPath();
        UserPreferences.setCurrentDirectory(fileChooser.getSelectedFile()
            .getParent());
        final String description = fileChooser.getFileFilter().getDescription();
        return new String[] {fullFileName, description};
      }
    }
    return new String[0];
  }

  private static void updateScriptNameFromExtension(final JFileChooser fileChooser,
      final PropertyChangeEvent event) {
    final JFileChooser chooser = (JFileChooser) event.getSource();
    final FileNameExtensionFilter filename = (FileNameExtensionFilter) chooser.getFileFilter();
    if (filename != null) {
      String currentName =
          ((BasicFileChooserUI) fileChooser.getUI()).getFileName();
      // Requiring the dot past index 0 keeps a name such as ".profile" whole; "graph.py" with a
      // filter whose first extension is "r" becomes "graph.r".
      if (currentName.lastIndexOf('.') > 0) {
        currentName = currentName.substring(0, currentName.lastIndexOf('.'));
      }
      final String extension =
          ((FileNameExtensionFilter) fileChooser.getFileFilter())
          .getExtensions()[0];
      String fullFileName = currentName + '.' + extension;
      fileChooser.setSelectedFile(new File(fullFileName));
    }
  }
}
