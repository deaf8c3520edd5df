package fr.syronex.pantheon.ariane.model.graph;

import java.io.File;

/**
 * Graph model corresponding to the root of a hierarchy of graphs.
 * 
 */
public final class RootGraph extends GraphModel {

    /**
     * Default constructor.
     */
    public RootGraph() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param storageFile file where the graph is saved.
     */
    public RootGraph(final File storageFile) {
        super(storageFile);
    }

    @Override
    protected boolean isRoot() {
        // Root graphs are written and read under the "Graph" tag.
        return true;
    }
}
