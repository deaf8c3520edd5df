package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.UserPreferences.NamedColor;
import fr.syronex.pantheon.swingext.AttributeValueLayout;
import fr.syronex.pantheon.swingext.GDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * This class defines the dialog box of the preferences: language, font size,
 * tool tips, undo history size, temporary files, external commands and the
 * colours of the graphs. The preferences change only when the user applies
 * the dialog.
 * 
 */
@SuppressWarnings("serial")
public final class UserPreferencesChooser extends GDialog {

    /**
     * Languages the user interface is translated in, as UserPreferences names them.
     */
    private static final String[] LANGUAGES = { "English", "Fran\u00e7ais" };

    /**
     * Contains configuration status answered by user.
     */
    private boolean _validatedByUser;

    private final JComboBox<String> _language = new JComboBox<>(LANGUAGES);
    /**
     * SpinnerNumberModel rejects an initial value outside its bounds with
     * IllegalArgumentException, so a stored font size below 6 or above 40 stops the dialog from
     * being built.
     */
    private final JSpinner _fontSize = new JSpinner(
        new SpinnerNumberModel(UserPreferences.getDefaultFontSize(), 6, 40, 1));
    private final JCheckBox _toolTip = new JCheckBox();
    /**
     * The same rule applies here: the stored history size must lie between 1 and 10000.
     */
    private final JSpinner _historySize = new JSpinner(
        new SpinnerNumberModel(UserPreferences.getHistorySize(), 1, 10000, 1));
    private final JTextField _temporaryDirectory = new JTextField(25);
    private final JTextField _temporaryFileExtension = new JTextField(25);
    private final JTextField _commandVisu = new JTextField(25);
    private final JTextField _commandStatus = new JTextField(25);
    private final JTextField _webBrowser = new JTextField(25);
    private final JTextField _textEditor = new JTextField(25);

    /**
     * Colours being edited; they are given back to UserPreferences on apply.
     */
    private final NamedColor[] _colors = UserPreferences.getConfigurableColors();

