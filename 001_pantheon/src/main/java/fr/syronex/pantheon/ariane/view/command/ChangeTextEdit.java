package fr.syronex.pantheon.ariane.view.command;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import javax.swing.JTextArea;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Change of the text (formula) of an item edited in a text area: notes and scripts.
 */
public final class ChangeTextEdit extends AbstractUndoableEdit {

	private final GraphItemModel _item;
	private final JTextArea _textArea;
	private final String _newText;
	private final String _oldText;

	public ChangeTextEdit(GraphItemModel item, JTextArea textArea, String newText, String oldText) {
		_item = item;
		_textArea = textArea;
		_newText = newText;
		_oldText = oldText;
	}

	@Override
	public void undo() {
		super.undo();
		setText(_oldText);
	}

	@Override
	public void redo() {
		super.redo();
		setText(_newText);
	}

	private void setText(String text) {
		// The formula is set before the text, so the editor sees no difference to record when it
		// loses the focus.
		_item.setFormula(text);
		_textArea.setText(text);
	}
}
