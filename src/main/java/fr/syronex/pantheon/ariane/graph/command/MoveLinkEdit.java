package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.slot.LinkModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.Point;

/**
 * Move of a segment of a link by the mouse. The segment is the one selected when the edit is
 * made, that is while the link is still being dragged.
 */
public final class MoveLinkEdit extends ValueEdit<Point>
{
    private final GraphPresenter _graph;
    private final LinkModel _link;
    private final int _line;

    public MoveLinkEdit(GraphPresenter graph, LinkModel link, Point from, Point to)
    {
        super(new Point(to), new Point(from));
        _graph = graph;
        _link = link;
        // The segment index is fixed here, so the edit must be made before the selection changes,
        // or undo and redo move another segment.
        _line = link.getSelectedLine();
    }

    @Override
    protected void apply(Point location)
    {
        _link.move(_line, location);
        _graph.getView().repaint();
    }
}
