package fr.syronex.pantheon.ariane.view.graph;

import java.awt.Point;
import java.util.Objects;

/**
 * Constraint passed to the XYLayout class: either an absolute location, or an
 * orientation together with a rank.
 */
public final class XYConstraint {

	/**
	 * A rank of -1 marks absolute placement, so a relative constraint must not use rank -1.
	 */
	private final int _rank;
	private XYLayout.Orientation _orientation;
	private Point _location;
	
	/**
	 * Absolute at (0,0) with no orientation.
	 */
	XYConstraint () {
		_rank = -1;
		_location = new Point(0,0);
	}
	
	/**
	 * Constructor for an absolute positioned element
	 * @param coordinates a point representing a location
	 */
	public XYConstraint(final Point coordinates) {
		_rank = -1;
		_location = new Point(coordinates.x,coordinates.y);
	}

	/**
	 * Constructor for a relative positioned element (slot)
	 * @param orientation the orientation
	 * @param rank rank id
	 */
	public XYConstraint(final XYLayout.Orientation orientation, final int rank) {
		_orientation = orientation;
		// The location stays null for relative constraints.
		_rank = rank;
	}
	
	boolean isAbsoluteCoordinates () {
		return _rank == -1;
	}

	/**
	 * @return the rank
	 */
	public int getRank() {
		return _rank;
	}

	/**
	 * @return the orientation
	 */
	XYLayout.Orientation getOrientation() {
		return _orientation;
	}
	
	/**
	 * @return the location
	 */
	public Point getLocation() {
		// Returns the stored Point itself, not a copy.
		return _location;
	}		
	
	@Override
	public boolean equals (final Object that) {
		if (!(that instanceof XYConstraint)) {
			return false;
		}
		
		final XYConstraint other = (XYConstraint) that;
		return Objects.equals(other._location, this._location)
			&& other._rank == this._rank
			&& other._orientation == this._orientation;
	}
	
	@Override
	public int hashCode () {
		// Example: rank -1, no orientation, location (3,4) gives 31859483.
		int code = 17;
		code = (code * 37) + (this._orientation == null ? 0 : this._orientation.ordinal());
		code = (code * 37) + this._rank;
		code = (code * 37) + (this._location == null ? 0 : this._location.x);
		code = (code * 37) + (this._location == null ? 0 : this._location.y);
		return code;
	}
}
