package fr.syronex.pantheon.ariane.model.graph;

import fr.syronex.pantheon.ariane.model.graph.element.ConstantItem;
import fr.syronex.pantheon.ariane.model.graph.element.DataFile;
import fr.syronex.pantheon.ariane.model.graph.element.EvalItem;
import fr.syronex.pantheon.ariane.model.graph.element.FileNameItem;
import fr.syronex.pantheon.ariane.model.graph.element.ForControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.FormatItem;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.IfControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.LoaderItem;
import fr.syronex.pantheon.ariane.model.graph.element.MacroOperatorItem;
import fr.syronex.pantheon.ariane.model.graph.element.MergeControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.NoteItem;
import fr.syronex.pantheon.ariane.model.graph.element.OperatorItem;
import fr.syronex.pantheon.ariane.model.graph.element.SaverItem;
import fr.syronex.pantheon.ariane.model.graph.element.ScriptItem;
import fr.syronex.pantheon.ariane.model.graph.element.SelectControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.SystemItem;
import fr.syronex.pantheon.ariane.model.graph.element.ViewerItem;
import fr.syronex.pantheon.ariane.model.graph.element.WhileControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.slot.SlotModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.model.xml.XMLFileOutputStream;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The model of the appearance of a graph. The perspective adopted is a model/view/controler one. This class is part of
 * the ModelGraph.
 *
 */
public abstract class GraphModel {
    // ID of the graph.
    private final int _identifier;
    /**
     * Counter shared by every graph instance, root graphs and sub-graphs alike, so graph
     * identifiers are unique within the process. It is never reset.
     */
    private static int _numberOfCreatedGraphs;
    // The graph has a format and is associated with a file location to
    // store this format.
    private File _storageFile;
    // The graph contains elements.
    private final List<GraphItemModel> _graphItems = new LinkedList<>();
    // This attribute allows to increase the creation of element identifiers
    // per graph.
    private int _numberOfCreatedItemsInThisGraph;

    /**
     * Default constructor.
     */
    GraphModel() {
        // Pre-increment, so the first graph gets identifier 1 and 0 is never handed out.
        _identifier = (++_numberOfCreatedGraphs);
    }

    /**
     * Constructor.
     * 
     * @param file the file associated with this graph.
     */
    GraphModel(final File file) {
        // Chains to the default constructor so a graph built from a file also takes an identifier.
        this();
        _storageFile = file;
    }

    /**
     * Accessor on the identifier.
     * 
     * @return the identifier of this graph.
     */
    public int getIdentifier() {
        return _identifier;
    }

    /**
     * Increase the creation identifier.
     *
     * @return a next available identifier.
     */
    public int getNextItemIdentifier() {
        // Pre-increment: the first item of a graph gets 1. The counter is per graph, so items of
        // different graphs can share a number.
        return ++_numberOfCreatedItemsInThisGraph;
    }

    /**
     * Calls the dispose methods of all elements contained in this graph.
     */
    public void dispose() {
        // Each item is disposed before the list is cleared. Afterwards the graph holds no items.
        for (final GraphItemModel item:_graphItems) {
            item.dispose();
        }
        _graphItems.clear();
    }

    /**
     * Accessor on the list of elements of the graph.
     * 
     * @return the list of GraphItem objects that compose it.
     */
    public List<GraphItemModel> getListOfGraphItems() {
        // Returns the live list, not a copy, so changes made through it change the graph.
        return _graphItems;
    }

    /**
     * Accessor to the associated file.
     * 
     * @return storage file.
     */
    public File getStorageFile() {
        return _storageFile;
    }

    /**
     * Adds an element to the list managed by this class.
     * 
     * @param graphItem the element to add to the graph.
     */
    public void add(final GraphItemModel graphItem) {
        _graphItems.add(graphItem);
    }

    /**
     * Removes an element from the list managed by this class.
     * 
     * @param graphItem the element to be removed.
     */
    public void remove(final GraphItemModel graphItem) {
        _graphItems.remove(graphItem);
    }

    /**
     * Resets all the elements of the graph.
     */
    public void resetAll() {
        for (final GraphItemModel graphElement : _graphItems) {
            graphElement.resetAll();
        }
    }

    /**
     * Reset the elements of the graph.
     */
    public void reset() {
        for (final GraphItemModel graphElement : _graphItems) {
            graphElement.reset();
        }
    }

