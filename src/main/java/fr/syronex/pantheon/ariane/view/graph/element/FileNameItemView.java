package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * View of a file name: the formula editor is a button opening the file
 * chooser, a double click browses for a file or opens it in the text editor,
 * and the property panel shows whether the file is an argument of the script
 * generated from the graph.
 */
@SuppressWarnings("serial")
public final class FileNameItemView extends ConstantItemView {

    /**
     * Stays null until getFormulaEditor is called, and is replaced by each later call.
     */
    private JButton _browser;

    /**
     * getFormula must not be null here, since it is trimmed without a check. A formula of blanks
     * counts as no file.
     */
    @Override
    protected void onMouseDoubleClicked(final MouseEvent event) {
        // double-clic means edit file name
        if (getModel().getFormula().trim().length() == 0) { // no file executes the "Browse..."
            // Assumes getFormulaEditor has already created _browser; before that, the field is
            // null.
            _browser.doClick();
        } else { // otherwise, open the file in the text editor
            // The editor command comes from the user preferences. An unset or empty command only
            // prints an error.
            final String command = UserPreferences.getTextEditorPath();
            if (command == null || command.isEmpty()) {
                Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("FileNameItem.error2"));
            } else {
                try {
                    // The command and path are joined with a space and split again by exec, so a
                    // path containing spaces reaches the editor as several arguments.
                    Runtime.getRuntime().exec(command + " " + getModel().getFormula());
                } catch (IOException ioe) {
                    Ariane.getPresenter().printErrorMessage(
                        ArianeSettings.getString("FileNameItem.error1") + " " + command);
                }
            }
        }
    }

    /**
     * getFormulaEditor() returns as a component a JButton which will call
     * for the browse dialog window.
     * 
     * @return a JButton which becomes a browse button.
     */
    @Override
    public JComponent getFormulaEditor() {
        // Each call builds a new button and replaces _browser, so a double click presses the most
        // recently built button.
        _browser = new JButton();
        _browser.setText(getModel().getFormulaText());
        _browser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                final String currentFile = getModel().getFormula();
                final JFileChooser fileChooser = new JFileChooser();
                // The dialog opens on the current file when it exists, and otherwise on the
                // workspace's current directory.
                if (currentFile != null && !currentFile.trim().isEmpty()
                        && new File(currentFile).exists()) {
                    // Selecting the file also opens the dialog in that file's directory.
                    fileChooser.setSelectedFile(new File(currentFile));
                } else {
                    fileChooser.setCurrentDirectory(new File(UserPreferences.getCurrentDirectory()));
                }
                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                fileChooser.setDialogTitle(ArianeSettings.getString("FileChooser.titleOpenFile"));

                final int returnVal = fileChooser.showOpenDialog(Ariane.getFrame());
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // The absolute path is stored as the formula and recorded in the undo history;
                    // _browser is the component the change refreshes.
                    getModel().changeFormula(_browser, fileChooser.getSelectedFile().getAbsolutePath(),
                            true);
                }
            }
        });
        return _browser;
    }
}
