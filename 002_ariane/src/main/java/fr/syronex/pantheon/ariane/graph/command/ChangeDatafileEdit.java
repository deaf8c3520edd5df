package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.view.graph.element.DataFileView;

import javax.swing.JComponent;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of the file of a data file item (loader, saver), shown by its view and the given nick
 * name editor.
 */
public final class ChangeDatafileEdit extends AbstractUndoableEdit
{
    private final DataFileView _view;
    private final JComponent _nickNameField;
    private final String _binary;
    private final String _oldBinary;

    public ChangeDatafileEdit(DataFileView view, JComponent nickNameField, String binary,
            String oldBinary)
    {
        _view = view;
        _nickNameField = nickNameField;
        _binary = binary;
        _oldBinary = oldBinary;
    }

    @Override
    public void undo()
    {
        super.undo();
        _view.changeBinaryName(_nickNameField, _oldBinary, false);
    }

    @Override
    public void redo()
    {
        super.redo();
        _view.changeBinaryName(_nickNameField, _binary, false);
    }
}
