package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.Point;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Removal of an item from a graph. Undo puts the item back at its location; the links it lost are
 * restored by the disconnection edits recorded in the same action.
 */
public final class RemoveItemEdit extends AbstractUndoableEdit
{
    private final GraphPresenter _graph;
    private final GraphItemModel _item;
    private final Point _location;

    public RemoveItemEdit(GraphPresenter graph, GraphItemModel item)
    {
        _graph = graph;
        _item = item;
        _location = item.getLocation();
    }

    @Override
    public void undo()
    {
        super.undo();
        _graph.addItemAtAbsolutePosition(_item, _location, false);
    }

    @Override
    public void redo()
    {
        super.redo();
        _graph.removeItemFromGraph(_item, false);
    }
}
