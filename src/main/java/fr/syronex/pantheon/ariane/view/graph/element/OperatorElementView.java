package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.view.graph.element.etc.OperatorColor;

import java.awt.Color;

import javax.swing.JPopupMenu;

/**
 * View of an operator of the library: slots, name, status and comment on the
 * operator background colour.
 */
@SuppressWarnings("serial")
public final class OperatorElementView extends GraphElementView {

	@Override
	public Color getBackgroundColor() {
		// Every operator gets the same colour, read from OperatorColor on each call.
		return OperatorColor.getColor();
	}

	@Override
	protected JPopupMenu initPopup() {
		return createDefaultPopup();
	}
}
