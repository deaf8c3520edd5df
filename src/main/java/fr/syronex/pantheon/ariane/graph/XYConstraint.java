package fr.syronex.pantheon.ariane.graph;

import fr.syronex.pantheon.ariane.view.graph.XYLayout;

import java.awt.Point;
import java.util.Objects;

/**
 * classe permettant de sauvegarder les informations de placements des slots
 * sur les graphe. Chaque instance de cette classe sert à nommer aligner les
 * slots sur le graphe.
 */
public final class XYConstraint implements Cloneable
{
    /**
     * alignement des items
     */
    private XYLayout.Orientation _alignement;
    /**
     * rang des slots sur l'alignement (par ordre d'indexation)
     */
    private final int _rank;
    /**
     * emplacement sur le graphe
     */
    private Point _location;

    /**
     * constructeur
     */
    public XYConstraint()
    {
        // Rank -1 marks a freely placed component. XYLayout treats any negative rank as positioned
        // by location rather than by edge.
        _rank = -1;
        _location = new Point(0, 0);
    }

    /**
     * constructeur
     * @param coordinates coordonnées
     */
    public XYConstraint(Point coordinates)
    {
        _rank = -1;
        // The point is copied, so later changes to the caller's Point do not move the component.
        _location = new Point(coordinates.x, coordinates.y);
    }

    /**
     * constructeur
     * @param alignment alignement
     * @param rank rang
     */
    public XYConstraint(XYLayout.Orientation alignment,int rank)
    {
        // Edge constraints leave _location null. Point constraints leave _alignement null.
        _alignement = alignment;
        _rank = rank;
    }

    /**
     * retourne le rang
     * @return rang
     */
    public int getRank()
    {
        return _rank;
    }

    /**
     * retourne l'alignement
     * @return alignement
     */
    public XYLayout.Orientation getAlignement()
    {
        return _alignement;
    }

    /**
     * retourne l'emplacement
     * @return emplacement
     */
    public Point getLocation()
    {
        return _location;
    }

    @Override
    public boolean equals(Object that)
    {
        if(!(that instanceof XYConstraint))
            return false;
        else
        {
            XYConstraint other = (XYConstraint) that;
            // Objects.equals tolerates the null location of edge constraints. Fields compared here
            // match those hashed below.
            return (Objects.equals(other._location, _location)
                    && (other._rank == _rank)
                    && (other._alignement == _alignement));
        }
    }

    @Override
    public int hashCode()
    {
        int code = 17;
        // alignement et emplacement peuvent être absents selon le constructeur
        code = (37 * code) + (this._alignement == null ? 0 : this._alignement.ordinal());
        code = (37 * code) + this._rank;
        code = (37 * code) + (this._location == null ? 0 : this._location.x);
        code = (37 * code) + (this._location == null ? 0 : this._location.y);
        return code;
    }
}
