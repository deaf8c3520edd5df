package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.swingext.GDialog;
import fr.syronex.pantheon.swingext.MessageBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class implements a special JTextPane (which can manage HTML-coded tags)
 * which displays the outputStream and errorStream of the spying process.
 *
 */
@SuppressWarnings("serial")
final class Console extends JTextPane
{
	/**
	 * Written by displayMessage and read line by line by _outputReadWriteThread through a pipe.
	 */
	private final transient PrintStream _printOutputStream;
	private final transient ReadWriteThread _outputReadWriteThread;

	Console()
	{
		setEditable(false);
		// Note the HTMLEditor kit which supports the formating of the display
		// Each sentence displayed will be transform into a HTML sentence
		// before being displayed
		setDocument(new HTMLDocument());
		setEditorKit(new HTMLEditorKit());

		PipedInputStream piCustom = new PipedInputStream();
		PipedOutputStream poCustom;
		try {
			poCustom = new PipedOutputStream(piCustom);
		} catch (IOException e) {
			// The stream is left unconnected here. Writes to it then fail, and PrintStream
			// swallows those errors, so messages are lost instead of shown.
			poCustom = new PipedOutputStream();
			Logger.getLogger(Ariane.class.getName()).log(Level.INFO, "Impossible error!", e);
		}

		/* No autoflush. We are responsible of flushing output stream. */
		_printOutputStream = new PrintStream(poCustom, false);

		// Started only after setDocument and setEditorKit, because run() fetches the document and
		// kit once when it begins.
		_outputReadWriteThread = new ReadWriteThread(piCustom);
		_outputReadWriteThread.start();

		addMouseListener(new PopupMenuListener());
	}
	
	// Constructor with a given stream and thread; no reader thread is started
	Console(final PrintStream printOutputStream, final ReadWriteThread outputReadWriteThread) {
		_printOutputStream = printOutputStream;
		_outputReadWriteThread = outputReadWriteThread;
		setDocument(new HTMLDocument());
		// Note the HTMLEditor kit which supports the formating of the display
		// Each sentence displayed will be transform into a HTML sentence
		// before being displayed
		setEditorKit(new HTMLEditorKit());
	}

	/**
	 * Puts a text into the outputStream
	 * @param text The text to display 
	 */
	void displayOutputMessage(String text)
	{	displayMessage (text, "Blue"); }
	
	/**
	 * Puts a text into the errorStream
	 * @param text The text to display 
	 */
	void displayErrorMessage(String text)
	{	displayMessage (text, "Red"); }
		
	/**
	 * Puts a text into an other stream (used by the system to display its 
	 * errors, outputs)
	 * @param text The text to display 
	 */
	void displaySystemMessage(String text)
	{	displayMessage (text, "Black"); }
	