    /**
     * Defines a new dialog box showing the current preferences.
     */
    public UserPreferencesChooser() {
        // Modal, so setVisible(true) blocks the caller until the dialog is closed.
        super(Ariane.getFrame(), ArianeSettings.getString("PreferenceChooser.title"), true);
        // The content is built before placement because pack() gives the size used to center the
        // dialog on the frame.
        displayContent();
        setLocationRelativeTo(Ariane.getFrame());
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(final WindowEvent e) {
                // Closing the window counts as Cancel.
                closeDialogWithStatus(false);
            }
        });
    }

    /**
     * Tells if the user has validated the preferences.
     * 
     * @return <code>true</code> if validated, <code>false</code>
     *         otherwise.
     */
    public boolean isValidatedByUser() {
        // Meant to be read after the modal setVisible(true) returns. It is false when the dialog
        // is closed by Cancel or the window, and also before the dialog is shown.
        return _validatedByUser;
    }

    /**
     * Displays the dialog box content.
     */
    private void displayContent() {
        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(ArianeSettings.getString("PreferenceChooser.general"), createGeneralPanel());
        tabs.addTab(ArianeSettings.getString("PreferenceChooser.environment"), createEnvironmentPanel());
        tabs.addTab(ArianeSettings.getString("PreferenceChooser.colors"), createColorPanel());

        // Bottom panel, contains the buttons
        final JPanel buttonPanel = new JPanel();
        final JButton applyButton = new JButton(
            ArianeSettings.getString("PreferenceChooser.apply"),
            ArianeSettings.getIcon("gtk-apply.png"));
        applyButton.addActionListener(e -> applyAction());
        final JButton cancelButton = new JButton();
        final Action cancelKeyAction = new AbstractAction(
            ArianeSettings.getString("button.cancel.text"),
            ArianeSettings.getIcon("gtk-cancel.png")) {

            @Override
            public void actionPerformed(final ActionEvent e) {
                closeDialogWithStatus(false);
            }
        };
        cancelButton.setAction(cancelKeyAction);
        buttonPanel.add(applyButton);
        buttonPanel.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Default keys for the dialog box
        setDefaultButton(applyButton);
        setCancelButton(cancelButton);
        pack();
    }

    /**
     * Creates the panel of the language, font size, tool tips and history size.
     */
    private JPanel createGeneralPanel() {
        // The combo is not editable, so a value missing from LANGUAGES is ignored and the first
        // entry, which the model selects by default, stays selected.
        _language.setSelectedItem(UserPreferences.getLanguage());
        _toolTip.setSelected(UserPreferences.isToolTipEnabled());

        final JPanel panel = createAttributePanel();
        addAttribute(panel, "PreferenceChooser.language", _language);
        addAttribute(panel, "PreferenceChooser.fontsize", _fontSize);
        addAttribute(panel, "PreferenceChooser.tooltip", _toolTip);
        addAttribute(panel, "PreferenceChooser.historysize", _historySize);
        return wrap(panel);
    }

    /**
     * Creates the panel of the temporary files and of the external commands.
     */
    private JPanel createEnvironmentPanel() {
        _temporaryDirectory.setText(UserPreferences.getTemporaryDirectoryBase());
        _temporaryFileExtension.setText(UserPreferences.getTemporaryFileExtension());
        _commandVisu.setText(UserPreferences.getCommandVisu());
        _commandStatus.setText(UserPreferences.getCommandStatus());
        // Browser and editor stay unset (null) until the user gives them.
        _webBrowser.setText(UserPreferences.getWebBrowserPath());
        _textEditor.setText(UserPreferences.getTextEditorPath());

        final JButton browser = new JButton(ArianeSettings.getString("Ariane.browse"));
        browser.addActionListener(e -> {
            final JFileChooser fileChooser = new JFileChooser();
            // A text that is not a directory makes JFileChooser fall back to a parent or to its
            // default folder.
            fileChooser.setCurrentDirectory(new File(_temporaryDirectory.getText()));
            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            fileChooser.setDialogTitle(ArianeSettings.getString("FileChooser.titleSelectDir"));
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fileChooser.showOpenDialog(UserPreferencesChooser.this) == JFileChooser.APPROVE_OPTION) {
                // Only the field changes here. The folder is applied in applyAction.
                _temporaryDirectory.setText(fileChooser.getSelectedFile().getAbsolutePath());
            }
        });
        final JPanel temporaryDirectory = new JPanel(new BorderLayout());
        temporaryDirectory.add(_temporaryDirectory, BorderLayout.CENTER);
        temporaryDirectory.add(browser, BorderLayout.EAST);

        final JPanel panel = createAttributePanel();
        addAttribute(panel, "PreferenceChooser.tempdir", temporaryDirectory);
        addAttribute(panel, "PreferenceChooser.tempext", _temporaryFileExtension);
        addAttribute(panel, "PreferenceChooser.visu", _commandVisu);
        addAttribute(panel, "PreferenceChooser.status", _commandStatus);
        addAttribute(panel, "PreferenceChooser.browser", _webBrowser);
        addAttribute(panel, "PreferenceChooser.editor", _textEditor);
        return wrap(panel);
    }

    /**
     * Creates the panel of the colours: one button a colour, showing it, that
     * opens a colour chooser.
     */
    private JPanel createColorPanel() {
        final JPanel panel = createAttributePanel();
        for (final NamedColor color : _colors) {
            final JButton button = new JButton(createSwatch(color.getColor()));
            button.addActionListener(e -> {
                final Color chosen = JColorChooser.showDialog(
                    UserPreferencesChooser.this, color.getName(), color.getColor());
                // A cancelled colour chooser gives null and leaves the colour as it is.
                if (chosen != null) {
                    color.setColor(chosen);
                    button.setIcon(createSwatch(chosen));
                }
            });
            // Added as label then button, the same pairing that addAttribute uses.
            panel.add(new JLabel(color.getName()));
            panel.add(button);
        }
        return wrap(panel);
    }

    /**
     * Creates the image of a colour shown on its button.
     */
    private static ImageIcon createSwatch(final Color color) {
        // TYPE_INT_RGB has no alpha channel, so a translucent colour is shown opaque.
        final BufferedImage image = new BufferedImage(60, 14, BufferedImage.TYPE_INT_RGB);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        return new ImageIcon(image);
    }

    private JPanel createAttributePanel() {
        final JPanel panel = new JPanel(new AttributeValueLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return panel;
    }

    private void addAttribute(final JPanel panel, final String key, final Component value) {
        panel.add(new JLabel(ArianeSettings.getString(key)));
        panel.add(value);
    }

    /**
     * Keeps the rows of a tab at the top of the tab.
     */
    private JPanel wrap(final JPanel panel) {
        final JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(panel, BorderLayout.NORTH);
        return wrapper;
    }

    /**
     * Gives the edited values to UserPreferences and closes the dialog.
     */
    private void applyAction() {
        // The casts need the spinner models to hold Integer values, as they do when built from int
        // values and bounds.
        UserPreferences.setDefaultFontSize((Integer) _fontSize.getValue());
        UserPreferences.setToolTipState(_toolTip.isSelected());
        UserPreferences.setHistorySize((Integer) _historySize.getValue());
        // The extension and the two paths are trimmed, while the two commands are kept as typed.
        UserPreferences.setTemporaryFileExtension(_temporaryFileExtension.getText().trim());
        UserPreferences.setCommandVisu(_commandVisu.getText());
        UserPreferences.setCommandStatus(_commandStatus.getText());
        UserPreferences.setWebBrowserPath(_webBrowser.getText().trim());
        UserPreferences.setTextEditorPath(_textEditor.getText().trim());
        UserPreferences.setConfigurableColors(_colors);
        // A new temporary folder is made at each call, so it is called only for another folder.
        final String temporaryDirectory = _temporaryDirectory.getText().trim();
        // File.equals compares normalized paths, so "/tmp/x/" and "/tmp/x" count as the same
        // folder and the setter is not called.
        if (!new File(temporaryDirectory).equals(new File(UserPreferences.getTemporaryDirectoryBase()))) {
            try {
                UserPreferences.setTemporaryDirectoryBase(temporaryDirectory);
            } catch (final IOException e) {
                // The error is only shown. The other settings stay applied and the dialog still
                // closes as validated.
                Ariane.getPresenter().printErrorMessage(e.getLocalizedMessage());
            }
        }
        // Last, as it relabels the whole window at once.
        UserPreferences.changeLanguage((String) _language.getSelectedItem());
        closeDialogWithStatus(true);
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
        setVisible(false);
        // Releases the window resources. The fields stay readable, so isValidatedByUser still
        // works after this call.
        dispose();
    }
}
