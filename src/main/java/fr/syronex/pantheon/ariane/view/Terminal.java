/*
 * Provides a small command console inside a Swing panel: the user types an item name after a "$ "
 * prompt, and Enter asks the presenter for that item and either adds it to the graph or prints an
 * error. The text area's document and the _commandLine builder are kept in step: the command text
 * is the last _commandLine.length() characters of the document, and _commandPointer is the caret's
 * index inside it. Every document offset is therefore computed as document length minus command
 * length plus pointer. Typed characters arrive through the key listener, while editing,
 * completion, history and abort keys are rebound through the input and action maps so that default
 * text-area edits cannot break that mirror.
 */
package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.presenter.Presenter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

final class Terminal extends JPanel {
   /**
    * Appended at the start of each new command line, so after clear the command text begins at
    * document offset 2.
    */
   private static final String PROMPT_STRING = "$ ";
   private static final String EOL = "\n";
   /**
    * Static, so every Terminal shares one position; each found item moves it by (10, 10) before
    * use, so the first lands at (20, 20), the next at (30, 30), and nothing resets it.
    */
   private static final Point _coordinates = new Point(10, 10);
   private final JTextArea _textArea;
   private final CommandHistory _commandHistory = new CommandHistory();
   private final Presenter _presenter;
   /**
    * Each edit changes the document first and this builder second, because the document offsets
    * are computed from the builder's length before the change.
    */
   private StringBuilder _commandLine = new StringBuilder();
   /**
    * Caret index inside _commandLine, kept between 0 and its length.
    */
   private int _commandPointer;


   //===========================================================================
   public Terminal() {
      // Leaves the presenter null, does not place the text area in the panel and binds no keys.
      _presenter = null;
      _textArea = new JTextArea();
   }


   //===========================================================================
   public Terminal(final Presenter presenter) {
      _presenter = presenter;
      // Must run before defineControlKeys, which binds keys on the _textArea this returns.
      _textArea = initContents();
      defineControlKeys();
   }


   //===========================================================================
   void moveCaretPosition(final int increment) {
      // Moves outside 0..length are ignored; with "ab" and pointer 2, an increment of 1 gives 3
      // and nothing happens, so the caret never enters the prompt.
      if(_commandPointer + increment >= 0 && _commandPointer + increment <= _commandLine.length()) {
         setCaretPosition(_commandPointer + increment );
      }
   }


   //===========================================================================
   void addCharacter(final char character) {
      // Any other typed character is dropped without feedback.
      if(Character.isLetterOrDigit(character) || character == '-' || character == '_') {
         final int length = _textArea.getDocument().getLength();
         // With document "$ ab" (length 4), command "ab" and pointer 1, the offset is 4 - 2 + 1 =
         // 3, between 'a' and 'b'.
         _textArea.insert(String.valueOf(character), length - _commandLine.length() + _commandPointer);
         _commandLine.insert(_commandPointer, character);
         // Both lengths have grown by one, so the caret lands at 5 - 3 + 2 = 4, just after the new
         // character.
         moveCaretPosition(1);
      }
   }


   //===========================================================================
   void removePreviousCharacter() {
      // At pointer 0 nothing happens, so the prompt cannot be erased.
      if(_commandPointer > 0) {
         // Must come before deleteCharAt, since removeCharacters locates the character from the
         // current builder length.
         removeCharacters(1);
         _commandLine.deleteCharAt(_commandPointer - 1);
         moveCaretPosition(-1);
      }
   }


   //===========================================================================
   void clear() {
      // Replaces the whole document, so earlier output and errors vanish; the command history is
      // kept.
      _textArea.setText(PROMPT_STRING);
      _commandLine = new StringBuilder();
      // Caret goes to 2 - 0 + 0 = 2, right after the prompt.
      setCaretPosition(0);
   }


   //===========================================================================
   //longest common prefix of the two names
   String commonBaseName(final String name1, final String name2) {
      // Compares chars, so that i is also the index of substring for an accented letter.
      final char[] v1 = name1.toCharArray();
      final char[] v2 = name2.toCharArray();
      final int minSize = Math.min(v1.length, v2.length);

      // For "sum" and "sub" the loop stops at i = 2 and returns "su".
      for(int i = 0; i < minSize; i++) {
         if(v1[i] != v2[i]) {
            return name1.substring(0, i);
         }
      }
      // When one name is a prefix of the other, the shorter one is returned whole, e.g. "ad" for
      // "ad" and "add".
      return name1.substring(0, minSize);
   }


   //===========================================================================
   String getCommandLine() {
      return _commandLine.toString();
   }


