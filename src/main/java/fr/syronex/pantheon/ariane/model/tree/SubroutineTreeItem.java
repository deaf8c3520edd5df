/*
 * Represents a subroutine entry in the tree, built from XML elements that give its category, name,
 * documentation, signature and one body element. The load method reads those elements, sets the
 * type from the body element's tag and keeps that element's children. createGraphItem turns the
 * type into a matching graph item and passes it the kept body, and save writes the same XML shape
 * back. The item also supports drag and drop as a Transferable that hands over itself under one
 * custom flavor.
 */
package fr.syronex.pantheon.ariane.model.tree;

import fr.syronex.pantheon.ariane.model.graph.element.ForControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.MacroOperatorItem;
import fr.syronex.pantheon.ariane.model.graph.element.WhileControlStructureItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

public final class SubroutineTreeItem
    extends TreeItem implements Transferable
{
  /**
   * Children of the last MacroOperator, For or While element seen by load. It stays null if none
   * occurs, and the same list reference is handed to graph items and to save.
   */
  private List<XMLElement> _body;

  public static final DataFlavor[] MIME_TYPE =
  {
    new DataFlavor("application/x-java-serialized-subroutine-item-tree",
                   "SubroutineTreeItem Flavor")
  };

  public SubroutineTreeItem(List<XMLElement> xmlTree)
  {
    // Superclass fields start empty or zero; load then fills category, name, documentation,
    // signature and type from the XML.
    super(null, null, null, null, null, 0, 0, 0);
    this.load(xmlTree);
  }

  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    return SubroutineTreeItem.MIME_TYPE;
  }

  @Override
  public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException
  {
    // Only the single flavor in MIME_TYPE passes, compared with DataFlavor.equals, and the
    // transferred object is this item itself.
    if (this.isDataFlavorSupported(flavor))
      return this;
    else
      throw new UnsupportedFlavorException(flavor);
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return flavor.equals(SubroutineTreeItem.MIME_TYPE[0]);
  }

  @Override
  public GraphItemModel createGraphItem(GraphPresenter graph)
  {
    try
    {
      GraphItemModel item = null;
      // A type outside the three cases gives null, and so does an IOException thrown while
      // building the item.
      switch (this.getType())
      {
      case MACROOPERATOR:
        item = new MacroOperatorItem(graph, this._body, this);
        break;
      case CONTROLFOR:
        item = new ForControlStructureItem(graph, this._body, this);
        break;
      case CONTROLWHILE:
        item = new WhileControlStructureItem(graph, this._body, this);
        break;
      default:
        return null;
      }
      // Refreshes the new view's displayed name once the item exists.
      item.getView().updateName();
      return item;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  @Override
  protected void load(List<XMLElement> xmlelements)
  {
    // Tag names match ignoring case, and unknown tags are skipped. A later match overwrites an
    // earlier one, so a For followed by a While leaves type CONTROLWHILE with the While's
    // children.
    for (XMLElement item : xmlelements)
      if (item.getName().equalsIgnoreCase("Category"))
        this.setCategory(item.getValue());
      else if (item.getName().equalsIgnoreCase("Name"))
        this.setName(item.getValue());
      else if (item.getName().equalsIgnoreCase("Documentation"))
        this.setDocURL(item.getValue());
      else if (item.getName().equalsIgnoreCase("Signature"))
        this.setSignature(item.getValue());
      else if (item.getName().equalsIgnoreCase("MacroOperator"))
      {
        this.setType(Item.MACROOPERATOR);
        this._body = item.getChildren();
      }
      else if (item.getName().equalsIgnoreCase("For"))
      {
        this.setType(Item.CONTROLFOR);
        this._body = item.getChildren();
      }
      else if (item.getName().equalsIgnoreCase("While"))
      {
        this.setType(Item.CONTROLWHILE);
        this._body = item.getChildren();
      }
  }

  @Override
  public XMLElement save() throws IOException
  {
    // Children are written as Category, Name, Documentation, Signature, then the body element,
    // which is the set of tags load reads.
    XMLElement element = new XMLElement("Subroutine");

    element.addChildren(new XMLElement("Category", this.getCategory()));
    element.addChildren(new XMLElement("Name", this.getName()));
    element.addChildren(new XMLElement("Documentation", this.getDocumentationURL()));
    element.addChildren(new XMLElement("Signature", this.getSignature()));

    XMLElement item = null;
    switch (this.getType())
    {
    case MACROOPERATOR:
      item = new XMLElement("MacroOperator");
      break;
    case CONTROLFOR:
      item = new XMLElement("For");
      break;
    case CONTROLWHILE:
      item = new XMLElement("While");
      break;
    default:
      // Any other type stops the save with an IOException instead of writing an element that has
      // no body.
      throw new IOException("Unkown subroutine item type:" + this.getType());
    }
    item.addChildren(this._body);
    element.addChildren(item);

    return element;
  }

  public List<XMLElement> getBody()
  {
    return this._body;
  }
}
