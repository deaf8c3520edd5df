package fr.syronex.pantheon.ariane.graph.command;

import fr.syronex.pantheon.ariane.view.graph.element.DataFileView;

import javax.swing.JComponent;

/**
 * Change of the file of a data file item (loader, saver), shown by its view and the given nick
 * name editor.
 */
public final class ChangeDatafileEdit extends ValueEdit<String>
{
    private final DataFileView _view;
    private final JComponent _nickNameField;

    public ChangeDatafileEdit(DataFileView view, JComponent nickNameField, String binary,
            String oldBinary)
    {
        super(binary, oldBinary);
        _view = view;
        _nickNameField = nickNameField;
    }

    @Override
    protected void apply(String binary)
    {
        // apply must not record a new edit, so this call passes false, as the other edits do; the
        // nick name field is updated with the file.
        _view.changeBinaryName(_nickNameField, binary, false);
    }
}
