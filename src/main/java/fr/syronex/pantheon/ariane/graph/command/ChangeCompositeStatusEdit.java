package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.CompositeItem;

/**
 * Change of a composite item between editable (its own sub-graph) and locked (a subroutine).
 */
public final class ChangeCompositeStatusEdit extends ValueEdit<Boolean>
{
    private final CompositeItem _item;

    public ChangeCompositeStatusEdit(CompositeItem item, boolean editable)
    {
        // Undo sets the opposite status, so the item must have had the other status before this
        // edit.
        super(editable, !editable);
        _item = item;
    }

    @Override
    protected void apply(Boolean editable)
    {
        _item.changeEditableStatus(editable);
    }
}
