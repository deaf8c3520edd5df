package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.Point;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Move of an item from one location of the graph to another.
 */
public final class MoveItemEdit extends AbstractUndoableEdit
{
    private final GraphPresenter _graph;
    private final GraphItemModel _item;
    private final Point _from;
    private final Point _to;

    public MoveItemEdit(GraphPresenter graph, GraphItemModel item, Point from, Point to)
    {
        _graph = graph;
        _item = item;
        // Copies, so later changes to the caller's points do not change the edit.
        _from = new Point(from);
        _to = new Point(to);
    }

    @Override
    public void undo()
    {
        super.undo();
        _graph.moveItem(_item, new Point(_from), false);
        _graph.getView().repaint();
    }

    @Override
    public void redo()
    {
        super.redo();
        _graph.moveItem(_item, new Point(_to), false);
        _graph.getView().repaint();
    }
}
