package fr.syronex.pantheon.ariane.model.graph;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.model.graph.element.DataFile;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.LoaderItem;
import fr.syronex.pantheon.ariane.model.graph.element.SaverItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * This class allows to perform the execution of a graph in a separate thread, so that the execution does not freeze
 * graphic actions on the viewer.
 * 
 * <p>It is used to execute the graph on all the files of a directory.
 *
 */
public final class ThreadDirectoryExecution extends Thread {
  // Items to run.
  private GraphItemModel[] _itemToExecute;
  // The loader which allows to notify the thread which file to
  // execute on.
  private final LoaderItem _loader;
  // Files to execute.
  private final File[] _files;
  // Savers with their associated output file. Each result is stored
  // in the directory of the file associated with its saver.
  private final Map<SaverItem, File> _saverDirectories;
  // The loader file restored at the end of the execution.
  private final File _loaderFile;

  /**
   * Constructor.
   * 
   *
   * @param itemToExecute the items to execute.
   * @param activator the loader that will be modified during the execution.
   * @param savedDirectory the file name of the loader at the end of the execution.
   * @param files the files of the directory.
   * @param saverDirectories the savers with their associated output file. Can be empty.
   */
  public ThreadDirectoryExecution(final List<GraphItemModel> itemToExecute, final LoaderItem activator,
      final File savedDirectory, final File[] files, final Map<SaverItem, File> saverDirectories) {
    _itemToExecute = itemToExecute.toArray(new GraphItemModel[itemToExecute.size()]);
    _loader = activator;
    // The array is copied, so later changes to the caller's array do not affect the run. The saver
    // map below is kept as passed.
    _files = Arrays.copyOf(files, files.length);
    _loaderFile = savedDirectory;
    _saverDirectories = saverDirectories;
  }

  @Override
  public void run() {
    Ariane.getPresenter().setExecution(true);
    try {
      String base;
      String suffix;
      for (final File file:_files) {
        base = this.getBasename(file.getName());
        _loader.setBinary(file.getAbsolutePath());
        this.updateItemName(file.getName());
        for (final SaverItem saver : _saverDirectories.keySet()) {
          suffix = this.getSuffix(_saverDirectories.get(saver).getName());

          // The output keeps the saver's directory and extension but takes the input's base name.
          // For example, input "a.png" with saver file "/out/res.tif" gives "/out/a.tif".
          saver.setBinary(_saverDirectories.get(saver).getParent() + File.separator + base + suffix);
        }
        // Reset before each file so no item reuses results from the previous file.
        _loader.resetAll();
        for (final GraphItemModel graphItem: _itemToExecute) {
          graphItem.execute();
        }
      }
    } finally {
      // After the last file, the loader and savers are pointed back at their original files and
      // reset.
      _itemToExecute = null;
      Ariane.getPresenter().setExecution(false);
      _loader.setBinary(_loaderFile.getAbsolutePath());
      this.updateItemName(DataFile.getBaseFileName(_loaderFile.getAbsolutePath()));
      for (final SaverItem saver : _saverDirectories.keySet()) {
        saver.setBinary(_saverDirectories.get(saver).getAbsolutePath());
      }
      _loader.resetAll();
    }
  }

  private String getSuffix(final String file) {
    String result;
    final int end = file.lastIndexOf('.');
    // A dot at index 0 does not count, so ".cfg" has an empty suffix and keeps its whole name as
    // base name.
    if (end > 0) {
      result = file.substring(end);
    } else {
      result = "";
    }
    return result;
  }

  private String getBasename(final String file) {
    String result;
    final int end = file.lastIndexOf('.');
    if (end > 0) {
      result = file.substring(0, end);
    } else {
      result = file;
    }
    return result;
  }

  private void updateItemName(final String loaderName) {
    // The thread does not run on the Swing event thread, so the name change and revalidation are
    // posted to it.
    SwingUtilities.invokeLater(() -> {
        final String exposedName = DataFile.getBaseFileName(loaderName);
        _loader.setTemporaryNickName(exposedName);
        _loader.getGraph().revalidate();
    });
  }

}
