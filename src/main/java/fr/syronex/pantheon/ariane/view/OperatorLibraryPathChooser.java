package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.swingext.GDialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class defines a dialog box which allows the user to choose a operator
 * library path that he wants to use. In the dialog, the user can also set the
 * fact that we use/does not use the operator library.
 * 
 */
@SuppressWarnings("serial")
public final class OperatorLibraryPathChooser extends GDialog {

    /**
     * Contains configuration status answered by user.
     */
    private boolean _validatedByUser;

    /**
     * Operator library path choosed by user.
     */
    private String _operatorLibraryPath;

    /**
     * Does the program use the operator library?
     */
    private boolean _useOperatorLibrary;

    /**
     * Defines a new dialog box for the operator library path choice.
     */
    public OperatorLibraryPathChooser(final boolean isALibraryUsed,
        final String libraryPath) {
        // A null owner with modal = true, so setVisible(true) blocks the caller until
        // closeDialogWithStatus() hides the dialog.
        super((JFrame) null, ArianeSettings
            .getString("OperatorLibraryPathChooser.dialog.title"), true);
        _useOperatorLibrary = isALibraryUsed;
        _operatorLibraryPath = libraryPath;
        setResizable(false);
        displayContent();
        // This must run after displayContent(), because the components it toggles are only created
        // there.
        changeState(_useOperatorLibrary);
        setLocationRelativeTo(null);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(final WindowEvent e) {
                // Closing the window counts as Cancel, so the validated status stays false.
                closeDialogWithStatus(false);
            }
        });
    }

    /**
     * Tells if the user has validated the configuration.
     * 
     * @return <code>true</code> if validated, <code>false</code>
     *         otherwise.
     */
    public boolean isModificationsValidatedByUser() {
        return _validatedByUser;
    }

    /**
     * Gets the operator library pathname.
     * 
     * @return A string representing the library pathname.
     */
    public String getOperatorLibraryPath() {
        return _operatorLibraryPath;
    }

    /**
     * Tells if the program use the operator library or not.
     * 
     * @return <code>true</code> is the operator library is used,
     *         <code>false</code> otherwise.
     */
    public boolean isTheLibraryUsed() {
        return _useOperatorLibrary;
    }

    /**
     * Displays the dialog box content.
     */
    private void displayContent() {
        // Top panel
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory
            .createTitledBorder(BorderFactory.createEtchedBorder(), ArianeSettings
                .getString("OperatorLibraryPathChooser.libraryPathName")));

        // Checkbox to specify if we use the library or not
        panel.add(createCheckBox(), Float.valueOf(0.0f));

        JPanel subpanel = new JPanel(new GridLayout(2, 1));
        // Aligns the subpanel's left edge with the box's left edge, so the vertical BoxLayout does
        // not centre it.
        subpanel.setAlignmentX(0.0f);
        // The 40-pixel left inset indents the label and path field under the checkbox.
        subpanel.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 0));

        // Create and add the description label
        subpanel.add(createLabel());

        // Create and add the file chooser
        subpanel.add(createFileChooser());
        panel.add(subpanel);

        // Bottom panel, contains the buttons
        JPanel buttonPanel = new JPanel();
        JButton applyButton = createApplyButton();
        JButton cancelButton = createCancelButton();
        buttonPanel.add(applyButton);
        buttonPanel.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Default keys for the dialog box
        setDefaultButton(applyButton);
        setCancelButton(cancelButton);

        // Focus goes to the path field, whose text is pre-selected, so typing replaces the whole
        // path.
        _textfield2.requestFocusInWindow();
        pack();
    }

    private JLabel _label;

    private JLabel createLabel() {
        _label = new JLabel(ArianeSettings
            .getString("OperatorLibraryPathChooser.libraryPathDescription"));
        return _label;
    }

    private JTextField _textfield2;

    private JButton _browser;

    /**
     * The user can choose the library path thanks to a JFileChooser. The panel
     * is composed with a JTextField and a JButton which opens the file chooser
     * dialog when pressed.
     * 
     * @return The panel holding the text field and the browse button.
     */
    private JPanel createFileChooser() {
        // Create an empty JTextField
        _textfield2 = new JTextField(30);
        // And set it with the last/default libpath
        _textfield2.setText(_operatorLibraryPath);
        // Selects the whole initial path: the anchor is at 0 and the caret is at its end.
        // libraryPath must be non-null here.
        _textfield2.setCaretPosition(0);
        _textfield2.moveCaretPosition(_operatorLibraryPath.length());
        _textfield2.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(final FocusEvent e) {
                // Typed text reaches _operatorLibraryPath when the field loses focus or on Apply. Until
                // then the getter returns the previous value.
                _operatorLibraryPath = ((JTextField) e.getSource()).getText();
            }
        });
        _browser = new JButton(ArianeSettings.getString("Ariane.browse"));
        _browser.addActionListener(e -> {
            JFileChooser fc2 = new JFileChooser();
            // The browser opens at the settings library path, not at the path currently in the
            // field.
            fc2.setCurrentDirectory(new File(ArianeSettings.getLibraryPath()));
            fc2.setDialogType(JFileChooser.OPEN_DIALOG);
            fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = fc2.showOpenDialog(OperatorLibraryPathChooser.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // Get the selected path and put it in the JTextField
                _operatorLibraryPath = fc2.getSelectedFile().getAbsolutePath();
                _textfield2.setText(_operatorLibraryPath);
                // Check if the library contains the configuration file
                File file = new File(_operatorLibraryPath
                    + ArianeSettings.getLibraryConfigFilename());
                // A missing configuration file only raises a warning. The chosen path stays in the
                // field and in _operatorLibraryPath.
                if (!file.exists()) {
                    JOptionPane
                        .showMessageDialog(OperatorLibraryPathChooser.this,
                            ArianeSettings
                                .getString("OperatorLibraryPathChooser.alert.message"),
                            ArianeSettings
                                .getString("OperatorLibraryPathChooser.alert.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        JPanel panel = new JPanel();
        panel.add(_textfield2);
        panel.add(_browser);
        return panel;
    }

    /**
     * Creates a new checkbox which allows to specify if the program uses the
     * operator library or not. Toggling it enables or disables the file
     * chooser.
     * 
     * @return The reference of the created checkbox.
     */
    private JCheckBox createCheckBox() {
        JCheckBox checkBox = new JCheckBox(
            ArianeSettings.getString("OperatorLibraryPathChooser.useOperatorLibrary.checkbox.text"),
            _useOperatorLibrary);
        checkBox.addActionListener(e -> {
            // Keeps the flag and the enabled state of the path controls in step with the checkbox.
            _useOperatorLibrary = ((JCheckBox) e.getSource()).isSelected();
            changeState(_useOperatorLibrary);
        });
        return checkBox;
    }

    /**
     * Creates the "Cancel" button.
     * 
     * @return The cancel button.
     */
    private JButton createCancelButton() {
        JButton cancelButton = new JButton();
        Action cancelKeyAction = new AbstractAction(ArianeSettings
            .getString("OperatorLibraryPathChooser.button.cancel.text"),
            ArianeSettings.getIcon("gtk-cancel.png")) {

            @Override
            public void actionPerformed(final ActionEvent e) {
                closeDialogWithStatus(false);
            }
        };
        cancelButton.setAction(cancelKeyAction);
        return cancelButton;
    }

    /**
     * Creates the "Apply" button.
     * 
     * @return The apply button.
     */
    private JButton createApplyButton() {
        JButton applyButton = new JButton(ArianeSettings
            .getString("OperatorLibraryPathChooser.button.apply.text"),
            ArianeSettings.getIcon("gtk-apply.png"));
        applyButton.addActionListener(e -> closeDialogWithStatus(true));
        return applyButton;
    }

    /**
     * Enables or disables components tied to file chooser
     * (OperatorLibraryPathChooser).
     * 
     * @param state
     *            <code>true</code> to enable the components.
     *            <code>false</code> to disable them.
     */
    private void changeState(final boolean state) {
        _textfield2.setEnabled(state);
        _browser.setEnabled(state);
        _label.setEnabled(state);
    }

    /**
     * This methods called when the user have clicked on "Apply" or "Cancel"
     * button.
     * 
     * @param confOK
     *            The choice of the user. <code>true</code> if the users
     *            clicked on "Apply" and <code>false</code> otherwise.
     */
    private void closeDialogWithStatus(final boolean confOK) {
        // The status is stored before hiding, so a caller resuming from the modal setVisible(true)
        // reads the final answer.
        _validatedByUser = confOK;
        if (confOK) {
            _operatorLibraryPath = _textfield2.getText();
        }
        setVisible(false);
        dispose();
    }
} // End of OperatorLibraryPathChooser class.
