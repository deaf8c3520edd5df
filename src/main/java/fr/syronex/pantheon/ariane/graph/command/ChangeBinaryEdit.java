/*
 * Undoable change of an item's binary: undo and redo hand the old or the new binary back to the
 * item, along with the editor that shows it.
 */
package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import javax.swing.JComponent;

/**
 * Change of the binary of an item, shown in the given editor.
 */
public final class ChangeBinaryEdit extends ValueEdit<String>
{
    private final GraphItemModel _item;
    private final JComponent _component;

    public ChangeBinaryEdit(GraphItemModel item, JComponent component, String newBinary, String oldBinary)
    {
        super(newBinary, oldBinary);
        _item = item;
        _component = component;
    }

    @Override
    protected void apply(String binary)
    {
        // False, so replaying the change records no further edit.
        _item.changeBinary(_component, binary, false);
    }
}
