package fr.syronex.pantheon.ariane.view.command;

import fr.syronex.pantheon.ariane.graph.command.ValueEdit;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import javax.swing.JTextArea;

/**
 * Change of the text (formula) of an item edited in a text area: notes and scripts.
 */
public final class ChangeTextEdit extends ValueEdit<String> {

	private final GraphItemModel _item;
	private final JTextArea _textArea;

	/**
	 * The new text comes before the old one, and both go to ValueEdit in that order, so swapping
	 * the arguments would make undo and redo trade places.
	 */
	public ChangeTextEdit(GraphItemModel item, JTextArea textArea, String newText, String oldText) {
		super(newText, oldText);
		_item = item;
		_textArea = textArea;
	}

	@Override
	protected void apply(String text) {
		// The formula is set before the text, so the editor sees no difference to record when it
		// loses the focus.
		_item.setFormula(text);
		_textArea.setText(text);
	}
}
