package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.CompositeItem;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of a composite item between editable (its own sub-graph) and locked (a subroutine).
 */
public final class ChangeCompositeStatusEdit extends AbstractUndoableEdit
{
    private final CompositeItem _item;
    private final boolean _editable;

    public ChangeCompositeStatusEdit(CompositeItem item, boolean editable)
    {
        _item = item;
        _editable = editable;
    }

    @Override
    public void undo()
    {
        super.undo();
        _item.changeEditableStatus(!_editable);
    }

    @Override
    public void redo()
    {
        super.redo();
        _item.changeEditableStatus(_editable);
    }
}
