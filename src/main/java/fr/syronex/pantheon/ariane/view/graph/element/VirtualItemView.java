package fr.syronex.pantheon.ariane.view.graph.element;

/**
 * View of the inside ends of a sub-graph. The item itself is not shown: its
 * slots are laid out on the edges of the sub-graph by the sub-graph presenter,
 * so drawing the item must not take them back.
 */
@SuppressWarnings("serial")
public final class VirtualItemView extends ControlStructureItemView {

	/**
	 * Builds a view that is not shown.
	 */
	public VirtualItemView() {
		super();
		// The view is hidden from construction, so the item never shows even before its first
		// layout.
		setVisible(false);
	}

	/**
	 * Draws nothing: the slots stay on the edges of the sub-graph.
	 */
	@Override
	public void draw() {
	}
}
