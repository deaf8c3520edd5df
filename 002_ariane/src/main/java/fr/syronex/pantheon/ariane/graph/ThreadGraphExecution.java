package fr.syronex.pantheon.ariane.graph;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.item.GraphItem;

import java.util.List;

/**
 * classe représentant un thread d'exécution du graphe. Cette classe a pour rôle
 * de réinitialiser les opérateurs du graphe avant de tous les exécuter.
 */
public final class ThreadGraphExecution extends Thread
{
    private GraphItem[] _selectedItems;

    public ThreadGraphExecution(List<GraphItem> selectedItems)
    {
        _selectedItems = selectedItems.toArray(new GraphItem[selectedItems.size()]);
    }
    
    @Override
    public void run()
    {
        Ariane.getWorkspace().setExecution(true);
        // All items are reset before any of them runs. Resetting inside the execute loop would
        // discard results already produced by earlier items.
        for(GraphItem item : _selectedItems)
        {
            item.resetAll();
        }
        for(GraphItem item : _selectedItems)
        {
            item.execute();
        }
        _selectedItems = null;
        Ariane.getWorkspace().setExecution(false);
    }
}
