package fr.syronex.pantheon.ariane.view.graph.element;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * View of a system command: its binary, the command line written as
 * <tt>command&amp;format</tt>, is edited in the property panel.
 */
@SuppressWarnings("serial")
public final class SystemItemView extends ControlItemView {

	/**
	 * @return A text field editing the command line; the change is recorded in
	 *         the undo history when the field loses focus or is validated.
	 */
	@Override
	public JComponent getBinaryEditor() {
		// The field's text is committed through changeBinary, which records nothing when the
		// trimmed text matches the stored command line.
		return createBinaryEditor(this::changeBinary);
	}

	/**
	 * Sets the command line typed in the field, when it changed.
	 */
	private void changeBinary(JTextField textField) {
		// A blank field stores null rather than an empty string, so clearing the field removes the
		// command line.
		final String binary = textField.getText().trim().isEmpty() ? null : textField.getText().trim();
		final String oldBinary = getModel().getBinary();
		// This comparison accepts null on either side; the model is reset and the graph marked
		// modified only after a real change.
		if (binary == null ? oldBinary != null : !binary.equals(oldBinary)) {
			getModel().changeBinary(textField, binary, true);
			getModel().resetAll();
			getModel().getGraph().setModified(true);
		}
	}
}
