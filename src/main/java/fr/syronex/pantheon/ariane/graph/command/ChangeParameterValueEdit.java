/*
 * Undoable change of a parameter slot's value: undo writes the old value back into the slot, and
 * redo writes the new one.
 */
package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;

/**
 * Change of the value of a parameter slot.
 */
public final class ChangeParameterValueEdit extends ValueEdit<String>
{
    private final ParameterSlot _slot;

    public ChangeParameterValueEdit(ParameterSlot slot, String value, String oldValue)
    {
        super(value, oldValue);
        _slot = slot;
    }

    @Override
    protected void apply(String value)
    {
        // False, so no new edit is recorded.
        _slot.changeValue(value, false);
    }
}
