package fr.syronex.pantheon.ariane.view.graph.element.etc;

import java.awt.Color;

/**
 * Background colour of the note views of a graph, shared by all of them.
 * The colour is a user preference (see UserPreferences).
 */
public final class NoteColor {

	private static final Color DEFAULT_COLOR = new Color(255, 255, 153); // pale yellow by default;

	/**
	 * The colour is static, so setColor changes the colour of every note view at once.
	 */
	private static Color _color = DEFAULT_COLOR;

	/**
	 * No instances are made; the colour is reached only through the static methods.
	 */
	private NoteColor() { }

	/**
	 * @return The current background colour.
	 */
	public static Color getColor() {
		return _color;
	}

	/**
	 * @param color The new background colour.
	 */
	public static void setColor(final Color color) {
		// No null check is made: a null colour is stored as given and returned by getColor.
		_color = color;
	}

	/**
	 * @return The background colour used when the user has chosen none.
	 */
	public static Color getDefaultColor() {
		// This always returns the constant, whatever setColor stored, so it can restore the
		// initial colour.
		return DEFAULT_COLOR;
	}
}
