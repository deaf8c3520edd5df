package fr.syronex.pantheon.ariane.view.graph.element;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;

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
		final JTextField textField = new JTextField(getModel().getBinary());
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				textField.setText(getPresenter().getNewCommandVisu(textField.getText().trim()));
			}
		});
		textField.addActionListener(
				event -> textField.setText(getPresenter().getNewCommandVisu(textField.getText().trim())));
		return textField;
	}
}
