package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

/**
 * Removal of an item from a graph. Undo puts the item back at its location; the links it lost are
 * restored by the disconnection edits recorded in the same action.
 */
public final class RemoveItemEdit extends AddItemEdit
{
    public RemoveItemEdit(GraphPresenter graph, GraphItemModel item)
    {
        // False makes redo remove the item and undo add it back at its location.
        super(graph, item, false);
    }
}
