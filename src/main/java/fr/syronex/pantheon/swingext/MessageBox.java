/*
 * Shows a modal question dialog with icon buttons for two or three options, and returns the index
 * of the button pressed. If the dialog is closed without a choice, it returns CANCEL_OPTION.
 */
package fr.syronex.pantheon.swingext;

import fr.syronex.pantheon.ariane.ArianeSettings;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class MessageBox {

  private MessageBox() {
    // Empty.
  }

  /**
   * options must have at least two entries; a third entry adds a cancel button.
   */
  public static int showConfirmDialog(Component parentComponent,
                                      Object message,
                                      String title,
                                      String[] options,
                                      Object initialValue) {
    final JOptionPane pane = new JOptionPane(message,JOptionPane.QUESTION_MESSAGE);
    final JDialog dialog = pane.createDialog(parentComponent,title);
    JButton button1 = new JButton(options[0], ArianeSettings.getIcon("gtk-yes.png"));
    // Each button stores itself as the pane's value, which closes the dialog made by createDialog.
    button1.addActionListener(e -> pane.setValue(button1));
    Object[] buttons = new Object[options.length];
    buttons[0] = button1;
    JButton button2 = new JButton(options[1], ArianeSettings.getIcon("gtk-no.png"));
    button2.addActionListener(e -> pane.setValue(button2));
    buttons[1] = button2;
    if (options.length > 2) {
      JButton button3 = new JButton(options[2], ArianeSettings.getIcon("gtk-cancel.png"));
      button3.addActionListener(e -> pane.setValue(button3));
      buttons[2] = button3;
    }
    pane.setOptions(buttons);
    pane.setInitialValue(initialValue);
    pane.selectInitialValue();
    dialog.pack();
    // This call blocks until the modal dialog closes.
    dialog.setVisible(true);
    dialog.dispose();
    Object selectedValue = pane.getValue();
    // Closing the window sets the value to null, which counts as cancel.
    if(selectedValue == null) {
      return JOptionPane.CANCEL_OPTION;
    }
    // The returned value is the index of the selected button.
    for (int counter = 0; counter < buttons.length; ++counter) {
      if (buttons[counter].equals(selectedValue)) {
        return counter;
      }
    }
    return JOptionPane.CANCEL_OPTION;
  }  
}
