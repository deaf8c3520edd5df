package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.Point;

/**
 * Addition of an item to a graph. Undo takes the item out of the graph, redo puts it back where it
 * was.
 */
public class AddItemEdit extends ValueEdit<Boolean>
{
    private final GraphPresenter _graph;
    private final GraphItemModel _item;
    private Point _location;

    public AddItemEdit(GraphPresenter graph, GraphItemModel item)
    {
        this(graph, item, true);
    }

    /**
     * @param added true for an addition, false for a removal
     */
    AddItemEdit(GraphPresenter graph, GraphItemModel item, boolean added)
    {
        // The two values are always opposite, so each apply either puts the item in the graph or
        // takes it out.
        super(added, !added);
        _graph = graph;
        _item = item;
        // Taken at creation, so a redo that follows no removal uses the position the item had
        // then.
        _location = item.getLocation();
    }

    @Override
    protected final void apply(Boolean inGraph)
    {
        if (inGraph)
        {
            _graph.addItemAtAbsolutePosition(_item, _location, false);
        }
        else
        {
            // The location is read here, so the item comes back where it was last seen.
            _location = _item.getLocation();
            _graph.removeItemFromGraph(_item, false);
        }
    }
}
