package fr.syronex.pantheon.ariane.graph.command;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of one value: undo sets the value from before the change back, redo the value after it.
 *
 * @param <T> the type of the value
 */
public abstract class ValueEdit<T> extends AbstractUndoableEdit
{
    private final T _newValue;
    private final T _oldValue;

    protected ValueEdit(T newValue, T oldValue)
    {
        _newValue = newValue;
        _oldValue = oldValue;
    }

    @Override
    public final void undo()
    {
        // super.undo first, so an edit that cannot be undone throws CannotUndoException before any
        // value is set.
        super.undo();
        apply(_oldValue);
    }

    @Override
    public final void redo()
    {
        // Same order for redo: the state check comes before the new value is set.
        super.redo();
        apply(_newValue);
    }

    /**
     * Sets the value, without recording a new edit.
     */
    protected abstract void apply(T value);
}
