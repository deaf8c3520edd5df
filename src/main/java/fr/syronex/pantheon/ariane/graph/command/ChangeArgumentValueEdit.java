package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.IScriptArgument;

import javax.swing.JCheckBox;

/**
 * Change of the "argument of the script" flag of a constant or a file name, shown in the given
 * check box.
 */
public final class ChangeArgumentValueEdit extends ValueEdit<Boolean>
{
    private final IScriptArgument _item;
    private final JCheckBox _checkBox;

    public ChangeArgumentValueEdit(IScriptArgument item, JCheckBox checkBox, boolean isArgument)
    {
        // The value before the change is taken as the opposite of the new one.
        super(isArgument, !isArgument);
        _item = item;
        _checkBox = checkBox;
    }

    @Override
    protected void apply(Boolean isArgument)
    {
        // The model is set first; the check box only mirrors it.
        _item.setIsArgument(isArgument);
        // setSelected fires no action event, so no new edit is recorded.
        _checkBox.setSelected(isArgument);
    }
}
