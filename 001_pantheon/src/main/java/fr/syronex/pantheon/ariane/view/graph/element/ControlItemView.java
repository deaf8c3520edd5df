package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.view.graph.element.etc.ControlColor;

import java.awt.Color;

import javax.swing.JPopupMenu;

/**
 * View of a control item (formulas, constants, file names, system commands,
 * viewers): slots, name, status and comment on the control item background
 * colour, with the popup menu shared by all items.
 */
@SuppressWarnings("serial")
public class ControlItemView extends GraphElementView {

	@Override
	public Color getBackgroundColor() {
		return ControlColor.getColor();
	}

	@Override
	protected JPopupMenu initPopup() {
		return createDefaultPopup();
	}
}
