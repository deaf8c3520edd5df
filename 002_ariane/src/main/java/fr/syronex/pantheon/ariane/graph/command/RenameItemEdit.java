package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of the nick name of an item.
 */
public final class RenameItemEdit extends AbstractUndoableEdit
{
    private final GraphItemModel _item;
    private final String _newName;
    private final String _oldName;

    public RenameItemEdit(GraphItemModel item, String newName, String oldName)
    {
        _item = item;
        _newName = newName;
        _oldName = oldName;
    }

    @Override
    public void undo()
    {
        super.undo();
        _item.setNickName(_oldName, false);
    }

    @Override
    public void redo()
    {
        super.redo();
        _item.setNickName(_newName, false);
    }
}
