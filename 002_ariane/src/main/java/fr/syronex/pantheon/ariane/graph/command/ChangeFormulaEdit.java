package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import javax.swing.JComponent;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of the formula of an item, shown in the given editor.
 */
public final class ChangeFormulaEdit extends AbstractUndoableEdit
{
    private final GraphItemModel _item;
    private final JComponent _component;
    private final String _newFormula;
    private final String _oldFormula;

    public ChangeFormulaEdit(GraphItemModel item, JComponent component, String newFormula, String oldFormula)
    {
        _item = item;
        _component = component;
        _newFormula = newFormula;
        _oldFormula = oldFormula;
    }

    @Override
    public void undo()
    {
        super.undo();
        _item.changeFormula(_component, _oldFormula, false);
    }

    @Override
    public void redo()
    {
        super.redo();
        _item.changeFormula(_component, _newFormula, false);
    }
}
