/*
 * Places the children of a graph container from the XYConstraint registered for each one. A child
 * with a rank other than -1 is a side slot of ICON_WIDTH by ICON_HEIGHT, pinned to the edge its
 * orientation names and spaced 20 pixels per rank. Other children keep the location they were
 * given and take their preferred size. layoutContainer applies these bounds to each visible child,
 * while the minimum and preferred sizes are measured only from children with a negative rank, plus
 * a 50-pixel margin. Reads and writes of the table happen under the component tree lock.
 */
package fr.syronex.pantheon.ariane.view.graph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Map;

/**
 * cette classe implémente le gestionnaire de placement utilisé pour
 * situer les boutons sur le layout.
 */
public final class XYLayout implements LayoutManager2
{
    public enum Orientation { NORTHWEST, NORTHEAST, SOUTHWEST, SOUTHEAST, SOUTH, WEST, EAST };
    /**
     * table associant les children de chaque noeud à leur contrainte
     */
    private final Map<Component, XYConstraint> _info = new Hashtable<Component, XYConstraint>();
    /**
     * longueur d'un slot
     */
    private final static int ICON_WIDTH = 12;
    /**
     * hauteur d'un slot
     */
    private final static int ICON_HEIGHT = 12;
    /**
     * décalage
     */
    private final static int OFFSET = 60;

    /**
     * A component added by name gets no entry in _info, yet the sizing and layout passes look up
     * every visible child there.
     */
    @Override
    public void addLayoutComponent(String name, Component component)
    {

    }

    @Override
    public void addLayoutComponent(Component component, Object constraints)
    {
        // A null constraint becomes a default XYConstraint with rank -1 at (0,0); an object that
        // is not an XYConstraint is not registered.
        Object innerConstraints;
        if(constraints == null)
        {
            // cas du null
            innerConstraints = new XYConstraint();
        }
        else
        {
            // cas d'un slot (XYConstraint)
            innerConstraints = constraints;
        }

        synchronized(component.getTreeLock())
        {
            if(innerConstraints instanceof XYConstraint)
            {
                XYConstraint constraint = (XYConstraint) innerConstraints;
                _info.put(component, (XYConstraint) innerConstraints);
                // slot fenêtre
                if(constraint.getRank() < 0)
                {
                    // A component with negative rank gets its location now with zero size;
                    // layoutContainer later gives it its preferred size at that location.
                    component.setBounds(constraint.getLocation().x, constraint.getLocation().y, 0, 0);
                }
            }
        }
    }

    @Override
    public void removeLayoutComponent(Component component)
    {
        synchronized(component.getTreeLock())
        {
            _info.remove(component);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container container)
    {
        return minimumLayoutSize(container);
    }

    @Override
    public Dimension minimumLayoutSize(Container container)
    {
        synchronized(container.getTreeLock())
        {
            final Dimension dim = new Dimension(0, 0);
            final Dimension containerDim = container.getSize();

            for(Component component : container.getComponents())
            {
                if(!component.isVisible())
                    continue;
                // Edge slots are left out because their position depends on the very size being
                // computed. Example: a child at (100,40) with preferred size 80x30 raises the
                // result to at least 230 by 120.
                if(_info.get(component).getRank() < 0)
                {
                    Rectangle rectangle = this.getComponentBounds(component, containerDim);
                    dim.width = Math.max(dim.width, rectangle.x + rectangle.width + 50);
                    dim.height = Math.max(dim.height, rectangle.y + rectangle.height + 50);
                }
            }
            return dim;
        }
    }

    @Override
    public Dimension maximumLayoutSize(Container container)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container container)
    {
        synchronized(container.getTreeLock())
        {
            final Dimension containerDim = container.getSize();
            for(Component component : container.getComponents())
            {
                if(!component.isVisible())
                {
                    continue;
                }
                // Hidden children are skipped and keep whatever bounds they had.
                component.setBounds(this.getComponentBounds(component, containerDim));
            }
        }
    }

    @Override
    public float getLayoutAlignmentX(Container container)
    {
        return 0.0f;
    }

    @Override
    public float getLayoutAlignmentY(Container container)
    {
        return 0.0f;
    }

    @Override
    public void invalidateLayout(Container container)
    {
        // rien à faire
    }

    /**
     * Edge slots are measured from the container's edges on every pass, so they follow the
     * container when it is resized.
     */
    private Rectangle getComponentBounds(Component component, Dimension size)
    {
        XYConstraint constraints = _info.get(component);
        // Si le slot est au paramètre
        if(constraints.getRank() != -1)
        {
            // Rank 0 is already one 20px step from the start. NORTHWEST rank 0 gives x 80, and
            // WEST rank 2 gives y 60 + 3*20 = 120.
            final int rank = constraints.getRank()+1;
            switch(constraints.getOrientation())
            {
                case NORTHWEST:
                case NORTHEAST:
                    // The top edge: NORTHEAST ranks continue after the NORTHWEST ones.
                    return new Rectangle(OFFSET + rank * 20, 0, ICON_WIDTH, ICON_HEIGHT);
                case EAST:
                    // Example: EAST rank 1 in a 500-wide container gives x 500 - 12 = 488 and y 60
                    // + 2*20 = 100.
                    return new Rectangle(size.width - ICON_WIDTH, OFFSET + rank * 20, ICON_WIDTH, ICON_HEIGHT);
                case SOUTHWEST:
                    return new Rectangle(OFFSET + rank * 20, size.height - ICON_HEIGHT, ICON_WIDTH, ICON_HEIGHT);
                case SOUTH:
                    // SOUTH and SOUTHEAST start their run at 260 rather than at OFFSET.
                    return new Rectangle(260 + rank * 20, size.height - ICON_HEIGHT, ICON_WIDTH, ICON_HEIGHT);
                case SOUTHEAST:
                    return new Rectangle(size.width - ICON_WIDTH, 260 + rank * 20, ICON_WIDTH, ICON_HEIGHT);
                case WEST:
                    return new Rectangle(0, OFFSET + rank * 20, ICON_WIDTH, ICON_HEIGHT);
            }
        }
        // Rank -1 falls through to here: the current location is kept and the preferred width and
        // height are applied.
        Rectangle rectangle = component.getBounds();
        final Dimension dimension = component.getPreferredSize();
        rectangle.width = dimension.width;
        rectangle.height = dimension.height;
        return rectangle;
    }
}