    /**
     * Browse all the elements of the graph and return the one whose identifier corresponds to the one passed as a
     * parameter.
     * 
     * <p>
     * The search only applies to elements that are in the same read/paste session.
     * 
     * @param identifier the identifier of the element to search for.
     * @return the object if found, otherwise null.
     */
    public GraphItemModel getGraphItem(final int identifier) {
        GraphItemModel graphItem;
        for (final GraphItemModel graphItemM:_graphItems) {
            graphItem = graphItemM;
            // Only items of the current read/paste session are matched, so numbers read from a
            // file or clipboard resolve to items built in that session. The first match is
            // returned.
            if (graphItem.isInSameReadPasteSession() && (graphItem.getInternalId() == identifier)) {
                return graphItem;
            }
        }
        return null;
    }

    /**
     * Saves the graph format in the specified file.
     * 
     * @param file output file
     * @throws IOException if an exception occurs during the write.
     */
    public void save(final File file) throws IOException {
        final XMLFileOutputStream out = new XMLFileOutputStream(file, null);
        try {
            out.write(this.convertToXMLTree(file));
        } finally {
            out.close();
        }
        // The storage file is updated only after the write and close succeed. An exception keeps
        // the previous file.
        _storageFile = file;
    }

    /**
     * Converts to XMLElements the list of GraphItems that make up the graph.
     * 
     * @param storageFile to get the local path of attach files.
     * @return a XML node representing the graph with an "ItemList" node and a "ConnectionList" node.
     * @throws IOException if an exception occurs.
     */
    public XMLElement convertToXMLTree(final File storageFile) throws IOException {
        // The tag depends on isRoot and must match the tags createFromXMLTree searches for.
        XMLElement nodeGraph;
        if (isRoot()) {
            nodeGraph = new XMLElement("Graph");
        } else {
            nodeGraph = new XMLElement("SubGraph");
        }
        final XMLElement listItems
        = new XMLElement("ItemList");
        // All items are written before any connection, so ItemList precedes ConnectionList in the
        // saved file.
        for (final GraphItemModel graphItem : _graphItems) {
            listItems.addChildren(graphItem.convertToXML(storageFile));
        }
        final XMLElement listConnections
        = new XMLElement("ConnectionList");
        for (final GraphItemModel item : _graphItems) {
            listConnections.addChildren(item.convertSlotsToXML());
        }
        nodeGraph.addChildren(listItems);
        nodeGraph.addChildren(listConnections);
        return nodeGraph;
    }

    /**
     * Selects both the tag written by convertToXMLTree and the way createFromXMLTree locates the
     * graph node.
     */
    protected abstract boolean isRoot();

    /**
     * Creates a new instance of GraphItem from XMLElements.
     * 
     * @param graphPanel the panel to which to add the graph elements
     * @param xmlTree the XML tree as input.
     * @throws IOException if an exception occurs during the reading.
     */
    public void createFromXMLTree(final List<XMLElement> xmlTree, final GraphPresenter graphPanel)
                                                                                        throws IOException {
        List<XMLElement> listItems = null;
        boolean find = false;
        // A sub-graph takes the first sibling element tagged "SubGraph" or "SousGraphe",
        // case-insensitive. Other siblings are ignored.
        if (isRoot() == false) {
            for (final XMLElement currentElement:xmlTree) {
                final String tag = currentElement.getName();
                if ("SubGraph".equalsIgnoreCase(tag)
                  || "SousGraphe".equalsIgnoreCase(tag)) {
                  listItems = currentElement.getChildren();
                  find = true;
                  break;
                }
            }
        } else {
            // A root expects the first child of the first element to be the graph node. An empty
            // list here raises IndexOutOfBoundsException rather than the IOException below.
            listItems = xmlTree.get(0).getChildren();
            final String tag = listItems.get(0).getName();
            if ("Graph".equalsIgnoreCase(tag)
              || "Graphe".equalsIgnoreCase(tag)) {
                listItems = listItems.get(0).getChildren();
                find = true;
            }
        }
        if(!find || listItems == null) {
            throw new IOException("Incorrect XML file.");
        }
        // Sections are handled in document order and unknown tags are skipped. Items must exist
        // before the connections between them are created.
        for (final XMLElement currentElement:listItems) {
          final String tag = currentElement.getName();
          if ("ItemList".equalsIgnoreCase(tag)
              || "ListeElements".equalsIgnoreCase(tag)) {
              createFromXML(graphPanel, currentElement.getChildren());
          } else if ("ConnectionList".equalsIgnoreCase(tag)
                  || "ListeConnexions".equalsIgnoreCase(tag)) {
              SlotModel.createFromXML(this, currentElement.getChildren());
          }
        }
    }

