package fr.syronex.pantheon.ariane.graph.item;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.command.ChangeTextEdit;
import fr.syronex.pantheon.ariane.graph.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.ui.PreferenceChooser;
import fr.syronex.pantheon.ariane.utils.TreeItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Class <i>ScriptItem</i> represents a script graphic item from an Ariane graph. This class extends
 * {@link ControlItem}.<br>
 * Its text is edited directly in the item and, on execution, it is returned in the output result slot.
 * 
 * @see ControlItem
 */
public final class ScriptItem extends ControlItem {

  /**
   * Tag name for XML files.
   */
  public static final String TAGNAME = "Script";

  /**
   * Formula editor.
   */
  private JTextArea _scriptText;

  /**
   * Formula editor visibility.
   */
  private boolean _visible;

  /**
   * Build a graph item.
   * 
   * @param box the box which contains the item, a single item.
   * @param g the graph which contains the item.
   * @param label the name of the new graph item.
   */
  public ScriptItem(final TreeItem box, final Graph g, final String label) {
    super(box, g, label);
    _visible = true;
    // _scriptText is built by getCommentEditor while the superclass constructor runs, when
    // _visible still holds its default false. This is why visibility is switched on here.
    _scriptText.setVisible(true);
    setFormula("");
    setComment(getFormula());
    draw();
  }

  /**
   * Build a graph item from its XML sub-tree.
   * 
   * @param g the graph which contains the item.
   * @param xmlElements the XML sub-tree from where the item data will be extracted.
   * @throws IOException xml error.
   */
  public ScriptItem(final Graph g, final List<XMLElement> xmlElements) throws IOException {
    super(g);
    // The formula gets a defined empty value before load. The loaded formula is then copied into
    // the comment text.
    setFormula("");
    load(xmlElements);
    setComment(getFormula());
    draw();
  }

  @Override
  protected void setPrototype(final String prototype, final int inputImagesNb,
      final int inputParametersNb, final int outputImagesNb) {
    // Only the prototype name is kept; the slot counts do not apply to a script.
    setAbstractName(prototype);
  }

  @Override
  public boolean displayFormula() {
    return false;
  }

  @Override
  public String getTagName() {
    return TAGNAME;
  }

  @Override
  protected boolean primitiveExecute(final boolean isLast) {
    try {
      final String value = getFormula();
      // A null or empty script counts as an error rather than producing an empty result.
      if (value == null || value.isEmpty()) {
        throw new ArianeArithmeticException(Ariane.getString("arithmetic.error19"));
      }
      getOutputResultSlot().setValue(value);
      changeStatus(GraphItem.Status.EXECUTED);
      return true;
    } catch (final ArianeArithmeticException e) {
      if (isLast && !Graph.isExecutionStopped()) {
        Ariane.getWorkspace().printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(),
            e.getLocalizedMessage());
        getGraph().stopExecution();
        changeStatus(GraphItem.Status.ERROR);
      }
      return false;
    }
  }

  @Override
  protected JPopupMenu initPopup() {
    final JPopupMenu popup = new JPopupMenu();
    JMenuItem menuItem = new JMenuItem(Ariane.getString("Graph.Menu.copy"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        Ariane.getWorkspace().copy();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
    popup.add(menuItem);
    menuItem = new JMenuItem(Ariane.getString("Graph.Menu.cut"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        Ariane.getWorkspace().cut();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
    popup.add(menuItem);
    popup.addSeparator();
    menuItem = new JMenuItem(Ariane.getString("PopupMenu.execute"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        getGraph().execute();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
    popup.add(menuItem);
    menuItem = new JMenuItem(Ariane.getString("PopupMenu.reset"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        resetAll();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
    popup.add(menuItem);
    menuItem = new JMenuItem(Ariane.getString("PopupMenu.remove"));
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent ae) {
        delete();
      }
    });
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    popup.add(menuItem);
    return popup;
  }

  @Override
  protected JComponent getCommentEditor() {

    // Create comment editor
    _scriptText = new JTextArea() {

      @Override
      public void repaint() {
        // Repaints go to the whole graph, since the text area is drawn as part of the graph view.
        getGraph().repaint();
      }
    };
    _scriptText.setFont(PreferenceChooser.getDefaultFont());
    _scriptText.setBackground(Color.WHITE);
    _scriptText.setForeground(Color.BLACK);
    // Typed newlines copy the indentation of the current line (see ScriptDocument).
    _scriptText.setDocument(new ScriptDocument());
    _scriptText.setTabSize(2);
    _scriptText.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseReleased(final MouseEvent e) {
        // A click on an item that is not selected goes to the item's own mouse handling instead of
        // starting an edit. The caret appears only once the item is selected.
        if (isSelected()) {
          _scriptText.getCaret().setVisible(true);
        } else {
          onMouseReleased(e);
        }
      }
    });
    _scriptText.addFocusListener(this);
    _scriptText.setEditable(true);
    _scriptText.getCaret().setVisible(false);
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
      final String comment = _scriptText.getText();
      // An undoable edit is recorded only for a real change on a visible item.
      if (!comment.equals(getFormula()) && isShowing()) {
        getGraph().startActionEdition();
        getGraph().validateAction(
            new ChangeTextEdit(this, _scriptText, _scriptText.getText(), getFormula()));
        getGraph().endActionEdition();
        // Must come after the edit is recorded, or the old value would be lost.
        setFormula(_scriptText.getText());
        getGraph().setModified(true);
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
              for (int m = n + 1; m < obtaiend_out.length(); m++) {
                // Only the leading run of spaces and tabs is copied, up to the insertion point.
                // For example, inserting "\n" at the end of "a\n\t  b" inserts "\n\t  ".
                if (obtaiend_out.charAt(m) == ' ' || obtaiend_out.charAt(m) == '\t') {
                  identation += obtaiend_out.charAt(m);
                } else {
                  break;
                }
              }
              break;
            }
          }

          // Write already indented string
          final String aux = in.charAt(i) + identation;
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
