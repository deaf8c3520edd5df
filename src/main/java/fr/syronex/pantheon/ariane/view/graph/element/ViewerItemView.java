package fr.syronex.pantheon.ariane.view.graph.element;

import javax.swing.JComponent;

/**
 * View of a viewer: the visualisation command of the item is edited in the
 * property panel; an empty command, or the one of the preferences, makes the
 * viewer use the preferences.
 */
@SuppressWarnings("serial")
public final class ViewerItemView extends ControlItemView {

	/**
	 * @return A text field editing the visualisation command of the viewer.
	 */
	@Override
	public JComponent getBinaryEditor() {
		// The field is rewritten with whatever command the presenter returns for the trimmed text,
		// which may differ from what was typed.
		return createBinaryEditor(
				textField -> textField.setText(getPresenter().getNewCommandVisu(textField.getText().trim())));
	}
}
