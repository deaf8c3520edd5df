package fr.syronex.pantheon.ariane.view.graph;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.Workspace;
import fr.syronex.pantheon.swingext.multivieweditor.GMultiviewEditor;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JScrollPane;

/**
 * The graph tabs of the workspace: each open graph (root or sub-graph) is shown in its own tab,
 * as a scrolled view, in one of the two panes of the editor.
 */
public final class GraphEditor extends GMultiviewEditor
{
    /**
     * The workspace holds the current graph, and tab selection is kept in step with it.
     */
    private final Workspace _workspace;

    /** Open graphs and the tab holding each of them, in opening order */
    private final Map<GraphPresenter, JScrollPane> _tabs = new LinkedHashMap<>();

    public GraphEditor(final Workspace workspace)
    {
        super();
        _workspace = workspace;
    }

    /**
     * Shows a graph in a new tab, or selects its tab when it is already open.
     *
     * @param graph graph
     */
    public void add(final GraphPresenter graph)
    {
        if (!isOpen(graph))
        {
            // The view must sit directly in the viewport: GraphView reads its position from it.
            final JScrollPane tab = new JScrollPane(graph.getView());
            // The tab is recorded before it is added, so getGraph can map it back to its graph
            // from then on.
            _tabs.put(graph, tab);
            addComponent(tab, graph.getName());
        }
        // Selecting the tab makes the graph the current graph of the workspace.
        selectTab(_tabs.get(graph));
    }

    /**
     * Removes the tab of a graph.
     *
     * @param graph graph
     * @return the graph whose tab is selected afterwards, null when no tab is left
     */
    public GraphPresenter remove(final GraphPresenter graph)
    {
        // The entry leaves the map first. The component returned by removeComponent is then mapped
        // back to its graph.
        return getGraph(removeComponent(_tabs.remove(graph)));
    }

    public boolean isOpen(final GraphPresenter graph)
    {
        return _tabs.containsKey(graph);
    }

    /**
     * @param path file name
     * @return <code>true</code> if a graph read from or saved in this file is open
     */
    public boolean contains(final String path)
    {
        // Both sides are made absolute, so a relative name matches a stored absolute path of the
        // same file. Neither side is normalized, so "..", "." or links in a path can keep two
        // names of one file from matching.
        final File file = new File(path).getAbsoluteFile();
        for (final GraphPresenter graph : _tabs.keySet())
        {
            // A graph that was never read from or saved to a file has no storage file and never
            // matches.
            final File storageFile = graph.getModel().getStorageFile();
            if (storageFile != null && storageFile.getAbsoluteFile().equals(file))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes every graph; a root graph that was modified asks first.
     *
     * @return <code>false</code> as soon as the user keeps one graph open
     */
    public boolean closeAllGraphs()
    {
        // A copy, because closing a graph removes its tab and those of its sub-graphs.
        for (final GraphPresenter graph : new ArrayList<>(_tabs.keySet()))
        {
            // A graph whose tab went away with an earlier close is skipped. When close returns
            // false the loop stops, and the graphs after it stay open.
            if (isOpen(graph) && !graph.close())
            {
                return false;
            }
        }
        return true;
    }

    public void repaintAllGraphs()
    {
        for (final GraphPresenter graph : _tabs.keySet())
        {
            graph.getView().repaintAll();
            graph.getView().repaint();
        }
    }

    /**
     * Sets the title of the tab of a graph, as its name was just set to <code>title</code>. A
     * sub-graph shows its name qualified by the enclosing graphs, as when its tab was opened.
     */
    public void setTitle(final GraphPresenter graph, final String title)
    {
        // A graph without a tab (a sub-graph not shown yet) has no title to change.
        if (isOpen(graph))
        {
            setTabTitle(_tabs.get(graph), graph.isRoot() ? title : graph.getName());
        }
    }

    public void setInternationalText()
    {
        setMenuText(ArianeSettings.getString("GraphEditor.split"),
                ArianeSettings.getString("GraphEditor.unsplit"));
    }

    /**
     * Called by the close button of a tab.
     */
    @Override
    public void close(final Component tab)
    {
        final GraphPresenter graph = getGraph(tab);
        if (graph != null)
        {
            // close may leave the graph open, for example when a modified root is kept. Its result
            // is not used here.
            graph.close();
        }
    }

    /**
     * Called when a tab gets selected: its graph becomes the current graph of the workspace.
     */
    @Override
    public void setSelectedComponent(final Component component)
    {
        final GraphPresenter graph = getGraph(component);
        // Only a change of graph is passed to the workspace. Selecting the tab of the current
        // graph again does nothing.
        if (graph != null && graph != _workspace.getCurrentGraph())
        {
            _workspace.setCurrentGraph(graph);
        }
    }

    /**
     * @return the tab of the current graph of the workspace, null when there is none
     */
    @Override
    protected Component getSelectedComponent()
    {
        return _tabs.get(_workspace.getCurrentGraph());
    }

    private GraphPresenter getGraph(final Component tab)
    {
        for (final Map.Entry<GraphPresenter, JScrollPane> entry : _tabs.entrySet())
        {
            // The tab is matched by identity in a linear scan over the open tabs. An unknown or
            // null component gives null.
            if (entry.getValue() == tab)
            {
                return entry.getKey();
            }
        }
        return null;
    }
}
