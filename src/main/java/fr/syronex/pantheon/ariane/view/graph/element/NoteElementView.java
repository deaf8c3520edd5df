package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.view.graph.element.etc.NoteColor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

/**
 * View of a note: a text edited directly in the item, kept as the formula of
 * the note.
 */
@SuppressWarnings("serial")
public final class NoteElementView extends GraphElementView {

	/**
	 * Note editor.
	 */
	private JTextArea _noteText;

	@Override
	public Color getBackgroundColor() {
		return NoteColor.getColor();
	}

	@Override
	protected JPopupMenu initPopup() {
		return createDefaultPopup();
	}

	@Override
	protected JComponent getCommentEditor() {
		// A new editor is built on each call, and the field keeps the latest one, which draw and
		// focusLost use.
		_noteText = new JTextArea(1, 8);
		_noteText.setFont(UserPreferences.getDefaultFont());
		_noteText.setOpaque(false);
		_noteText.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		_noteText.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(final MouseEvent e) {
				// A click on a note that is not selected selects it instead of starting an edit.
				if (getPresenter().isSelected()) {
					_noteText.getCaret().setVisible(true);
				} else {
					onMouseReleased(e);
				}
			}
		});
		// This view listens for the editor's focus, so its focusLost stores the typed text.
		_noteText.addFocusListener(this);
		_noteText.setEditable(true);
		return _noteText;
	}

	@Override
	public void focusLost(final FocusEvent e) {
		// The text is kept as the formula of the note; the presenter records the change for undo.
		if (e.getSource() == _noteText && isShowing()) {
			getPresenter().updateFormula(_noteText, _noteText.getText());
		}
		// The caret is hidden on every focus loss, even when the text is not stored because the
		// view is not showing.
		_noteText.getCaret().setVisible(false);
	}

	/**
	 * Draw the note: its text only, with no slot, name or status.
	 */
	@Override
	public void draw() {
		removeAll();
		setBackground(getBackgroundColor());
		setSelected(getModel().isSelected());
		setToolTipText(getModel().toString());
		// Reloads the text from the model, replacing any typed text that focusLost has not yet
		// stored.
		_noteText.setText(getModel().getFormula());
		add(_noteText, new GridBagConstraints());
	}
}
