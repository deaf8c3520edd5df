package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.Point;

/**
 * Move of an item from one location of the graph to another.
 */
public final class MoveItemEdit extends ValueEdit<Point>
{
    private final GraphPresenter _graph;
    private final GraphItemModel _item;

    public MoveItemEdit(GraphPresenter graph, GraphItemModel item, Point from, Point to)
    {
        // Copies, so later changes to the caller's points do not change the edit.
        super(new Point(to), new Point(from));
        _graph = graph;
        _item = item;
    }

    @Override
    protected void apply(Point location)
    {
        // Another copy, so whatever the presenter does with its point leaves the stored one as it
        // is for later undo and redo.
        _graph.moveItem(_item, new Point(location), false);
        _graph.getView().repaint();
    }
}
