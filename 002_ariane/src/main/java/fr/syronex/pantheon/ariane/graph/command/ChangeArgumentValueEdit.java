package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.IScriptArgument;

import javax.swing.JCheckBox;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of the "argument of the script" flag of a constant or a file name, shown in the given
 * check box.
 */
public final class ChangeArgumentValueEdit extends AbstractUndoableEdit
{
    private final IScriptArgument _item;
    private final JCheckBox _checkBox;
    private final boolean _isArgument;

    public ChangeArgumentValueEdit(IScriptArgument item, JCheckBox checkBox, boolean isArgument)
    {
        _item = item;
        _checkBox = checkBox;
        _isArgument = isArgument;
    }

    @Override
    public void undo()
    {
        super.undo();
        setArgument(!_isArgument);
    }

    @Override
    public void redo()
    {
        super.redo();
        setArgument(_isArgument);
    }

    private void setArgument(boolean isArgument)
    {
        _item.setIsArgument(isArgument);
        // setSelected fires no action event, so no new edit is recorded.
        _checkBox.setSelected(isArgument);
    }
}
