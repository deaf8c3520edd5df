/*
 * Runs a modal Swing dialog that edits one HTML file in two tabs: a styled pane over an
 * HTMLDocument and a plain text area holding the raw markup, with content copied across whenever
 * the tab changes. edit() loads the selected file into a fresh document, or falls back to an empty
 * one with a default title, then shows the dialog and returns the user's closing choice once it is
 * hidden. Toolbar actions wrap Swing editor-kit actions and hand focus back to the HTML pane. A
 * single undo listener feeds one UndoManager, and the undo and redo actions refresh each other
 * after every change. Quitting, by button or window close, offers save, discard or cancel, and
 * saving writes the HTML pane's markup to the current file or to one picked in a chooser.
 */
package fr.syronex.pantheon.swingext;

import fr.syronex.pantheon.ariane.ArianeSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Class <code>HTMLDocumentEditor</code> implements a dialog that
 * allows the user to edit an HTML document.
 */
public final class HTMLDocumentEditor extends JDialog {

	/**
	 * Same value as JOptionPane.OK_OPTION, which quitConfirmed treats as the save choice, so
	 * callers can compare the result of edit() against it.
	 */
	public static final int OK_OPTION = 0;

	/**
	 * Replaced by a fresh document on every startExistingDocument call; the instance made in the
	 * constructor only lets the panes and listeners be built before the first edit().
	 */
	private HTMLDocument _document;
	private JTextPane _htmlEditorPane;
	private JTextArea _textEditorPane;
	private JTabbedPane _tabbedPane;
	private File _currentFile;
	/**
	 * Set only by quitConfirmed and returned by edit(); it holds 0, equal to OK_OPTION, until the
	 * first quit prompt.
	 */
	private int _answer;
	/**
	 * Kept as a single instance so startExistingDocument can detach it from the old document and
	 * attach it to the new one.
	 */
	private final transient UndoableEditListener _undoHandler =
		new UndoHandler();
	private final UndoManager _undoManager = new UndoManager();
	/**
	 * Created in createMenuToolbar and dereferenced by resetUndoManager and UndoHandler, so the
	 * menu toolbar must be built before either runs.
	 */
	private UndoAction _undoAction;
	private RedoAction _redoAction;

	private static final Dimension DEFAULT_TAB_SIZE =
		new Dimension(500, 300);

	/**
	 * Creates a new modal html editor dialog.
	 * Use the edit() method to display it.
	 * @param parent the parent JDialog
	 */
	public HTMLDocumentEditor(JDialog parent) {
		// Modal with no title; startExistingDocument sets the title from the file name or the
		// localized default.
		super(parent, null, true);
		HTMLEditorKit editorKit = new HTMLEditorKit();
		// A document must exist before initDialog, because createHTMLTab builds the text pane on
		// it and initDialog attaches the undo listener to it.
		_document = (HTMLDocument)editorKit.createDefaultDocument();
		initDialog();
	}

	/**
	 * Displays the editor dialog as a modal dialog.
	 * The answer is given as a result of the edit() method.
	 */
	public int edit() {
		// The file is reloaded on every call, so changes to the selected file between calls are
		// picked up and the undo history starts empty.
		startExistingDocument();
		_htmlEditorPane.requestFocusInWindow();
		// For this modal dialog setVisible(true) blocks until quitConfirmed hides it, so _answer
		// is read only after the user has answered the quit prompt.
		setVisible(true);
		return _answer;
	}

	/**
	 * Gets the file being edited.
	 * @return the file being edited
	 */
	public File getSelectedFile() {
		return _currentFile;
	}

	/**
	 * Sets the file to be edited.
	 * @param file the edited file.
	 */
	public void setSelectedFile(File file) {
		_currentFile = file;
	}

	// End of public section

	private void initDialog() {
		// Building the toolbars first creates _undoAction and _redoAction; resetUndoManager below
		// calls update() on both and would throw a NullPointerException if run earlier.
		JToolBar toolbar1 = createMenuToolbar();
		JToolBar toolbar2 = createEditToolbar();

		// create document
		_document.addUndoableEditListener(_undoHandler);
		resetUndoManager();

		// create the tab
		_tabbedPane = new JTabbedPane();

		// HTML
		JScrollPane htmlEditorScrollPane = createHTMLTab();
		// The HTML tab is added first and so has index 0, which updateEditView relies on to tell
		// which view was selected.
		_tabbedPane.addTab("HTML", null, htmlEditorScrollPane, "HTML View");

		// Text
		JScrollPane textEditorScrollPane = createTEXTTab();
		_tabbedPane.addTab("TEXT", null, textEditorScrollPane, "Text View");
		// Fires on every tab switch and resynchronizes the newly shown view from the other one.
		_tabbedPane.addChangeListener(e -> updateEditView());

		JPanel toolbarPanel = new JPanel();
		toolbarPanel.setLayout(new BorderLayout());
		toolbarPanel.add(toolbar1, BorderLayout.NORTH);
		toolbarPanel.add(toolbar2, BorderLayout.CENTER);

		getContentPane().add(toolbarPanel, BorderLayout.NORTH);
		getContentPane().add(_tabbedPane, BorderLayout.CENTER);
		// Packing uses the toolbars' preferred sizes plus DEFAULT_TAB_SIZE for the tab contents.
		pack();
		setLocationRelativeTo(getParent());

		// nested class for closing window
		addWindowListener(new FrameListener());
	}

