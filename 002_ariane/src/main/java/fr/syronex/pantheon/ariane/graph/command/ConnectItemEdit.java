package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.LinkModel;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputSlot;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Connection of an input slot to an output slot. Redo reuses the link, so its path is kept.
 */
public final class ConnectItemEdit extends AbstractUndoableEdit
{
    private final GraphPresenter _graph;
    private final InputSlot _input;
    private final OutputSlot _output;
    private final LinkModel _link;

    public ConnectItemEdit(GraphPresenter graph, InputSlot input, OutputSlot output)
    {
        _graph = graph;
        _input = input;
        _output = output;
        _link = input.getLink();
    }

    @Override
    public void undo()
    {
        super.undo();
        _output.disconnectFrom(_input, false);
        _graph.getView().repaint();
    }

    @Override
    public void redo()
    {
        super.redo();
        _output.connectTo(_input, _link, false);
        _graph.getView().repaint();
    }
}
