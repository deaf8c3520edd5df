package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.view.graph.element.etc.ControlColor;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Consumer;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * View of a control item (scripts, formulas, constants, file names, system
 * commands, viewers): slots, name, status and comment on the control item background
 * colour, with the popup menu shared by all items.
 */
@SuppressWarnings("serial")
public class ControlItemView extends GraphElementView {

	@Override
	public Color getBackgroundColor() {
		// Every control item uses the same colour unless a subclass overrides this.
		return ControlColor.getColor();
	}

	@Override
	protected JPopupMenu initPopup() {
		return createDefaultPopup();
	}

	/**
	 * @param onChange What to do with the field when it loses focus or is
	 *        validated.
	 * @return A text field editing the binary of the item.
	 */
	protected final JTextField createBinaryEditor(Consumer<JTextField> onChange) {
		// The field starts with the current binary. onChange runs on focus loss and on Enter, so
		// pressing Enter and then leaving the field calls it twice; it must accept repeated calls
		// with the same text.
		final JTextField textField = new JTextField(getModel().getBinary());
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				onChange.accept(textField);
			}
		});
		textField.addActionListener(event -> onChange.accept(textField));
		return textField;
	}
}
