/*
 * Undoable change of an item's formula: undo gives the old formula back to the item and redo the
 * new one, along with the editor that displays it.
 */
package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import javax.swing.JComponent;

/**
 * Change of the formula of an item, shown in the given editor.
 */
public final class ChangeFormulaEdit extends ValueEdit<String>
{
    private final GraphItemModel _item;
    private final JComponent _component;

    public ChangeFormulaEdit(GraphItemModel item, JComponent component, String newFormula, String oldFormula)
    {
        super(newFormula, oldFormula);
        _item = item;
        _component = component;
    }

    @Override
    protected void apply(String formula)
    {
        // False keeps the replay from recording another edit.
        _item.changeFormula(_component, formula, false);
    }
}