    /**
     * Synchronizes the loader and file name items of the graph with the file system.
     */
    public void synchronizeItemFilesWithSystemFiles() {
        LoaderItem loader;
        FileNameItem fileName;
        for (final GraphItemModel graphElement : _graphItems) {
            if (graphElement instanceof LoaderItem) {
                loader = (LoaderItem) graphElement;
                loader.synchronizeWithFileSystem();
            } else if (graphElement instanceof FileNameItem) {
                fileName = (FileNameItem) graphElement;
                fileName.synchronizeWithFileSystem();
            }
        }
    }

    /**
     * Creates a new instance of GraphItem from XMLElements.
     * 
     * @param graphPanel the panel to which to add the graph elements
     * @param xmlTree the XML tree as input.
     * @return the list of built items.
     * @throws IOException if an exception occurs.
     */
    public static List<GraphItemModel> createFromXML(
                                                      final GraphPresenter graphPanel, final List<XMLElement> xmlTree)
                                                                                                                      throws IOException {
        final List<GraphItemModel> results = new ArrayList<>();
        // A null tree yields an empty list rather than an exception.
        if (xmlTree == null) {
            return results;
        }
        String tag;
        for (final XMLElement currentElement:xmlTree) {
          GraphItemModel graphItem = null;
          tag = currentElement.getName();
          // Tags match case-insensitively, some with a French alternative. An unrecognised tag
          // builds nothing and is skipped.
          if ("Operator".equalsIgnoreCase(tag)
                  || "Operateur".equalsIgnoreCase(tag)) {
              graphItem = new OperatorItem(graphPanel, currentElement.getChildren());
          } else if ("Note".equalsIgnoreCase(tag)) {
              graphItem = new NoteItem(graphPanel, currentElement.getChildren());
          } else if ("Fichier".equalsIgnoreCase(tag)) {
              graphItem = DataFile.getInstance(graphPanel, currentElement.getChildren());
          } else if ("Loader".equalsIgnoreCase(tag)) {
              graphItem = new LoaderItem(graphPanel, currentElement.getChildren());
          } else if ("Saver".equalsIgnoreCase(tag)) {
              graphItem = new SaverItem(graphPanel, currentElement.getChildren());
          } else if ("Viewer".equalsIgnoreCase(tag)) {
              graphItem = new ViewerItem(graphPanel, currentElement.getChildren());
          } else if ("Filename".equalsIgnoreCase(tag)
                  || "Datafile".equalsIgnoreCase(tag)) {
              graphItem = new FileNameItem(graphPanel, currentElement.getChildren());
          } else if ("Constant".equalsIgnoreCase(tag)) {
              graphItem = new ConstantItem(graphPanel, currentElement.getChildren());
          } else if ("System".equalsIgnoreCase(tag)) {
              graphItem = new SystemItem(graphPanel, currentElement.getChildren());
          } else if ("Script".equalsIgnoreCase(tag)) {
              graphItem = new ScriptItem(graphPanel, currentElement.getChildren());
          } else if ("MacroOperator".equalsIgnoreCase(tag)
                  || "MacroOperateur".equalsIgnoreCase(tag)) {
              graphItem = new MacroOperatorItem(graphPanel, currentElement.getChildren());
          } else if ("Merge".equalsIgnoreCase(tag)) {
              graphItem = new MergeControlStructureItem(graphPanel, currentElement.getChildren());
          } else if ("Eval".equalsIgnoreCase(tag)) {
              graphItem = new EvalItem(graphPanel, currentElement.getChildren());
          } else if ("Format".equalsIgnoreCase(tag)) {
              graphItem = new FormatItem(graphPanel, currentElement.getChildren());
          } else if ("If".equalsIgnoreCase(tag)) {
              graphItem = new IfControlStructureItem(graphPanel, currentElement.getChildren());
          } else if ("Select".equalsIgnoreCase(tag)) {
              graphItem
                      = new SelectControlStructureItem(graphPanel, currentElement.getChildren());
          } else if ("While".equalsIgnoreCase(tag)) {
              graphItem = new WhileControlStructureItem(graphPanel, currentElement.getChildren());
          } else if ("Until".equalsIgnoreCase(tag)) {
              // "Until" is built with the same class as "While".
              graphItem = new WhileControlStructureItem(graphPanel, currentElement.getChildren());
          } else if ("For".equalsIgnoreCase(tag)) {
              graphItem = new ForControlStructureItem(graphPanel, currentElement.getChildren());
          }
          if (graphItem != null) {
              // Items reach the graph through the panel at their stored location. This method does
              // not add them to any graph list itself.
              graphPanel.addItemAtAbsolutePosition(graphItem, graphItem.getLocation(), true);
              results.add(graphItem);
          }
        }
        return results;
    }
}
