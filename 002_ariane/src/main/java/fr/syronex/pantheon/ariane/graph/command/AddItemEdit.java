package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.Point;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Addition of an item to a graph. Undo takes the item out of the graph, redo puts it back where it
 * was.
 */
public final class AddItemEdit extends AbstractUndoableEdit
{
    private final GraphPresenter _graph;
    private final GraphItemModel _item;
    private Point _location;

    public AddItemEdit(GraphPresenter graph, GraphItemModel item)
    {
        _graph = graph;
        _item = item;
    }

    @Override
    public void undo()
    {
        super.undo();
        // The location is read here, so a redo puts the item back where it was last seen.
        _location = _item.getLocation();
        _graph.removeItemFromGraph(_item, false);
    }

    @Override
    public void redo()
    {
        super.redo();
        _graph.addItemAtAbsolutePosition(_item, _location, false);
    }
}
