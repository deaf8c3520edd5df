package fr.syronex.pantheon.ariane.graph;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ui.PreferenceChooser;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * classe étendant le gestionnaire Undo/Redo fourni par JAVA. Il contient une
 * instance CompoundEdit permettant de rassembler plusieurs éditions en une de
 * même type (action). Cela à pour but d'adapter le gestionnaire pour les
 * actions sur plusieurs items similaires.
 * Par exemple : effacer x items équivaut à une seul enregistrement
 * Voir la classe ActionUndoable pour plus d'informations.
 */
public final class UndoRedoManager extends UndoManager
{
    /**
     * édition composée
     */
    private CompoundEdit _edit;

    /**
     * constructeur
     */
    public UndoRedoManager()
    {
        super();
        // The history size comes from the user preference. UndoManager drops the oldest edits
        // beyond it.
        this.setLimit(PreferenceChooser.getInt("UndoHistorySize"));
    }

    /**
     * valide une action à enregistrer
     * @param action action
     */
    public void validateAction(UndoableEdit action)
    {
        // Actions validated without startActionEdition are collected into a compound created on
        // demand.
        if(_edit == null)
        {
            _edit = new CompoundEdit();
        }
        _edit.addEdit(action);
    }

    /**
     * débute l'édition d'une nouvelle action composée
     */
    public void startActionEdition()
    {
        // Any compound still open is discarded, not recorded.
        _edit = new CompoundEdit();
    }

    /**
     * fini une action
     */
    public void endActionEdition(Graph graph)
    {
        // A compound is recorded only if at least one of its edits is significant. The graph is
        // marked modified in every case.
        if(_edit!=null && _edit.isSignificant())
        {
            _edit.end();
            this.addEdit(_edit);
        }
        graph.setModified(true);
        Ariane.getWorkspace().update();
    }

    /**
     * annule une action
     */
    public void cancelCurrentActionEdition()
    {
        _edit = null;
    }

    @Override
    public void undo()
    {
        try
        {
            super.undo();
            Ariane.getWorkspace().update();
        }
        catch(CannotUndoException e)
        {
            // Undo and redo failures share the same message key.
            Ariane.getWorkspace().printErrorMessage(Ariane.getString("Graph.history.error1"));
        }
    }

    @Override
    public void redo()
    {
        try
        {
            super.redo();
            Ariane.getWorkspace().update();
        }
        catch(CannotRedoException e)
        {
            Ariane.getWorkspace().printErrorMessage(Ariane.getString("Graph.history.error1"));
        }
    }
}
