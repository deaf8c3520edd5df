/*
 * Groups graph edits into compound edits so that one user action is undone in a single step, with
 * the history limited by a user preference. startActionEdition opens a group, validateAction adds
 * edits to it, opening one if needed, and endActionEdition commits it, marks the graph modified
 * and refreshes the menu. A failed undo or redo prints an error message instead of throwing.
 */
package fr.syronex.pantheon.ariane.presenter;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Undo Manager used to undo and redo graph transformations.
 *
 */
final class UndoRedoManager extends UndoManager
{
    private CompoundEdit _edit;
    
    UndoRedoManager()
    {
        super();
        // The history size is read once, so later preference changes do not affect an existing
        // manager.
        setLimit(UserPreferences.getHistorySize());
    }
    
    void validateAction(final UndoableEdit action)
    {
        if(_edit == null)
        {
            _edit = new CompoundEdit();
        }
        _edit.addEdit(action);
    }

    void startActionEdition()
    {
        _edit = new CompoundEdit();
    }

    void endActionEdition(final GraphPresenter graph)
    {
        if(_edit != null)
        {
            // A group with no significant child edit is dropped instead of added to the history.
            if(_edit.isSignificant())
            {
                _edit.end();
                addEdit(_edit);
            }
        }
        // The graph is marked modified even when no edit was recorded.
        graph.setModified(true);
        Ariane.getPresenter().updateMenu();
    }

    void clearCurrentListOfActions()
    {
        _edit = null;
    }
    
    @Override
    public void undo()
    {
        try
        {
            super.undo();
            Ariane.getPresenter().updateMenu();
        }
        catch (CannotUndoException e)
        {
            // Undo and redo failures report the same message.
            Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Graph.history.error1"));
        }
    }

    @Override
    public void redo()
    {
        try
        {
            super.redo();
            Ariane.getPresenter().updateMenu();
        }
        catch (CannotRedoException e)
        {
            Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Graph.history.error1"));
        }
    }
}