	/**
	 * Clear the console
	 */
	public void clear()
	{
		// The document is changed on the event dispatch thread only, as the reader thread does;
		// an execution starts by clearing the console from its own thread.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(this::clear);
			return;
		}
		HTMLDocument doc = (HTMLDocument) getDocument();
		try
		{	doc.remove(0, doc.getLength()); }
		catch (BadLocationException e) {
			Logger.getLogger(Ariane.class.getName()).log(Level.INFO, "Impossible error!", e);
		}
	}
	
	/**
	 * Puts a text into the outputStream or errorStream
	 * or anotherStream.
	 * @param text The text to display
	 * @param color The color of the text to display
	 */
	void displayMessage(String text, String color)
	{
		// Without a window (script written from the command line) errors also go to stderr.
		if (Ariane.getFrame() == null && "Red".equals(color))
			System.err.println(text);
		// The text goes into the HTML as-is. For example, "abc" in Blue becomes a 29-character
		// line and is printed at once, while 146 characters go out as 50, 50, then 46. The chunks
		// carry no newline, so the reader still gets one whole line from readLine.
		int maxLength = 50;
		text = "<font color='" + color + "'>" + text + "</font>";
		while (text.length() > maxLength)
		{ // cuts the text (to limit the size of the lines)
			_printOutputStream.print(text.substring(0, maxLength));
			_printOutputStream.flush();
			// The reader waits on its own monitor, so it must be woken by notifying that same
			// object while holding it.
			synchronized(_outputReadWriteThread)
			{ _outputReadWriteThread.notifyAll(); }
			text = text.substring(maxLength);
		}
		_printOutputStream.println(text);
		_printOutputStream.flush();
		synchronized(_outputReadWriteThread)
		{ _outputReadWriteThread.notifyAll(); }
	}

	/**
	 * A thread that reads and writes into the outputStream
	 *
	 */
	class ReadWriteThread extends Thread {
		private final PipedInputStream _pipedInputStream;

		ReadWriteThread(PipedInputStream pi) { _pipedInputStream = pi; }

		public void run()
		{
			HTMLDocument doc = (HTMLDocument) getDocument();
			BufferedReader br = new BufferedReader( new InputStreamReader(_pipedInputStream) );
			HTMLEditorKit kit = (HTMLEditorKit) getEditorKit();

			while(true)
			{
				try
				{
					while(true)
					{
						// readLine blocks until a full line or end of stream arrives. After the
						// first data, the thread stays blocked there rather than in the wait()
						// branch below.
						if (_pipedInputStream.available() > 0)
						{
							for (String next = br.readLine(); next != null; next = br.readLine())
							{
								final String line = next;
								// The document and the caret are changed on the event dispatch
								// thread, which paints the console and clears it.
								SwingUtilities.invokeLater(() -> {
									try
									{
										// Past 100000 characters, as many leading characters are
										// dropped as the new line adds. With a 100040-long document
										// and a 60-character line, the first 60 go.
										if (doc.getLength() > 100000)
											doc.remove(0, line.length());
										// insert the string into the document
										kit.insertHTML(doc, doc.getLength(), line + "\n" , 0, 0, null);
										setCaretPosition(getDocument().getLength ());
									}
									catch (BadLocationException | IOException e) {
										Logger.getLogger(Ariane.class.getName()).log(Level.INFO, "Impossible error!", e);
									}
								});
								// Throttles insertion to about one line every 10 ms.
								Thread.sleep(10);
							}
						}
						else
						{
							synchronized (this) {
								// The loop re-checks after each wake-up, so spurious or early
								// notifications only cause another wait.
								while (_pipedInputStream.available() == 0)
									wait();
							}
						}
					}
				}
				catch (IOException|InterruptedException e)
				{	/* restart reading */ }
			}
		}
	}
	
	/**
	 * A PopupMenuListener that can ask an item to save the content of the
	 * console, search it or clear it.
	 *
	 */
	class PopupMenuListener extends MouseAdapter
	{
		private void showPopupMenu(final MouseEvent mouseEvent)
		{
			JPopupMenu popup = new JPopupMenu();

			JMenuItem erase = new JMenuItem (ArianeSettings.getString("Console.menuitem.clear.text"));
			erase.addActionListener(event -> clear());
			JMenuItem search = new JMenuItem (ArianeSettings.getString("Console.menuitem.search.text"));
			search.addActionListener(event -> search(mouseEvent.getLocationOnScreen()));
			JMenuItem save = new JMenuItem (ArianeSettings.getString("Console.menuitem.save.text"));
			save.addActionListener(event -> save());

			popup.add(erase);
			popup.add(search);
			popup.add(save);

			popup.show((Component)mouseEvent.getSource(), mouseEvent.getX(), mouseEvent.getY());
		}

		/**
		 * Some platforms raise the popup trigger on press and others on release, so both are
		 * checked.
		 */
		@Override
		public void mousePressed(MouseEvent event) {
			if (event.isPopupTrigger())
				showPopupMenu(event);
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			if (event.isPopupTrigger())
				showPopupMenu(event);
		}

		private void save()
		{
			// browse for the file
			String currentDir = UserPreferences.getCurrentDirectory();
			File currentFileName = new File(currentDir);
			JFileChooser fileChooser = new JFileChooser(currentFileName);
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);

			int result = fileChooser.showSaveDialog(Console.this);
			if (result == JFileChooser.APPROVE_OPTION)
			{
				File theFile = fileChooser.getSelectedFile();
				
				if (isSavingConfirmed(theFile))
					writeIntoFile(theFile);
			}
		}

		private void search(Point mouseCoordinates)
		{
			// create the dialog
			GDialog dialog = new GDialog(Ariane.getFrame(), ArianeSettings.getString("Console.search.title"), false);
			dialog.setLayout(new BorderLayout(1,1));
			dialog.setAlwaysOnTop(true);
			JPanel content = new JPanel();
			JTextField textfield = new JTextField(10);
			content.add(new JLabel(ArianeSettings.getString("Console.search.title")));
			content.add(textfield);
			dialog.add(content, BorderLayout.CENTER);
			JButton okButton = new JButton(ArianeSettings.getString("Console.button.find.text"));
			okButton.addActionListener(event ->
			{
				String sentence = textfield.getText().trim();
				int offset = searchAndHighlight(sentence);
				if (offset != -1) {
					try {
						// Scrolls to the first occurrence only. Every occurrence stays
						// highlighted.
						scrollRectToVisible(modelToView(offset));
					} catch (BadLocationException e) {
						Logger.getLogger(Ariane.class.getName()).log(Level.INFO, "Impossible error!", e);
					}
				}
				dialog.dispose();
			});
			JButton cancelButton = new JButton(ArianeSettings.getString("button.cancel.text"));
			cancelButton.addActionListener(event -> dialog.dispose());
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			dialog.add(buttonPanel, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocation(mouseCoordinates);
			dialog.setVisible(true);
			// The dialog is not modal, so setVisible returns at once and these buttons are bound
			// while it is already showing.
			dialog.setDefaultButton(okButton);
			dialog.setCancelButton(cancelButton);
		}

		/**
		 * A null file is refused, and a new file is written without asking. Only an answer equal
		 * to YES_OPTION allows overwriting.
		 */
		private boolean isSavingConfirmed(File theFile)
		{
			if (theFile == null)
				return false;
			// a new file needs no overwrite confirmation
			if (!theFile.exists())
				return true;

			String[] options = { ArianeSettings.getString("button.overwrite.text"), ArianeSettings.getString("button.nooverwrite.text") };
			int answer = MessageBox.showConfirmDialog(Ariane.getFrame(),
					ArianeSettings.getString("Workspace.dialog.message.part1")
					+ theFile.getName() +
					ArianeSettings.getString("Workspace.dialog.message.part2"),
					ArianeSettings.getString("Workspace.dialog.title"),
					options, options[0]);

			return (answer == JOptionPane.YES_OPTION);
		}

		private void writeIntoFile(File theFile)
		{
			PrintWriter out = null;
			try {
				String text = getDocument().getText(0, getDocument().getLength());
				out = new PrintWriter(new BufferedWriter(new FileWriter(theFile)));
				out.print(text);				
				Ariane.getPresenter().printSystemMessage(theFile + ArianeSettings.getString("Workspace.saving.success"));
			} catch (IOException|BadLocationException ex) {
				Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Workspace.saving.error1")
						+ theFile + " " + ex.getLocalizedMessage());
			} finally {
				// Closing also flushes the buffered writer. Without it, the text could stay
				// unwritten even though the success message was already printed.
				if (out != null)
					out.close();
			}
		}

		/**
		 * search the occurrences of the sentence in the console and highlight each occurrence. 
		 * @param sentence the sentence to search
		 * @return the offset of the first occurrence, or -1 if none
		 */
		int searchAndHighlight(String sentence)
		{
			Highlighter highlighter = Console.this.getHighlighter();
			// Earlier highlights are cleared before anything else, so an empty search simply
			// removes them and returns -1.
			highlighter.removeAllHighlights();
		
			if (sentence.isEmpty())
				return -1;
			
			String content;
		
			// extract the content of the doc
			try {
				Document document = Console.this.getDocument();
				content = document.getText(0, document.getLength()).toLowerCase(Locale.US);
			} catch (BadLocationException e){
				return -1;
			}
		
			// search each occurrence of the sentence in the document
			final String lowerCaseWord = sentence.toLowerCase(Locale.US);
			final int wordSize = lowerCaseWord.length();
			int firstOffset = -1;
			Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(Color.LIGHT_GRAY);
			int lastIndex = 0;
			// Matches do not overlap because the search resumes at the end of each one. Searching
			// "aa" in "aaaa" highlights 0-2 and 2-4, not 1-3.
			while ((lastIndex = content.indexOf(lowerCaseWord, lastIndex)) != -1) {
				int endIndex = lastIndex + wordSize;
				try {
					highlighter.addHighlight(lastIndex, endIndex, painter);
				} catch (BadLocationException e) {
					Logger.getLogger(Ariane.class.getName()).log(Level.INFO, "Impossible error!", e);
				}
				if (firstOffset == -1)
					firstOffset = lastIndex;
				lastIndex = endIndex;
			}
			return firstOffset;
		}
	}
}