	/**
	 * Creates the TEXT tab.
	 * @return the pane for the TEXT tab.
	 */
	private JScrollPane createTEXTTab() {
		_textEditorPane = new JTextArea();
		JScrollPane textEditorScrollPane = new JScrollPane(_textEditorPane);
		textEditorScrollPane.setVerticalScrollBarPolicy(
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		textEditorScrollPane.setPreferredSize(DEFAULT_TAB_SIZE);
		return textEditorScrollPane;
	}

	/**
	 * Creates the HTML tab.
	 * @return the pane for the HTML tab.
	 */
	private JScrollPane createHTMLTab() {
		// HTML part
		_htmlEditorPane = new JTextPane(_document);
		// Setting the content type installs an HTMLEditorKit on the pane, which insertHTML and the
		// table, link and image actions cast the pane's kit to.
		_htmlEditorPane.setContentType("text/html; charset=ISO-8859-1");
		JScrollPane htmlEditorScrollPane = new JScrollPane(_htmlEditorPane);
		// The vertical scroll bar is always shown so the layout does not shift when content grows
		// past the visible height.
		htmlEditorScrollPane.setVerticalScrollBarPolicy(
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		htmlEditorScrollPane.setPreferredSize(DEFAULT_TAB_SIZE);
		return htmlEditorScrollPane;
	}

	/**
	 * Creates the dialog's menu toolbar.
	 * @return the menu toolbar
	 */
	private JToolBar createMenuToolbar() {
		// first toolbar
		JToolBar toolbar1 = new JToolBar();
		// Both toolbars are fixed in place and drawn with the same lowered etched border.
		toolbar1.setFloatable(false);
		toolbar1.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		toolbar1.setBorderPainted(true);
		toolbar1.setOpaque(false);

		//  quit
		EditorAction quitA = new EditorAction(
			"Quit", ArianeSettings.getIcon("logout.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The boolean result is not needed here, because quitConfirmed itself hides and
				// disposes the dialog when the user does not cancel.
				quitConfirmed();
			}
		};
		// JToolbarButton shows only the icon and moves the action's name into the tooltip.
		toolbar1.add(new JToolbarButton(quitA));
		toolbar1.addSeparator();

		// cut/copy/past
		EditorAction cutAction =
			new EditorAction(
				"Cut",
				ArianeSettings.getIcon("html/cut.png"),
				new DefaultEditorKit.CutAction());
		// The DefaultEditorKit actions find their target through TextAction, which uses the
		// focused text component when the event comes from a button, so they work in whichever tab
		// has focus.
		EditorAction copyAction =
			new EditorAction(
				"Copy",
				ArianeSettings.getIcon("html/copy.png"),
				new DefaultEditorKit.CopyAction());
		EditorAction pasteAction =
			new EditorAction(
				"Paste",
				ArianeSettings.getIcon("html/paste.png"),
				new DefaultEditorKit.PasteAction());
		toolbar1.add(new JToolbarButton(cutAction));
		toolbar1.add(new JToolbarButton(copyAction));
		toolbar1.add(new JToolbarButton(pasteAction));
		toolbar1.addSeparator();

		// undo/redo
		_undoAction = new UndoAction(ArianeSettings.getIcon("html/undo.png"));
		_redoAction = new RedoAction(ArianeSettings.getIcon("html/redo.png"));
		// Both buttons start disabled because the actions disable themselves in their constructors
		// until the undo manager holds edits.
		toolbar1.add(new JToolbarButton(_undoAction));
		toolbar1.add(new JToolbarButton(_redoAction));

		return toolbar1;
	}

	/**
	 * Creates the dialog's edit toolbar.
	 * @return the edit toolbar
	 */
	private JToolBar createEditToolbar() {
		JToolBar toolbar2 = new JToolBar();
		toolbar2.setFloatable(false);
		toolbar2.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		toolbar2.setBorderPainted(true);
		toolbar2.setOpaque(false);

		// block element combo list
		ListElement[] blockElements = ListElement.createBlockElementList();
		JComboBox<ListElement> blockElementMenu = new JComboBox<>(blockElements);
		// A combo box fires this on every selection, and the chosen ListElement inserts its block
		// markup into the editor found from the event.
		blockElementMenu.addActionListener((ActionEvent event) -> {
			@SuppressWarnings("unchecked")
			JComboBox<ListElement> comboBox = (JComboBox<ListElement>) event.getSource();
			ListElement element = (ListElement) comboBox.getSelectedItem();
			element.actionPerformed(event);
		});
		toolbar2.add(blockElementMenu);
		toolbar2.addSeparator();

		// character/paragraph actions
		EditorAction boldAction =
			new EditorAction(
				"Bold",
				ArianeSettings.getIcon("html/bold.png"),
				new StyledEditorKit.BoldAction());
		// The standard StyledEditorKit actions toggle bold, italic and underline, and the three
		// custom actions below follow the same pattern for the attributes StyledEditorKit has no
		// action for.
		EditorAction italicAction =
			new EditorAction(
				"Italic",
				ArianeSettings.getIcon("html/italic.png"),
				new StyledEditorKit.ItalicAction());
		EditorAction underlineAction =
			new EditorAction(
				"Underline",
				ArianeSettings.getIcon("html/underline.png"),
				new StyledEditorKit.UnderlineAction());
		EditorAction strikeThroughAction =
			new EditorAction(
				"StrikeThrough",
				ArianeSettings.getIcon("html/strikethrough.png"),
				new StrikeThroughAction());
		EditorAction subscriptAction =
			new EditorAction(
				"Subscript",
				ArianeSettings.getIcon("html/subscript.png"),
				new SubscriptAction());
		EditorAction superscriptAction =
			new EditorAction(
				"Superscript",
				ArianeSettings.getIcon("html/superscript.png"),
				new SuperscriptAction());
		// Toggle buttons keep a pressed state that flips on each click; nothing here sets it from
		// the text at the caret.
		toolbar2.add(new JToolbarToggleButton(boldAction));
		toolbar2.add(new JToolbarToggleButton(italicAction));
		toolbar2.add(new JToolbarToggleButton(underlineAction));
		toolbar2.add(new JToolbarToggleButton(strikeThroughAction));
		toolbar2.add(new JToolbarToggleButton(subscriptAction));
		toolbar2.add(new JToolbarToggleButton(superscriptAction));
		toolbar2.addSeparator();

		// alignment actions
		EditorAction alignLeft =
			new EditorAction(
				"Alignleft",
				ArianeSettings.getIcon("html/align_left.png"),
				new StyledEditorKit.AlignmentAction(
					null,
					StyleConstants.ALIGN_LEFT));
		// Each alignment action sets the paragraph alignment attribute on the paragraphs covered
		// by the caret or selection; its name is left null because the EditorAction wrapper
		// supplies the visible name.
		EditorAction alignCenter =
			new EditorAction(
				"AlignCenter",
				ArianeSettings.getIcon("html/align_center.png"),
				new StyledEditorKit.AlignmentAction(
					null,
					StyleConstants.ALIGN_CENTER));
		EditorAction alignRight =
			new EditorAction(
				"AlignRight",
				ArianeSettings.getIcon("html/align_right.png"),
				new StyledEditorKit.AlignmentAction(
					null,
					StyleConstants.ALIGN_RIGHT));
		EditorAction alignJustified =
			new EditorAction(
				"AlignJustifed",
				ArianeSettings.getIcon("html/align_justified.png"),
				new StyledEditorKit.AlignmentAction(
					null,
					StyleConstants.ALIGN_JUSTIFIED));
		toolbar2.add(new JToolbarToggleButton(alignLeft));
		toolbar2.add(new JToolbarToggleButton(alignCenter));
		toolbar2.add(new JToolbarToggleButton(alignRight));
		toolbar2.add(new JToolbarToggleButton(alignJustified));

		// menu list for user defined font types
		String[] fontTypes = {
			"Default",
			"SansSerif",
			"Serif",
			"Monospaced",
			"Dialog",
			"DialogInput" };
		JComboBox<String> fontTypeMenu = new JComboBox<>(fontTypes);
		// The selected entry is passed verbatim as both the action name and the font family, so
		// "Default" is applied as a family name like the others.
		fontTypeMenu.addActionListener((ActionEvent event) -> {
			@SuppressWarnings("unchecked")
			JComboBox<String> cb = (JComboBox<String>) event.getSource();
			String font = (String) cb.getSelectedItem();
			Action action = new StyledEditorKit.FontFamilyAction(font, font);
			action.actionPerformed(event);
		});
		toolbar2.add(fontTypeMenu);

		// menu list for user defined font sizes
		Integer[] fontSizes = { 6, 8, 10, 12, 14, 16, 20, 24, 32, 36, 48, 72 };
		JComboBox<Integer> fontSizeMenu = new JComboBox<>(fontSizes);
		// The selected Integer serves as the size in points, and its string form serves as the
		// action name.
		fontSizeMenu.addActionListener(
			(ActionEvent event) -> {
				@SuppressWarnings("unchecked")
				JComboBox<Integer> cb = (JComboBox<Integer>) event.getSource();
				Integer size = (Integer) cb.getSelectedItem();
				Action action = new StyledEditorKit.FontSizeAction(
					String.valueOf(size), size);
				action.actionPerformed(event);
			});
		toolbar2.add(fontSizeMenu);
		// Index 4 counts 6, 8, 10, 12, 14 in the size array; because the listener is already
		// attached, this selection also fires it and applies 14 to the focused text component, if
		// any.
		fontSizeMenu.setSelectedIndex(4); // default size is 14

		// menu list for user defined font colors
		Pair[] colors = {
			new Pair("Black", Color.black),
			new Pair("Red", Color.red),
			new Pair("Orange", Color.orange),
			new Pair("Yellow", Color.yellow),
			new Pair("Green", Color.green),
			new Pair("Blue", Color.blue),
			new Pair("Cyan", Color.cyan),
			new Pair("Magenta", Color.magenta) };
		JComboBox<Pair> colorBox = new JComboBox<>(colors);
		// The combo box shows each Pair through its toString, and the listener applies that Pair's
		// color as the foreground of the selection or of the next typed text.
		colorBox.addActionListener(
			(ActionEvent event) -> {
				@SuppressWarnings("unchecked")
				JComboBox<Pair> cb = (JComboBox<Pair>) event.getSource();
				Pair pair = (Pair) cb.getSelectedItem();
				Action action =
					new StyledEditorKit.ForegroundAction(pair._name, pair._color);
				action.actionPerformed(event);
			});
		toolbar2.add(colorBox);

		// horizontal rule and html actions
		EditorAction breakRule =
			new EditorAction(
				"InsertBreak",
				ArianeSettings.getIcon("html/br.png"),
				new HTMLEditorKit.InsertHTMLTextAction(
					"InsertBreak",
					"<br>",
					HTML.Tag.BODY,
					HTML.Tag.BR));
		// InsertHTMLTextAction inserts the markup only when the caret's element matches the given
		// parent and add tags; here the parent is BODY and the added element is BR.
		toolbar2.add(new JToolbarButton(breakRule));

		EditorAction hRule =
			new EditorAction(
				"InsertHR",
				ArianeSettings.getIcon("html/hrule.png"),
				new HTMLEditorKit.InsertHTMLTextAction(
					"InsertHR",
					"<hr>",
					HTML.Tag.BODY,
					HTML.Tag.HR));
		toolbar2.add(new JToolbarButton(hRule));

		// list actions
		EditorAction unorderedList =
			new EditorAction(
				"UnorderedList",
				ArianeSettings.getIcon("html/listunordered.png"),
				new HTMLEditorKit.InsertHTMLTextAction(
					"Itemize",
					"<ul><li></li></ul>",
					HTML.Tag.UL,
					HTML.Tag.LI,
					HTML.Tag.BODY,
					HTML.Tag.UL));
		// With alternate tags, a caret already inside a UL gets just a new LI, and anywhere else a
		// whole UL is added under BODY.
		toolbar2.add(new JToolbarButton(unorderedList));

		EditorAction orderedList =
			new EditorAction(
				"OrderedList",
				ArianeSettings.getIcon("html/listordered.png"),
				new HTMLEditorKit.InsertHTMLTextAction(
					"Enumerate",
					"<ol><li></li></ol>",
					HTML.Tag.UL,
					HTML.Tag.LI,
					HTML.Tag.BODY,
					HTML.Tag.OL));

		// The primary parent is UL here too, so inside an unordered list this adds an LI, while
		// under BODY it adds a new OL.
		toolbar2.add(new JToolbarButton(orderedList));

		// insert link
		toolbar2.add(new JToolbarButton(new LinkAction(ArianeSettings.getIcon("html/link.png"))));

		// insert image
		toolbar2.add(new JToolbarButton(new ImageAction(ArianeSettings.getIcon("html/image.png"))));

		// insert table
		toolbar2.add(new JToolbarButton(new TableAction(ArianeSettings.getIcon("html/table.png"))));
		toolbar2.addSeparator();

		return toolbar2;
	}

	/**
	 * Updates the editing view based on the current view.
	 */
	private void updateEditView() {
		// Index 0 is the HTML tab: its pane is cleared and the text area's markup is parsed back
		// in; otherwise the pane's serialized HTML is copied into the text area.
		if (_tabbedPane.getSelectedIndex() == 0) {
			_htmlEditorPane.setText("");
			// Reading at offset 0 into the just-cleared document rebuilds the styled view from the
			// edited source.
			insertHTML(_htmlEditorPane, _textEditorPane.getText(), 0);
		} else {
			_textEditorPane.setText(_htmlEditorPane.getText());
		}
	}

	/**
	 * Inserts html text at a given location.
	 * @param editor the editor pane to be used for the insertion
	 * @param html the html text
	 * @param location the insertion location
	 */
	private void insertHTML(JEditorPane editor, String html, int location) {
		try {
			// Requires the pane's kit to be an HTMLEditorKit; read and position errors are
			// swallowed, leaving whatever was parsed before the failure.
			HTMLEditorKit kit = (HTMLEditorKit)editor.getEditorKit();
			Document doc = editor.getDocument();
			StringReader reader = new StringReader(html);
			kit.read(reader, doc, location);
		} catch (IOException | BadLocationException e) {
			/* ignored */
		}
	}

	/**
	 * Resets the current undo manager.
	 */
	private void resetUndoManager() {
		// Discarding the edits and then updating both actions disables them and restores their
		// plain "Undo" and "Redo" names.
		_undoManager.discardAllEdits();
		_undoAction.update();
		_redoAction.update();
	}

	/**
	 * Starts editing an existing document.
	 */
	void startExistingDocument() {
		// A new kit and document each time keep earlier content and parser state from leaking into
		// the next session.
		HTMLEditorKit editorKit = new HTMLEditorKit();
		_document = (HTMLDocument)editorKit.createDefaultDocument();

		// load the document normally
		_document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

		try {
			if (_currentFile != null) {
				// FileReader decodes with the platform default charset.
				FileReader fileReader = new FileReader(_currentFile);
				try {
					// The finally block closes the reader even when parsing throws.
					editorKit.read(fileReader, _document, 0);
				} finally {
					fileReader.close();
				}
				setTitle(_currentFile.getName());
			} else {
				// Throwing here sends a missing file down the same path as a failed read: no
				// current file and the default title.
				throw new IOException();
			}
		} catch (IOException | BadLocationException e) {
			_currentFile = null;
			setTitle(ArianeSettings.getString("HTMLViewer.title"));
		}
		// The old document is taken from the pane, not from _document, because _document already
		// points at the new one.
		Document oldDoc = _htmlEditorPane.getDocument();
		oldDoc.removeUndoableEditListener(_undoHandler);
		_document.addUndoableEditListener(_undoHandler);
		// The pane switches to the loaded document only after the listener is moved, so edits to
		// the new document reach the undo manager.
		_htmlEditorPane.setDocument(_document);
		resetUndoManager();
	}

	/**
	 * Asks whether to save, discard or cancel and stores the answer in _answer for edit().
	 * CANCEL_OPTION (2), a save cancelled in the chooser, or a write error returns false and
	 * leaves the dialog open. OK_OPTION (0) saves first, and any other value, such as NO_OPTION
	 * (1), closes without saving. Both save and discard then hide and dispose the dialog and
	 * return true.
	 */
	private boolean quitConfirmed() {
		String[] options = {
			ArianeSettings.getString("button.save.text"),
			ArianeSettings.getString("button.nosave.text"),
			ArianeSettings.getString("button.cancel.text") };
		_answer =
			MessageBox.showConfirmDialog(
				this,
				ArianeSettings.getString("HTMLDocumentEditor.quit.message"),
				ArianeSettings.getString("HTMLDocumentEditor.quit.title"),
				options,
				options[0]);
		// The dialog offers three options, so with option indices 0, 1 and 2 the third button
		// matches CANCEL_OPTION and the first matches OK_OPTION.
		if (_answer == JOptionPane.CANCEL_OPTION) {
			return false;
		}

		if (_answer == JOptionPane.OK_OPTION) {
			try {
				if (!saveDocument()) {
					return false;
				}
			} catch (IOException e) {
				// A failed write reports a localized error and keeps the dialog open, so unsaved
				// content is not lost.
				JOptionPane.showMessageDialog(
					this,
					ArianeSettings.getString("HTMLViewer.saveErrorMessage"),
					ArianeSettings.getString("HTMLViewer.saveErrorTitle"),
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Hiding the dialog releases the modal setVisible call in edit().
		setVisible(false);
		dispose();
		return true;
	}

	/**
	 * Saves the document, bringing up a file chooser if no file is set.
	 * @return false if the user cancelled, true otherwise
	 */
	private boolean saveDocument() throws IOException {
		//  to save the document we have to know the name of the file
		if (_currentFile == null) {
			// Without a file the chooser is needed; its false result means the user backed out,
			// and quitConfirmed then keeps the dialog open.
			return saveAs();
		}
		save();
		return true;
	}

	/**
	 * Writes the HTML pane's serialized markup, not the text area, with the platform default
	 * charset, replacing any existing content; try-with-resources closes the writer even when the
	 * write fails, and the IOException reaches the caller.
	 */
	private void save() throws IOException {
		try (FileWriter fw = new FileWriter(_currentFile)) {
			fw.write(_htmlEditorPane.getText());
		}
	}

	/**
	 * invoke a file selection dialog
	 * @return false if the user dismissed the chooser or cancelled overwriting, true otherwise
	 */
	private boolean saveAs() throws IOException {
		// The chooser opens in the process's working directory.
		File file = new File(".");
		JFileChooser chooser = new JFileChooser(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		// The filter shows directories and names containing ".htm" so the user can navigate to and
		// spot HTML files.
		chooser.setFileFilter(new HTMLFileFilter());
		int answer = chooser.showSaveDialog(this);
		// When the chooser is dismissed, nothing is written and the method returns false.
		if (answer != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		if (answer == JFileChooser.APPROVE_OPTION) {
			File newFile = chooser.getSelectedFile();
			// An existing file needs a second confirmation; cancel returns false, save overwrites,
			// and any other choice leaves the file untouched and falls through to return true.
			if (newFile.exists()) {
				// deal with overwriting an existing file
				String[] options = {
					ArianeSettings.getString("button.save.text"),
					ArianeSettings.getString("button.nosave.text"),
					ArianeSettings.getString("button.cancel.text") };
				// The absolute path is put in front of the localized overwrite text so the user
				// sees exactly which file would be replaced.
				String message =
					newFile.getAbsolutePath() +
					ArianeSettings.getString("HTMLDocumentEditor.overrideMessage");
				int result = MessageBox.showConfirmDialog(
						this,
						message,
						ArianeSettings.getString("HTMLDocumentEditor.quit.title"),
						options,
						options[0]);
				if (result == JOptionPane.CANCEL_OPTION) {
					return false;
				}
				if (result == JOptionPane.OK_OPTION) {
					_currentFile = newFile;
					setTitle(_currentFile.getName());
					save();
				}
			} else {
				// deal with the file not overwritting an existing file
				_currentFile = new File(newFile.getAbsolutePath());
				setTitle(_currentFile.getName());
				save();
			}
		}
		return true;
	}

	//----------------//
	// Nested classes //
	//----------------//

	private final class FrameListener extends WindowAdapter {
		/**
		 * JDialog applies its default close operation after window listeners run, so setting it
		 * here decides this very close: dispose when quitConfirmed accepted, nothing when the user
		 * cancelled, instead of the default hiding.
		 */
		@Override
		public void windowClosing(WindowEvent event) {
			if (quitConfirmed()) {
				((JDialog)event.getWindow()).setDefaultCloseOperation(
					JDialog.DISPOSE_ON_CLOSE);
			} else {
				((JDialog)event.getWindow()).setDefaultCloseOperation(
					JDialog.DO_NOTHING_ON_CLOSE);
			}
		}
	}

	/**
	 * Toggles subscript from the kit's input attributes, which describe the current typing
	 * attributes rather than every character in the selection. The result is applied with replace
	 * false, so the text keeps its other attributes.
	 */
	private final class SubscriptAction extends StyledEditorKit.StyledTextAction {

		SubscriptAction() {
			super(StyleConstants.Subscript.toString());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			JEditorPane editor = getEditor(event);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();
				boolean subscript = !StyleConstants.isSubscript(attr);
				SimpleAttributeSet sas = new SimpleAttributeSet();
				StyleConstants.setSubscript(sas, subscript);
				setCharacterAttributes(editor, sas, false);
			}
		}
	}

	/**
	 * Same toggle as SubscriptAction, but for the superscript attribute.
	 */
	private final class SuperscriptAction extends StyledEditorKit.StyledTextAction {

		SuperscriptAction() {
			super(StyleConstants.Superscript.toString());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			JEditorPane editor = getEditor(event);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();
				boolean superscript = !StyleConstants.isSuperscript(attr);
				SimpleAttributeSet sas = new SimpleAttributeSet();
				StyleConstants.setSuperscript(sas, superscript);
				setCharacterAttributes(editor, sas, false);
			}
		}
	}

	/**
	 * Same toggle as SubscriptAction, but for the strike-through attribute.
	 */
	private final class StrikeThroughAction extends StyledEditorKit.StyledTextAction {

		StrikeThroughAction() {
			super(StyleConstants.StrikeThrough.toString());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			JEditorPane editor = getEditor(event);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();
				boolean strikeThrough = !StyleConstants.isStrikeThrough(attr);
				SimpleAttributeSet sas = new SimpleAttributeSet();
				StyleConstants.setStrikeThrough(sas, strikeThrough);
				setCharacterAttributes(editor, sas, false);
			}
		}
	}

	private final class HTMLFileFilter extends FileFilter {

		/**
		 * Accepts directories and files with html extension.
		 * @return true if acceptable false otherwise
		 */
		@Override
		public boolean accept(File file) {
			// Matches ".htm" anywhere after the first character, ignoring case: "Page.HTML" gives
			// index 4 and is accepted, "a.htm.bak" is accepted too, and ".htm" alone gives index 0
			// and is rejected.
			return file.isDirectory() ||
				file.getName().toLowerCase().indexOf(".htm") > 0;
		}

		@Override
		public String getDescription() {
			return "html";
		}
	}

	/**
	 * Records every undoable edit from the attached document, then refreshes both actions so their
	 * enabled state and names match the manager.
	 */
	private final class UndoHandler implements UndoableEditListener {

		/**
		 * Message from the component when an undoable operation
		 * has happened. Records it in the undo manager.
		 */
		@Override
		public void undoableEditHappened(UndoableEditEvent event) {
			_undoManager.addEdit(event.getEdit());
			_undoAction.update();
			_redoAction.update();
		}
	}

	/**
	 * Action to undo a change.
	 */
	private final class UndoAction extends AbstractAction {

		UndoAction(Icon icon) {
			super("Undo", icon);
			// Starts disabled because the undo manager is empty when the action is created.
			super.setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// A failed undo is ignored; the updates below still resync both buttons with the
				// manager.
				_undoManager.undo();
			} catch (CannotUndoException e) {
				/* ignored */
			}
			update();
			_redoAction.update();
		}

		/**
		 * When an undo is possible the action's name becomes the manager's presentation name for
		 * the next undo; otherwise the action is disabled and renamed "Undo".
		 */
		void update() {
			if (_undoManager.canUndo()) {
				setEnabled(true);
				putValue(AbstractAction.NAME, _undoManager.getUndoPresentationName());
			} else {
				setEnabled(false);
				putValue(AbstractAction.NAME, "Undo");
			}
		}
	}

	/**
	 * Action to redo a change.
	 */
	private final class RedoAction extends AbstractAction {

		/**
		 * Mirrors UndoAction: disabled at creation and kept in step with the manager by update().
		 */
		RedoAction(Icon icon) {
			super("Redo", icon);
			super.setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				_undoManager.redo();
			} catch (CannotRedoException e) {
				/* ignored */
			}
			update();
			_undoAction.update();
		}

		/**
		 * When a redo is possible the action's name becomes the manager's presentation name for
		 * the next redo; otherwise the action is disabled and renamed "Redo".
		 */
		void update() {
			if (_undoManager.canRedo()) {
				setEnabled(true);
				putValue(AbstractAction.NAME, _undoManager.getRedoPresentationName());
			} else {
				setEnabled(false);
				putValue(AbstractAction.NAME, "Redo");
			}
		}
	}

	/**
	 * The purpose of this class is to encapsulate the information
	 * shown in the combobox for different block elements.
	 * Note that the combobox basically displays the toString()
	 * which is the name.
	 */
	private static final class ListElement extends HTMLEditorKit.InsertHTMLTextAction {

		private ListElement(
			String name,
			String html,
			HTML.Tag parentTag,
			HTML.Tag addTag) {
			// Null alternate tags mean only the given parent and add tag pair is tried when
			// inserting.
			super(name, html, parentTag, addTag, null, null);
		}

		private static ListElement[] createBlockElementList() {
			// Each entry inserts its element holding a single space, so the new block has content
			// the caret can sit in.
			return new ListElement[] {
				new ListElement("Body Text", "<div> </div>", HTML.Tag.BODY, HTML.Tag.DIV),
				new ListElement("Paragraph", "<p> </p>", HTML.Tag.BODY, HTML.Tag.P),
				new ListElement("Preformatted", "<pre> </pre>", HTML.Tag.BODY, HTML.Tag.PRE),
				new ListElement("Heading 1", "<h1> </h1>", HTML.Tag.BODY, HTML.Tag.H1),
				new ListElement("Heading 2", "<h2> </h2>", HTML.Tag.BODY, HTML.Tag.H2),
				new ListElement("Heading 3", "<h3> </h3>", HTML.Tag.BODY, HTML.Tag.H3),
				new ListElement("Heading 4", "<h4> </h4>", HTML.Tag.BODY, HTML.Tag.H4),
				new ListElement("Heading 5", "<h5> </h5>", HTML.Tag.BODY, HTML.Tag.H5),
				new ListElement("Heading 6", "<h6> </h6>", HTML.Tag.BODY, HTML.Tag.H6) };
		}

		@Override
		public String toString() {
			// Returns the action name, which the combo box renders as the entry's label.
			return (String)getValue(AbstractAction.NAME);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			// The editor is resolved the way TextAction does it: the event source if it is a text
			// component, otherwise the focused one.
			JEditorPane pane = getEditor(event);
			pane.requestFocusInWindow();
		}
	}

	/************************************************************************/
	// simple helper class

	private class EditorAction extends javax.swing.AbstractAction {
		private final Action _action;

		EditorAction(String name, Icon icon) {
			super(name, icon);
			_action = null;
		}

		EditorAction(String name, Icon icon, Action action) {
			super(name, icon);
			_action = action;
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// The delegate receives the button's event, so a TextAction delegate falls back to the
			// focused text component.
			_action.actionPerformed(actionEvent);
			_htmlEditorPane.requestFocusInWindow();
		}
	}

	private final class TableAction extends EditorAction {
		TableAction(Icon icon) {
			super(ArianeSettings.getString("HTMLViewer.table"), icon);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// A 2x2 grid pairs each label with its spinner; both spinners run from 1 to 10 in
			// steps of 1 and start at 1.
			JPanel panel = new JPanel(new GridLayout(2, 2));
			JSpinner rowEditor = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
			JSpinner colEditor = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
			panel.add(new JLabel(ArianeSettings.getString("HTMLViewer.column")));
			panel.add(colEditor);
			panel.add(new JLabel(ArianeSettings.getString("HTMLViewer.row")));
			panel.add(rowEditor);
			int result =
				JOptionPane.showConfirmDialog(
					HTMLDocumentEditor.this,
					panel,
					"Table",
					JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.OK_OPTION) {
				HTMLEditorKit kit =
					(HTMLEditorKit)_htmlEditorPane.getEditorKit();
				HTMLDocument doc =
					(HTMLDocument)_htmlEditorPane.getDocument();
				// SpinnerNumberModel built from int arguments yields Integer values, so these
				// casts hold.
				int numRows = (Integer)rowEditor.getValue();
				int numCols = (Integer)colEditor.getValue();
				StringBuilder html = new StringBuilder("<table border=1>");
				// Builds numRows rows of numCols empty cells; for 2 rows and 3 columns the markup
				// holds two tr elements, each with three td elements.
				for (int row = 0; row < numRows; row++) {
					html.append("<tr>\n");
					for (int col = 0; col < numCols; col++) {
						html.append("\t<td>\n</td>\n");
					}
					html.append("</tr>\n");
				}
				html.append("</table>");
				try {
					// The table is inserted at the caret with pop and push depths of 0, and
					// insertion errors are swallowed.
					kit.insertHTML(
						doc,
						_htmlEditorPane.getCaretPosition(),
						html.toString(),
						0,
						0,
						HTML.Tag.TABLE);
				} catch (IOException | BadLocationException e) {
					/* ignored */
				}
			}
		}
	}

	private final class LinkAction extends EditorAction {
		LinkAction(Icon icon) {
			super(ArianeSettings.getString("HTMLViewer.link"), icon);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			HTMLEditorKit kit =
				(HTMLEditorKit)_htmlEditorPane.getEditorKit();
			HTMLDocument doc =
				(HTMLDocument)_htmlEditorPane.getDocument();
			String value = JOptionPane.showInputDialog(
				HTMLDocumentEditor.this,
				"URL:");
			// nothing to insert when the dialog was cancelled
			if (value != null) {
				try {
					kit.insertHTML(
						doc,
						_htmlEditorPane.getCaretPosition(),
						"<a href=\"" + value + "\">",
						0,
						0,
						HTML.Tag.A);
				} catch (IOException | BadLocationException e) {
					/* ignored */
				}
			}
			// Focus returns to the HTML pane whether or not a link was inserted.
			_htmlEditorPane.requestFocusInWindow();
		}
	}

	private final class ImageAction extends EditorAction {
		ImageAction(Icon icon) {
			super(ArianeSettings.getString("HTMLViewer.image"), icon);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			HTMLEditorKit kit =
				(HTMLEditorKit)_htmlEditorPane.getEditorKit();
			HTMLDocument doc =
				(HTMLDocument)_htmlEditorPane.getDocument();
			String value = JOptionPane.showInputDialog(
				HTMLDocumentEditor.this,
				"Image file:");
			// nothing to insert when the dialog was cancelled
			if (value == null) {
				return;
			}
			try {
				// The typed value is placed verbatim in the src attribute, and errors are
				// swallowed as in the other insert actions.
				kit.insertHTML(
					doc,
					_htmlEditorPane.getCaretPosition(),
					"<img src=\"" + value + "\">",
					0,
					0,
					HTML.Tag.IMG);
			} catch (IOException | BadLocationException e) {
				/* ignored */
			}
		}
	}

	private final class JToolbarToggleButton extends javax.swing.JToggleButton {
		JToolbarToggleButton(javax.swing.Action action) {
			super(action);
			// Clearing the text leaves only the icon; the action's name at construction becomes
			// the tooltip.
			super.setText(null);
			super.setToolTipText((String)action.getValue(javax.swing.AbstractAction.NAME));
		}
	}

	private final class JToolbarButton extends javax.swing.JButton {
		JToolbarButton(javax.swing.Action action) {
			super(action);
			// Same icon-only setup as JToolbarToggleButton, for plain push buttons.
			super.setText(null);
			super.setToolTipText((String)action.getValue(javax.swing.AbstractAction.NAME));
		}
	}

	/**
	 * Couples a color with its label; the combo box shows the label, and the color combo's
	 * listener reads both fields directly.
	 */
	private final class Pair {
		private final String _name;
		private final Color _color;

		Pair(String name, Color color) {
			_name = name;
			_color = color;
		}

		@Override
		public String toString() {
			return _name;
		}
	}

}
