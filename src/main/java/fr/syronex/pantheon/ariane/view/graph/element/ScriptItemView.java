package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.UserPreferences;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * View of a script item: its text is edited directly in the item.
 */
@SuppressWarnings("serial")
public final class ScriptItemView extends ControlItemView {

  /**
   * Formula editor.
   */
  private JTextArea _scriptText;

  /**
   * Formula editor visibility.
   */
  private boolean _visible;

  /**
   * Builds the view with its script editor shown.
   */
  public ScriptItemView() {
    super();
    _visible = true;
    // _scriptText is built by getCommentEditor while the superclass constructor runs, when
    // _visible still holds its default false. This is why visibility is switched on here.
    _scriptText.setVisible(true);
  }

  @Override
  protected JComponent getCommentEditor() {

    // Create comment editor
    _scriptText = new JTextArea() {

      @Override
      public void repaint() {
        // Repaints go to the whole graph, since the text area is drawn as part of the graph view.
        if (getPresenter() != null && getModel().getGraph() != null) {
          // Repaints can come before the presenter or graph exist, for example from the setters
          // below while the view is being built. Those calls are skipped rather than failing.
          getModel().getGraph().getView().repaint();
        }
      }
    };
    _scriptText.setFont(UserPreferences.getDefaultFont());
    _scriptText.setBackground(Color.WHITE);
    _scriptText.setForeground(Color.BLACK);
    // Typed newlines copy the indentation of the current line (see ScriptDocument).
    _scriptText.setDocument(new ScriptDocument());
    // A tab spans 2 columns. The indentation copied by ScriptDocument keeps tabs as tabs, so this
    // width is what the user sees.
    _scriptText.setTabSize(2);
    _scriptText.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseReleased(final MouseEvent e) {
        // A click on an item that is not selected goes to the item's own mouse handling instead of
        // starting an edit. The caret appears only once the item is selected.
        if (getPresenter().isSelected()) {
          _scriptText.getCaret().setVisible(true);
        } else {
          onMouseReleased(e);
        }
      }
    });
    _scriptText.addFocusListener(this);
    _scriptText.setEditable(true);
    // The caret stays hidden until a click on a selected item shows it.
    _scriptText.getCaret().setVisible(false);
    // During the superclass constructor _visible is still false, so the editor starts hidden until
    // the constructor shows it.
    _scriptText.setVisible(_visible);
    return _scriptText;
  }

  @Override
  protected void focusIn() {
    // moveCaretPosition keeps the mark. After focusLost has put the mark at 0, this selects the
    // whole text.
    _scriptText.moveCaretPosition(_scriptText.getText().length());
  }

  @Override
  public void focusLost(final FocusEvent e) {
    if (e.getSource() == _scriptText) {
      // An undoable edit is recorded only for a real change on a visible item; the presenter
      // records it before the formula changes, so the old value is kept.
      if (isShowing()) {
        getPresenter().updateFormula(_scriptText, _scriptText.getText());
      }
    }
    _scriptText.getCaret().setVisible(false);
    // Resets both caret and mark to the start; focusIn relies on this.
    _scriptText.setCaretPosition(0);
  }

  @Override
  protected void onMouseDoubleClicked(final MouseEvent event) {
    // A double click toggles the editor visibility, so the item can be shown with or without its
    // script.
    _visible = !_visible;
    // Only the editor is hidden. Its text and the formula in the model are left as they are.
    _scriptText.setVisible(_visible);
  }

  /**
   * Ariane script document: a typed newline keeps the indentation of the previous line.
   */
  static class ScriptDocument extends PlainDocument {

    /**
     * Insert a text; a single inserted newline is followed by the indentation of the line before it.
     * 
     * @param offs the offset of the text where the new string will be inserted.
     * @param str the text to be inserted.
     * @param a the style attributes for the inserted content.
     * @throws BadLocationException the given insert position is not a valid position within the document.
     */
    @Override
    public final void insertString(final int offs, final String str, final AttributeSet a)
        throws BadLocationException {

      // The string buffer where the read string will go
      final StringBuffer in = new StringBuffer(str);

      // The string buffer where the obtained string will go
      final StringBuffer obtaiend_out = new StringBuffer(getText(0, offs));
      // A newline before the text gives the first line a start like the others.
      obtaiend_out.insert(0, '\n');

      // String to be inserted
      String out = "";

      // Loop through chars
      for (int i = 0; i < in.length(); i++) {

        // If read char is newline and only one char is read
        if (in.charAt(i) == '\n' && in.length() == 1) {

          // Get the indentation of the previous line
          String identation = "";
          // Indentation is added only when the inserted string is exactly one newline, as typed by
          // the Enter key. Pasted text that contains newlines is inserted unchanged. The scan goes
          // back from the insertion offset to the nearest newline.
          for (int n = obtaiend_out.length() - 1; n >= 0; n--) {
            if (obtaiend_out.charAt(n) == '\n') {
              // The copy stops at offs, so a newline typed inside the leading blanks copies only
              // the blanks before the caret. A newline typed at the start of a line copies
              // nothing.
              for (int m = n + 1; m < obtaiend_out.length(); m++) {
                // Only the leading run of spaces and tabs is copied, up to the insertion point.
                // For example, inserting "\n" at the end of "a\n\t  b" inserts "\n\t  ".
                if (obtaiend_out.charAt(m) == ' ' || obtaiend_out.charAt(m) == '\t') {
                  identation += obtaiend_out.charAt(m);
                } else {
                  break;
                }
              }
              // Only the line holding offs is read. Blanks on earlier lines never count.
              break;
            }
          }

          // Write already indented string
          final String aux = in.charAt(i) + identation;
          // As in holds this single newline, the loop runs once and the result is the newline
          // followed by the copied blanks.
          out += aux;
          obtaiend_out.append(aux);
        } else {
          // Write unmodified string
          out += in.charAt(i);
          obtaiend_out.append(in.charAt(i));
        }
      }
      // The adjusted text is inserted in a single call to the parent document.
      super.insertString(offs, out, a);
    }
  }
}
