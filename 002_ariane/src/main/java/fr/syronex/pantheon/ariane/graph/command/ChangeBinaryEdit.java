package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import javax.swing.JComponent;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of the binary of an item, shown in the given editor.
 */
public final class ChangeBinaryEdit extends AbstractUndoableEdit
{
    private final GraphItemModel _item;
    private final JComponent _component;
    private final String _newBinary;
    private final String _oldBinary;

    public ChangeBinaryEdit(GraphItemModel item, JComponent component, String newBinary, String oldBinary)
    {
        _item = item;
        _component = component;
        _newBinary = newBinary;
        _oldBinary = oldBinary;
    }

    @Override
    public void undo()
    {
        super.undo();
        _item.changeBinary(_component, _oldBinary, false);
    }

    @Override
    public void redo()
    {
        super.redo();
        _item.changeBinary(_component, _newBinary, false);
    }
}