   //===========================================================================
   private JTextArea initContents() {
      final JTextArea textArea = new JTextArea();
      textArea.setFont(UserPreferences.getDefaultFont());
      textArea.setEditable(true);
      textArea.setWrapStyleWord(true);
      textArea.setLineWrap(true);
      textArea.setForeground(Color.LIGHT_GRAY);
      textArea.setMargin(new Insets(6, 4, 6, 4));
      textArea.setBackground(Color.BLACK);
      //typed characters
      textArea.addKeyListener(new KeyboardController());
      textArea.setCaretColor(Color.WHITE);
      textArea.requestFocus();
      // The prompt is written before any input, so the first command starts at offset 2.
      textArea.append(PROMPT_STRING);

      final JScrollPane scrollPane = new JScrollPane(textArea);
      setLayout(new BorderLayout());
      add(scrollPane, BorderLayout.CENTER);

      return textArea;
   }


   //===========================================================================
   private void defineControlKeys() {
      //disabled shortcuts
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
      // "none" has no entry in the action map, so these strokes do nothing; the menu shortcut key
      // is Ctrl on most platforms and Cmd on macOS.
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_A,          Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
      // Cut and paste would change the document without the command line.
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_X,          Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_V,          Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
      // Shift+Delete and Shift+Insert are the older cut and paste strokes, blocked for the same
      // reason.
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,     KeyEvent.SHIFT_DOWN_MASK), "none");
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,     KeyEvent.SHIFT_DOWN_MASK), "none");
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_CUT,        0), "none");
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_PASTE,      0), "none");
      //enter
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,      0), "enter");
      // This binding replaces the text area's own newline insertion, so Enter never puts a line
      // break into the command.
      _textArea.getActionMap().put("enter", (new AbstractAction() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            evalCommandLine();
         }
      }));
      //abort
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "abort");
      _textArea.getActionMap().put("abort", (new AbstractAction() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            // Empties the current command but leaves its text out of the history.
            clearCurrentLine();
         }
      }));
      //completion
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false), "completion");
      _textArea.getActionMap().put("completion", (new AbstractAction() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            commandNameCompletion();
         }
      }));
      //back space
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "backspace");
      // Delete shares the Back Space action, so both remove the character before the caret.
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,     0), "backspace");
      _textArea.getActionMap().put("backspace", (new AbstractAction() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            removePreviousCharacter();
         }
      }));
      //left
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
      // Rebinding the arrows replaces the default caret moves, which keeps the caret inside the
      // command line.
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0), "left");
      _textArea.getActionMap().put("left", (new AbstractAction() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            moveCaretPosition(-1);
         }
      }));
      //right
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0), "right");
      _textArea.getActionMap().put("right", (new AbstractAction() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            moveCaretPosition(1);
         }
      }));
      //up
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), "up");
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "up");
      _textArea.getActionMap().put("up", (new AbstractAction() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            // Negative steps go to older entries, positive ones to newer.
            moveHistory(-1);
         }
      }));
      //down
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), "down");
      _textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "down");
      _textArea.getActionMap().put("down", (new AbstractAction() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            moveHistory(1);
         }
      }));
   }


   //===========================================================================
   private void moveHistory(final int increment) {
      final StringBuilder command = _commandHistory.getHistory(increment);
      // Null means the move ran past either end, so the line is left as it is.
      if(command != null) {
         //remove the whole line, whatever the caret position
         _commandPointer = _commandLine.length();
         removeCharacters(_commandLine.length());
         // Copies the history entry, so later edits do not alter the stored command.
         _commandLine = new StringBuilder(command);
         _textArea.append(_commandLine.toString());
         setCaretPosition(_commandLine.length());
      }
   }


   //===========================================================================
   private void setCaretPosition(final int position) {
      _commandPointer = position;
      // Assumes the document and _commandLine already agree on the command text.
      _textArea.setCaretPosition(_textArea.getDocument().getLength() - _commandLine.length() + _commandPointer);
   }


   //===========================================================================
   private void removeCharacters(final int number) {
      try {
         final Document doc = _textArea.getDocument();
         // Removes number characters ending at the caret; with "$ abc" (length 5), command length
         // 3, pointer 2 and number 1, start is 5 - 3 + 2 - 1 = 3, which removes 'b'.
         final int start = doc.getLength() - _commandLine.length() + _commandPointer - number;
         doc.remove(start, number);
      } catch (final BadLocationException e) {
         // The exception is logged at INFO level and not rethrown.
         Logger.getLogger(Ariane.class.getName()).log(Level.INFO, "Impossible error!", e);
      }
   }


   //===========================================================================
   private void clearCurrentLine() {
      //remove the whole line, whatever the caret position
      _commandPointer = _commandLine.length();
      removeCharacters(_commandLine.length());
      // Empties the builder in place.
      _commandLine.setLength(0);
      setCaretPosition(0);
   }


   //===========================================================================
   private void evalCommandLine() {
      // Only the exact word "clear" resets the console, and it is not stored in the history.
      if("clear".equals(_commandLine.toString())) {
         clear();
      } else if(_commandLine.length() > 0) {
         // An empty line skips the lookup and the history and only opens a new prompt.
         final Object treeItem = _presenter.getTreeItemWithName(_commandLine.toString());
         if(treeItem == null) {
            // The error is printed on its own line, and newCommandLine then starts the next prompt
            // below it.
            _textArea.append(Terminal.EOL + ArianeSettings.getString("error") + ArianeSettings.getString("Terminal.error") + _commandLine);
         } else {
            _coordinates.translate(10, 10);
            _presenter.addNewItemInGraphAtRelativePosition(treeItem, _coordinates);
         }
         // The history keeps its own copy, and newCommandLine replaces _commandLine right after.
         _commandHistory.add(_commandLine);
      }
      newCommandLine();
   }


   //===========================================================================
   private void commandNameCompletion() {
      // The substring calls below rely on every returned name starting with the typed text; with
      // no match nothing happens.
      final List<String> names = _presenter.getTreeItemsWithNameStartingWith(_commandLine.toString());
      if(names.size() == 1) {
         // Typing "ad" with the single match "add" appends "d" to both the document and the
         // builder.
         final String complement = names.get(0).substring(_commandLine.length());
         _textArea.append(complement);
         _commandLine.append(complement);
         setCaretPosition(_commandLine.length());
      } else if(!(names.isEmpty())) {
         String basename = names.get(0);
         for(final String name : names) {
            // Folding the prefix over all names: "sum", "sub" and "sup" give "su".
            basename = commonBaseName(basename, name);
         }
         // With "s" typed, the suffix is "u", completing the line to "su".
         basename = basename.substring(_commandLine.length());
         _textArea.append(basename);
         _commandLine.append(basename);
         newLine();
         names.forEach(name -> _textArea.append(name + "\t"));
         // The names are listed on a new line, then the prompt and command are printed again, so
         // the document once more ends with _commandLine.
         _textArea.append(Terminal.EOL + PROMPT_STRING + _commandLine);
         setCaretPosition(_commandLine.length());
      }
   }


   //===========================================================================
   private class KeyboardController implements KeyListener {

      @Override
      public void keyPressed(final KeyEvent event) {
         //nothing to do
      }

      @Override
      public void keyReleased(final KeyEvent event) {
         //nothing to do
      }

      @Override
      public void keyTyped(final KeyEvent event) {
         addCharacter(event.getKeyChar());
         // Consuming the event stops the text area from inserting the character itself, so only
         // addCharacter changes the text.
         event.consume();
      }

   }


   //===========================================================================
   private void newCommandLine() {
      _textArea.append(Terminal.EOL + Terminal.PROMPT_STRING);
      // A fresh builder is used, so the one just stored or evaluated is not touched.
      _commandLine = new StringBuilder();
      setCaretPosition(0);
   }


   //===========================================================================
   private void newLine() {
      _textArea.append(EOL);
   }


   //===========================================================================
   private class CommandHistory {
      /**
       * Each entry is a separate copy; repeated commands are stored again.
       */
      private final List<StringBuilder> _history = new ArrayList<>();
      /**
       * Ranges from 0 to the list size, where the size stands for the blank line after the newest
       * entry.
       */
      private int _historyPointer;


      //........................................................................
      void add(final StringBuilder command) {
         _history.add(new StringBuilder(command));
         // Reset after each add, so the next Up shows the newest command.
         _historyPointer = _history.size();
      }


      //........................................................................
      StringBuilder getHistory(final int increment) {
         // With ["a", "b"] and pointer 2: Up gives "b", Up gives "a", a further Up returns null,
         // Down goes back to "b", then a blank line, then null.
         final int newHistoryPointer = _historyPointer + increment;
         // Reads the list through the enclosing Terminal's _commandHistory field, which is this
         // same instance.
         if(newHistoryPointer >= 0 && newHistoryPointer < _commandHistory._history.size()) {
            _historyPointer = newHistoryPointer;
            return _history.get(_historyPointer);
         } else if(newHistoryPointer == _commandHistory._history.size()) {
            _historyPointer = newHistoryPointer;
            // A blank builder makes moveHistory empty the line.
            return new StringBuilder();
         } else {
            return null;
         }
      }

   }

}
