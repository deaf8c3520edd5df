package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of the value of a parameter slot.
 */
public final class ChangeParameterValueEdit extends AbstractUndoableEdit
{
    private final ParameterSlot _slot;
    private final String _value;
    private final String _oldValue;

    public ChangeParameterValueEdit(ParameterSlot slot, String value, String oldValue)
    {
        _slot = slot;
        _value = value;
        _oldValue = oldValue;
    }

    @Override
    public void undo()
    {
        super.undo();
        _slot.changeValue(_oldValue, false);
    }

    @Override
    public void redo()
    {
        super.redo();
        _slot.changeValue(_value, false);
    }
}
