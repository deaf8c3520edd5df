/*
 * Builds a modal search box over an ItemTreeView, with a label and a text field above Find and
 * Cancel buttons. Find passes the trimmed text to the tree's selectNextItem, which starts after
 * the current selection and wraps round. Pressing Find again therefore walks through every match
 * in turn. The dialog keeps no search state of its own: where the next search starts depends only
 * on the tree's selection.
 */
package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.swingext.GDialog;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog searching the explorer tree: each Find selects the next item whose name holds the
 * text; Cancel closes it.
 */
final class SearchDialog extends GDialog {

    private static final long serialVersionUID = 1L;

    SearchDialog(final ItemTreeView tree) {
        // The main frame is both the owner and the frame the dialog is later centred on, and the
        // search label text is also used as the title.
        super(Ariane.getFrame(), ArianeSettings.getString("Explorer.menuitem.search"), true);
        final JTextField textfield = new JTextField(15);
        final JPanel content = new JPanel();
        content.add(new JLabel(ArianeSettings.getString("Explorer.menuitem.search")));
        content.add(textfield);

        final JButton findButton = new JButton(ArianeSettings.getString("Console.button.find.text"));
        findButton.addActionListener(event -> {
            // No match: a beep, and the dialog stays for another text.
            if (tree.selectNextItem(textfield.getText().trim()) == null) {
                Toolkit.getDefaultToolkit().beep();
            }
        });
        final JButton cancelButton = new JButton(new AbstractAction(ArianeSettings.getString("button.cancel.text")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent event) {
                dispose();
            }
        });
        final JPanel buttonPanel = new JPanel();
        buttonPanel.add(findButton);
        buttonPanel.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Find is the default button, so pressing Enter in the text field repeats the search
        // without leaving the keyboard.
        setDefaultButton(findButton);
        setCancelButton(cancelButton);
        pack();
        // The dialog is packed first so that its size is known when it is centred on the main
        // frame.
        setLocationRelativeTo(Ariane.getFrame());
    }
}
