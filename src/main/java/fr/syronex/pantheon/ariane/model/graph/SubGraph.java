package fr.syronex.pantheon.ariane.model.graph;

import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.VirtualItem;

/**
 * Graph model of a hierarchically subordinated graph, linked to a parent item and a virtual operator.
 *
 */
public final class SubGraph extends GraphModel {
  // The graph is linked to a parent item.
  private final GraphItemModel _parent;
  /**
   * Not set by the constructor, so it stays null until setVirtualItem is called.
   */
  private VirtualItem _virtualOperator;

  /**
   * Constructor.
   * 
   * @param parent the parent item
   */
  public SubGraph(final GraphItemModel parent) {
    super();
    _parent = parent;
  }

  /**
   * Accessor on the parent item.
   * 
   * @return the parent item.
   */
  public GraphItemModel getParent() {
    return _parent;
  }

  /**
   * Getter in the virtual operator associated with the sub-graph.
   * 
   * @return the virtual item.
   */
  public VirtualItem getVirtualItem() {
    return _virtualOperator;
  }

  /**
   * Changing the virtual operator linked to the subgraph.
   * 
   * @param virtualOperator the virtual operator.
   */
  public void setVirtualItem(final VirtualItem virtualOperator) {
    _virtualOperator = virtualOperator;
  }

  @Override
  protected boolean isRoot() {
    // Sub-graphs are written under "SubGraph" and, on reading, located among sibling elements.
    return false;
  }


}
