/*
 * Orders the focusable children of a container by column, then row (smaller x first, smaller y
 * breaking ties), and answers the focus manager's next, previous, first, last and default queries
 * from that order. Each query rebuilds and sorts the list from the container's current children.
 * When next or previous runs past an end, the list just built is parked in _cachedRoot and
 * _cachedCycle while getFirstComponent or getLastComponent runs. That call then reuses it instead
 * of enumerating again, and both fields are cleared afterwards.
 */
package fr.syronex.pantheon.ariane.view.graph;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * cette classe gère la navigation avec les touches de fléchage et la touche
 * tabulation sur le graphe.
 */
public final class GraphFocusTraversalPolicy extends FocusTraversalPolicy
{
    /**
     * comparateur spécialisé permettant le trie des composants sur le graphe.
     * L'ordre est déterminé par les positions des slots sur le graphe.
     * (Gauche -> droite, Haut -> bas)
     */
    private final Comparator<? super Component> _comparator = new Comparator<Component>()
    {
        @Override
        public int compare(Component component1, Component component2)
        {
            // Bounds x decides first, and y decides only when x is equal; when the first
            // component's y is not smaller, the result is 1.
            if(component1.getBounds().x < component2.getBounds().x)
            {
                return -1;
            }
            if(component1.getBounds().x > component2.getBounds().x)
            {
                return 1;
            }
            if(component1.getBounds().y < component2.getBounds().y)
            {
                return -1;
            }
            return 1;
        }
    };

    /**
     * conteneur contenant les slots dont l'item est sélectionné
     */
    private Container _cachedRoot;
    /**
     * liste des slots dont l'item est sélectionné
     */
    private List<Component> _cachedCycle;

    /**
     * découpe le conteneur (contenant la surface graphique et les éléments qui
     * y sont affichés) en une liste de slots. Ces slots sont ensuite ordonnés.
     * (Gauche -> droite, Haut -> bas)
     * @param focusCycleRoot conteneur
     * @param cycle liste des slots dont le graph-item est sélectionné
     */
    private void enumerateAndSortCycle(Container focusCycleRoot, List<Component> cycle)
    {
        // A container that is not showing, visible and displayable leaves the list empty, so first
        // and last return null for it.
        if(!focusCycleRoot.isShowing()||!focusCycleRoot.isVisible()||!focusCycleRoot.isDisplayable())
        {
            return;
        }
        Component[] components = focusCycleRoot.getComponents();

        // Only direct children are collected; a nested container's own children are not visited,
        // and non-focusable children are skipped.
        for(int i=0;i<components.length;i++)
        {
            if(components[i].isFocusable())
            {
                cycle.add(components[i]);
            }   
        }
        Collections.sort(cycle, _comparator);
        return;
    }

    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent)
    {
        Component retval;

        List<Component> cycle = new ArrayList<Component>();
        enumerateAndSortCycle(aContainer, cycle);
        try
        {
            // Example: if the search reports insertion point 2 (returns -3) and the component is
            // not in the list, -index - 2 gives 1, the last element sorting before it. The
            // increment below then moves to 2, the first element sorting after it.
            int index = Collections.binarySearch(cycle, aComponent, _comparator);
            if(index < 0)
            {
                // On a negative search result, indexOf (which uses equals) is tried next, so a
                // component that is in the list resumes from its own position.
                int newIndex = cycle.indexOf(aComponent);
                if(newIndex >= 0)
                {
                    index = newIndex;
                }
                else
                {
                    index = -index - 2;
                }
            }
            index++;
            // Past the end, a focus cycle root wraps to its first component and reuses the list
            // through the cache; any other container gets null.
            if(index >= cycle.size())
            {
                if(aContainer.isFocusCycleRoot())
                {
                    _cachedRoot = aContainer;
                    _cachedCycle = cycle;
                    retval = getFirstComponent(aContainer);
                    _cachedRoot = null;
                    _cachedCycle = null;
                    return retval;
                }
                return null;
            }
            return cycle.get(index);
        }
        catch(ClassCastException e)
        {
            // A ClassCastException thrown during the search falls back to the first component.
            return getFirstComponent(aContainer);
        }
    }

    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent)
    {
        Component retval;
        List<Component> cycle = new ArrayList<Component>();
        enumerateAndSortCycle(aContainer, cycle);

        try
        {
            int index = Collections.binarySearch(cycle, aComponent, _comparator);
            if(index < 0)
            {
                // When the component is not found, -index - 2 picks the element just before the
                // insertion point; for example, -3 (insertion point 2) gives 1.
                index = -index - 2;
            }
            else
            {
                index--;
            }
            // Before the start, traversal wraps to the last component, and unlike
            // getComponentAfter there is no focus-cycle-root check here.
            if(index < 0)
            {
                _cachedRoot = aContainer;
                _cachedCycle = cycle;
                retval = getLastComponent(aContainer);
                _cachedRoot = null;
                _cachedCycle = null;
                return retval;
            }
            return (Component) cycle.get(index);
        }
        catch(ClassCastException e)
        {
            return getLastComponent(aContainer);
        }
    }

    @Override
    public Component getFirstComponent(Container aContainer)
    {
        List<Component> cycle;

        // The cache is filled only around the wrap calls in the next and previous queries, so any
        // other call enumerates afresh; equals against a null _cachedRoot is false.
        if(aContainer.equals(_cachedRoot))
        {
            cycle = _cachedCycle;
        }
        else
        {
            cycle = new ArrayList<Component>();
            enumerateAndSortCycle(aContainer, cycle);
        }

        int size = cycle.size();

        // An empty cycle, for example from a hidden container, yields null.
        if(size == 0)
        {
            return null;
        }
        return (Component) cycle.get(0);
    }

    @Override
    public Component getLastComponent(Container aContainer)
    {
        List<Component> cycle;

        if(aContainer.equals(_cachedRoot))
        {
            cycle = _cachedCycle;
        }
        else
        {
            cycle = new ArrayList<Component>();
            enumerateAndSortCycle(aContainer, cycle);
        }

        int size = cycle.size();
        if(size == 0)
        {
            return null;
        }
        return (Component) cycle.get(cycle.size() - 1);
    }

    @Override
    public Component getDefaultComponent(Container aContainer)
    {
        return getFirstComponent(aContainer);
    }
}
