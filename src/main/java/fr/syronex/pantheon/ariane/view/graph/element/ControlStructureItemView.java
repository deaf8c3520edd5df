package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.view.graph.element.etc.ControlStructureColor;

import java.awt.Color;

import javax.swing.JPopupMenu;

/**
 * View of a control structure (If, Merge, Select, ...): slots, name, status
 * and the condition as comment, on the control structure background colour.
 */
@SuppressWarnings("serial")
public class ControlStructureItemView extends GraphElementView {

	@Override
	public Color getBackgroundColor() {
		// Subclasses can override this; CompositeItemView does, to vary the colour with its state.
		return ControlStructureColor.getColor();
	}

	@Override
	protected JPopupMenu initPopup() {
		return createDefaultPopup();
	}
}
