package fr.syronex.pantheon.ariane.model.graph;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import java.util.List;

/**
 * This class allows to execute in a thread different from the "drawing" thread an execution launched on a graph.
 * 
 */
public final class ThreadGraphExecution extends Thread{
    private GraphItemModel[] _selectedItems;

  /**
   * Constructor.
   * @param selectedItems all the items that have been selected to be executed.
   */
  public ThreadGraphExecution(final List<GraphItemModel> selectedItems) {
    _selectedItems = selectedItems.toArray(new GraphItemModel[selectedItems.size()]);
  }

  @Override
  public void run() {
      Ariane.getPresenter().setExecution(true);
      try {
        // Every selected item is reset before any of them runs, so none starts from the results of
        // an earlier execution.
        for (final GraphItemModel itemToExecute : _selectedItems) {
          itemToExecute.resetAll();
        }
        for (final GraphItemModel itemToExecute : _selectedItems) {
          itemToExecute.execute();
        }
      } finally {
        // Clean up.
        _selectedItems = null;
        Ariane.getPresenter().setExecution(false);
      }
  }
}
