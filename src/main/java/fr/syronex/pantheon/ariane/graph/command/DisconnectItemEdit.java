package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputSlot;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

/**
 * Disconnection of an input slot from its output slot. Undo reconnects them with the same link,
 * so its path is kept.
 */
public final class DisconnectItemEdit extends ConnectItemEdit
{
    public DisconnectItemEdit(GraphPresenter graph, InputSlot input, OutputSlot output)
    {
        // Must be built before disconnecting: the link that undo restores is read from the input
        // here.
        super(graph, input, output, false);
    }
}
