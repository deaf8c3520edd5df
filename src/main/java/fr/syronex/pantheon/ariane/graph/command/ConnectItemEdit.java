package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.LinkModel;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputSlot;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

/**
 * Connection of an input slot to an output slot. Redo reuses the link, so its path is kept.
 */
public class ConnectItemEdit extends ValueEdit<Boolean>
{
    private final GraphPresenter _graph;
    private final InputSlot _input;
    private final OutputSlot _output;
    private final LinkModel _link;

    public ConnectItemEdit(GraphPresenter graph, InputSlot input, OutputSlot output)
    {
        this(graph, input, output, true);
    }

    /**
     * @param connected true for a connection, false for a disconnection
     */
    ConnectItemEdit(GraphPresenter graph, InputSlot input, OutputSlot output, boolean connected)
    {
        // Undo applies the opposite value, so a connection edit undoes by disconnecting.
        super(connected, !connected);
        _graph = graph;
        _input = input;
        _output = output;
        // The link is read here, so the edit must be made while the input is connected; redo gives
        // this same link back to connectTo.
        _link = input.getLink();
    }

    @Override
    protected final void apply(Boolean connected)
    {
        if (connected)
        {
            _output.connectTo(_input, _link, false);
        }
        else
        {
            _output.disconnectFrom(_input, false);
        }
        _graph.getView().repaint();
    }
}
