/*
 * Undoable rename of an item: undo restores the old nick name, and redo the new one.
 */
package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

/**
 * Change of the nick name of an item.
 */
public final class RenameItemEdit extends ValueEdit<String>
{
    private final GraphItemModel _item;

    public RenameItemEdit(GraphItemModel item, String newName, String oldName)
    {
        super(newName, oldName);
        _item = item;
    }

    @Override
    protected void apply(String name)
    {
        // False, so the rename made by undo or redo records no edit of its own.
        _item.setNickName(name, false);
    }
}
