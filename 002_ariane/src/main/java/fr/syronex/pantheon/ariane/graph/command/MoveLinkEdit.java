package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.slot.LinkModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.Point;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Move of a segment of a link by the mouse. The segment is the one selected when the edit is
 * made, that is while the link is still being dragged.
 */
public final class MoveLinkEdit extends AbstractUndoableEdit
{
    private final GraphPresenter _graph;
    private final LinkModel _link;
    private final int _line;
    private final Point _from;
    private final Point _to;

    public MoveLinkEdit(GraphPresenter graph, LinkModel link, Point from, Point to)
    {
        _graph = graph;
        _link = link;
        _line = link.getSelectedLine();
        _from = new Point(from);
        _to = new Point(to);
    }

    @Override
    public void undo()
    {
        super.undo();
        _link.move(_line, _from);
        _graph.getView().repaint();
    }

    @Override
    public void redo()
    {
        super.redo();
        _link.move(_line, _to);
        _graph.getView().repaint();
    }
}
