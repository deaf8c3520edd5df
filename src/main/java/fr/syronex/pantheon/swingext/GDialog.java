package fr.syronex.pantheon.swingext;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The root class for graphical dialogs. It provides common key bindings
 * for the default and cancel buttons.
 */
public class GDialog extends javax.swing.JDialog {
  
  public GDialog(final Frame parent,
                 final String title,
                 final boolean modal) {
    super(parent, title, modal);
  }

  protected GDialog(final JDialog parent,
                    final String title,
                    final boolean modal) {
    super(parent, title, modal);
  }

  /**
   * The cancel button is activated by pressing the <code>ESC</code> key.
   *
   * @param button The <code>JButton</code> associated to the <code>ESC</code>
   * key. Keep in mind that the action associated to this button is done even if
   * the button is not in the <code>JDialog</code>'s visual hierarchy.
   */
  public final void setCancelButton(final javax.swing.JButton button) {
    // This map is used so that ESC works wherever focus sits inside the dialog, not only on the
    // root pane.
    javax.swing.InputMap inputMap =
      this.getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    javax.swing.ActionMap actionMap = this.getRootPane().getActionMap();
    javax.swing.KeyStroke escape = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
    inputMap.put(escape, "cancel");
    // The button's Action is bound (an Action set on the button later is not picked up); a
    // button with no Action is clicked instead, so that its listeners run.
    actionMap.put("cancel", button.getAction());
    if (button.getAction() == null) {
      actionMap.put("cancel", new javax.swing.AbstractAction() {
        @Override
        public void actionPerformed(final java.awt.event.ActionEvent e) {
          button.doClick();
        }
      });
    }
  }

  /**
   * The default button is activated by pressing the <code>ENTER</code> key.
   *
   * @param button The <code>JButton</code> associated to the <code>ENTER</code>
   * key.
   */
  public final void setDefaultButton(final javax.swing.JButton button) {
    // The root pane fires this button on ENTER through the look and feel.
    this.getRootPane().setDefaultButton(button);
  }

}
