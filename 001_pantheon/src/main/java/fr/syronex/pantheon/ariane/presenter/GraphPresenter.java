package fr.syronex.pantheon.ariane.graph;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.command.AddItemEdit;
import fr.syronex.pantheon.ariane.graph.command.MoveItemEdit;
import fr.syronex.pantheon.ariane.graph.command.MoveLinkEdit;
import fr.syronex.pantheon.ariane.graph.command.RemoveItemEdit;
import fr.syronex.pantheon.ariane.graph.item.CompositeItem;
import fr.syronex.pantheon.ariane.graph.item.FileNameItem;
import fr.syronex.pantheon.ariane.graph.item.GraphItem;
import fr.syronex.pantheon.ariane.graph.item.LoaderItem;
import fr.syronex.pantheon.ariane.graph.item.SaverItem;
import fr.syronex.pantheon.ariane.graph.item.VirtualItem;
import fr.syronex.pantheon.ariane.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputMaskSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputParameterSlot;
import fr.syronex.pantheon.ariane.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.graph.slot.Link;
import fr.syronex.pantheon.ariane.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.graph.slot.OutputResultSlot;
import fr.syronex.pantheon.ariane.graph.slot.Slot;
import fr.syronex.pantheon.ariane.ui.Workspace;
import fr.syronex.pantheon.ariane.utils.FadingEffects;
import fr.syronex.pantheon.ariane.utils.SubroutineTreeItem;
import fr.syronex.pantheon.ariane.utils.TreeItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;
import fr.syronex.pantheon.ariane.xml.XMLFileOutputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.UndoableEdit;

/**
 * Building blocks of graph and subgraph items. Handles mouse/key events and various 
 * graph-related commands.
 */
public class Graph extends JPanel 
  implements DropTargetListener, Printable, Autoscroll
{
  // ====================
  // Private and protected fields
  // ====================

  private static final double MOUSE_PRECISION = 8.0;

  private final boolean _isRoot;
  private String _name;
  private final int _identifier;
  private static int _graphCount;
  private int _graphItemCount;
  private File _filename;
  private boolean _isModified;
  private boolean _isAlive = true;
  /**
   * Static, so one running flag serves all graphs.
   */
  private static boolean _isRunning;
  private Process _currentProcess;

  private final List<GraphItem> _graphItems = new LinkedList<GraphItem>();

  // default color scheme
  private static final Color DEFAULT_BACKGROUND_COLOR = new Color(200, 200, 200);  
  /**
   * Colors are static, so a change applies to every graph at its next repaint.
   */
  private static Color _backgroundColor = DEFAULT_BACKGROUND_COLOR;
  private static final Color DEFAULT_IMAGE_LINK_COLOR = new Color(0, 153, 0);      
  private static Color _imageLinkColor = DEFAULT_IMAGE_LINK_COLOR;
  private static final Color DEFAULT_VALUE_LINK_COLOR = Color.RED;        // 255 0 0  
  private static Color _valueLinkColor = DEFAULT_VALUE_LINK_COLOR;
  private static final Color DEFAULT_MASK_LINK_COLOR = new Color(0, 0, 0);                
  private static Color _maskLinkColor = DEFAULT_MASK_LINK_COLOR;

  /**
   * Width of the autoscroll band and size of each autoscroll step.
   */
  private static final int AUTO_SCROLL_MARGIN = 45;

  private final List<GraphItem> _selectedItems = new LinkedList<GraphItem>(); 
  private Link _selectedLink; // the link that will be moved if this link was selected when the mouse is pressed
  private DraggingSelection _draggingSelection;
  private boolean _draggingLink; //(case of moving '_selectedLink')
  private Point _movementOrigin; // mouse origin when a link is dragged

  private RubberBandBox _rubberBandBox;
  private final UndoRedoManager _undoRedoManager = new UndoRedoManager();

  private OngoingConnection _ongoingConnection;

  // ====================
  // Constructor(s)
  // ====================

  /**
   * Constructs a graph with specified name.
   * @param isRoot true if the graph is a root graph, false for a subgraph
   */
  public Graph(String name, boolean isRoot) {
    _name = name;
    _isRoot = isRoot;
    // Static counter shared by every graph, so identifiers start at 1 and are not reused within a
    // run.
    _identifier = ++_graphCount;	
    setLayout(new XYLayout());
    setBackground(_backgroundColor);
    setFocusCycleRoot(true);
    setFocusTraversalPolicyProvider(true);
    setFocusTraversalPolicy(new GraphFocusTraversalPolicy());
    // The DropTarget constructor attaches itself to this component, so no reference needs to be
    // kept.
    new DropTarget(this, this);
    setAutoscrolls(true); 
    addListeners();
  }

  /**
   * Constructs a root graph specified by file.
   * The constructed graph will be set as root.
   */
  public Graph( File file ){
    this( getFileBasename( file.getName() ), true ); //basename instead of absolute name
    _filename = file.getAbsoluteFile();     
  }

  // ====================
  // Initialize listener
  // ====================

  /**
   * Initializes listeners
   */
  private void addListeners() {
    addMouseListener( new MouseAdapter() {
      public final void mousePressed(MouseEvent event) {
        // Taking focus on press lets arrow keys reach onKeyPressed and triggers the
        // synchronization in focusGained.
        requestFocusInWindow();
        onMousePressed(event);	        
      }
      public final void mouseReleased(MouseEvent event) {
        onMouseReleased(event);
      }	    
    });
    addMouseMotionListener(new MouseMotionAdapter() {
      public final void mouseDragged(MouseEvent event) {
        onMouseDragged(event);
      }
    });
    addKeyListener(new KeyAdapter() {
      public final void keyPressed(KeyEvent event) {
        onKeyPressed(event);
      }	    
    });
    addFocusListener(new FocusListener(){
      public final void focusLost(FocusEvent event){     
      }	    
      public final void focusGained(FocusEvent event){    
        // synchronize file-based items with the file system when the graph gets the focus
        Iterator<GraphItem> current=_graphItems.iterator();
        while (current.hasNext()) {
          GraphItem item=current.next();
          // Each item is synchronized at most once: the FileNameItem test is only reached for
          // items that are not LoaderItems.
          if(item instanceof LoaderItem){
            ((LoaderItem)item).synchronizeWithFileSystem();
          }
          else{
            if( item instanceof FileNameItem ){
              ((FileNameItem)item).synchronizeWithFileSystem();
            }
          }
        }
      }
    }); 
  }
  
  // ====================
  // Initialize Drag and Drop 
  // ====================

  /**
   * Drop operation
   */
  public final void dragEnter(DropTargetDragEvent dtde) {
	  dtde.acceptDrag(DnDConstants.ACTION_MOVE);
  }

  /**
   * Disconnects every link of the slot as one undoable group.
   */
  public final void drop( Slot incoming ) {
    startActionEdition();
    incoming.disconnectAll();
    endActionEdition();
  }

  public final void drop(DropTargetDropEvent dtde) {
    try {
      // The subroutine flavor is tested before the generic tree flavor. When no item can be
      // created, the drop is still accepted and completed, but nothing is added.
      if (dtde.isDataFlavorSupported(SubroutineTreeItem.FLAVORS[0])) {
        final SubroutineTreeItem incoming = (SubroutineTreeItem) dtde.getTransferable().getTransferData(SubroutineTreeItem.FLAVORS[0]);
        final GraphItem newItem = incoming.createGraphItem(this);
        if(newItem==null){
          dtde.acceptDrop(DnDConstants.ACTION_MOVE);
          dtde.dropComplete(true);
          return;
        }
        startActionEdition();
        addItem(newItem, dtde.getLocation(), true);
        endActionEdition();	    
        // validate() lays out the new component before it is selected and given focus.
        validate();
        unSelectAll();
        addItemInSelection(newItem,false);
        newItem.requestFocusInWindow();
        dtde.acceptDrop(DnDConstants.ACTION_MOVE);
        dtde.dropComplete(true);
        return;		
      }
      else{
        if (dtde.isDataFlavorSupported(TreeItem.FLAVORS[0])) {
          final TreeItem incoming = (TreeItem) dtde.getTransferable().getTransferData(TreeItem.FLAVORS[0]);
          final GraphItem newItem = incoming.createGraphItem(this);
          if(newItem!=null){
            startActionEdition();
            addItem(newItem, dtde.getLocation(), true);
            endActionEdition();	    
            validate();
            unSelectAll();
            addItemInSelection(newItem,false);
            dtde.acceptDrop(DnDConstants.ACTION_MOVE);
            newItem.requestFocusInWindow();
            dtde.dropComplete(true);
            return;
          }
          else{
            dtde.acceptDrop(DnDConstants.ACTION_MOVE);
            dtde.dropComplete(true);
            return; 
          }
          
        }
      }
      // Any other flavor, and any transfer failure below, rejects the drop.
      dtde.rejectDrop();
      dtde.dropComplete(false);
      return;
    } catch (UnsupportedFlavorException ufe) {
      dtde.rejectDrop();
      dtde.dropComplete(false);
    } catch (java.io.IOException ioe) {
      dtde.rejectDrop();
      dtde.dropComplete(false);
    }
  }

  public void dragOver(DropTargetDragEvent dtde) {
  }
  public void dropActionChanged(DropTargetDragEvent dtde) {
  }
  public void dragExit(DropTargetEvent dte) {
  }

  // ====================
  // Hierarchy management methods and housekeeping
  // ====================

  /**
   * Checks whether the graph can be closed:
   * If this root graph has been modified, a frame will pop up and give the user 'save/close/cancel' options  
   * Then it closes the graph.
   * A subgraph only closes its frame.
   */
  public final boolean close() {
    // A root graph asks for confirmation, closes the frames of its subgraphs and disposes. A
    // subgraph only closes its frame and keeps its items.
    if (_isRoot){
      if (deleteConfirmed()){
        closeFrame();
        dispose();
        Ariane.getWorkspace().updateRecentFilesListMenu();
        return true;
      }
      else {
        return false;
      }
    }
    else{
      closeFrame();
      return true;
    }    
  }
  
  protected void disposeHook(){}
  
  /**
   * Dispose of this graph. Use close() to close the graph with confirmation.
   * Empties the graph from its items and edits.
   */
  public final void dispose() {
    // Cleared first so that setModified calls made while the items are torn down no longer reach
    // the workspace.
    _isAlive = false;
    Iterator<GraphItem> current=_graphItems.iterator();
    while (current.hasNext()) {	    
      GraphItem item=current.next();
      // delete graph items and connections from the java container
      item.dispose();
    }
    _graphItems.clear(); // remove graph items references from the graph
    _undoRedoManager.discardAllEdits();
    unSelectAll();
    _graphItems.clear();

    setLayout(null);
    disposeHook();
  }

  /**
   * close the frame associated with this graph (Display node in workspace tree)
   */
  public final void closeFrame() {
    // Subgraph frames are closed depth-first before this graph's own frame is removed.
    Iterator<GraphItem> current=_graphItems.iterator();
    while (current.hasNext()) {
      GraphItem item=current.next();
      if (item instanceof CompositeItem) {
        ((CompositeItem)item).getSubGraph().closeFrame();
      }
    }
    Ariane.getWorkspace().removeGraph(this);
  }

  /**
   * Change frame title (internal frame name from workspace tree)
   */
  public final void renameFrame() {
    // Subgraph frames are renamed first, each under its own current name.
    Iterator<GraphItem> current = _graphItems.iterator();
    while (current.hasNext()) {
      GraphItem item = current.next();
      if (item instanceof CompositeItem) {
        ((CompositeItem)item).getSubGraph().renameFrame();
      }
    }
    Ariane.getWorkspace().renameGraph(this, _name);
  }

  /**
   * Displays the popup menu in the graph
   * @param x, y Coordinates where to display the pop up menu
   */
  private void displayPopupMenu(int x, int y) {
    JPopupMenu popupMenu=new JPopupMenu();
    JMenuItem item;
    item =  new JMenuItem(Ariane.getString("Graph.Menu.execute"));
    item.addActionListener( new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        execute();
      }
    });
    item.setEnabled(!_selectedItems.isEmpty());
    popupMenu.add(item);
    item =  new JMenuItem(Ariane.getString("Graph.Menu.reset"));
    item.addActionListener(new ActionListener(){
      public final void actionPerformed(ActionEvent event) {
        resetAll();
      }
    });
    popupMenu.add( item );
    item = new JMenuItem(Ariane.getString("Graph.Menu.copy"));
    item.addActionListener (new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        Ariane.getWorkspace().copy();
      }
    });
    item.setEnabled(!_selectedItems.isEmpty());
    popupMenu.add(item);
    item = new JMenuItem(Ariane.getString("Graph.Menu.cut"));
    item.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        Ariane.getWorkspace().cut();
      }
    });
    item.setEnabled(!_selectedItems.isEmpty());
    popupMenu.add(item);
    item = new JMenuItem(Ariane.getString("Graph.Menu.paste"));
    item.addActionListener(new ActionListener(){
      public final void actionPerformed(ActionEvent event) {
        Ariane.getWorkspace().paste();
      }
    });
    item.setEnabled(Ariane.getWorkspace().isPastable());
    popupMenu.add(item);
    item =  new JMenuItem(Ariane.getString("Graph.Menu.delete"));
    item.addActionListener( new ActionListener(){
      public final void actionPerformed(ActionEvent event){
        Ariane.getWorkspace().deleteSelectedItems();
      }
    });
    item.setEnabled(!_selectedItems.isEmpty());
    popupMenu.add(item);
    item =  new JMenuItem(Ariane.getString("Graph.Menu.close"));
    item.addActionListener(new ActionListener(){
      public final void actionPerformed(ActionEvent event){
        if(deleteConfirmed()){
          close();
        }
      }
    });
    item.setEnabled(!_selectedItems.isEmpty());
    popupMenu.add(item);
    popupMenu.show(this, x, y);
  }
  
  /**
   * Checks whether the frame can be closed.
   * If this graph has been modified, a frame will pop up and give the user 'save/close/cancel' options
   * @return true if the graph can be closed, false otherwise
   */
  private boolean deleteConfirmed() {
    // If graph not modified, no deletion confirmation required
    if (!_isModified) {
      return true;
    }
    
    // The main frame is faded for the duration of the modal dialog.
    FadingEffects.fadeIn( Ariane.getFrame() );

    int answer = JOptionPane.showConfirmDialog(Ariane.getWorkspace(), 
        Ariane.getString("Graph.quit.message.part1")+getName()+
        Ariane.getString("Graph.quit.message.part2"), 
        Ariane.getString("Graph.quit.title"), 
        JOptionPane.YES_NO_CANCEL_OPTION);

    FadingEffects.fadeOut(Ariane.getFrame());
          
    // Save before closing
    if (answer == JOptionPane.YES_OPTION) {  
      save();
      return true;
    } 
    else if (answer == JOptionPane.NO_OPTION) { //no saving  
      return true;
    }
    else{//cancel
      // Closing the dialog without choosing counts as cancel and keeps the graph open.
      return false;
    }
  }
  
  public GraphItem getSuperGraphItem() {
    return null;
  }

  /**
   * Extract the name without the extension of a filename
   * @param filename
   * @return Basename of the file name
   */
  private static String getFileBasename(String filename) {
    // Example: "graph.aws" gives "graph" and "a.tar.gz" gives "a.tar". A name without a dot is
    // returned whole.
    int dotPosition = filename.lastIndexOf('.');
    if (dotPosition < 0) {
      return filename;
    }
    return filename.substring( 0, dotPosition );
  }  

  /**
   * Set the name of the graph
   */
  public final void setName(String name) {
    _name = name;
  }

  /**
   * @return The name of the graph.
   */
  public String getName() {
    return _name;
  }
  
  public final int getIdentifier() {
	  return _identifier;
  }
  
  /**
   * Per-graph counter; the first identifier handed out is 1.
   */
  public final int getNextItemIdentifier() {
	  return ++_graphItemCount;
  }

  /**
   * This method is useful to track graph modifications 
   */
  public void setModified(boolean value) {
	// Ignored while the graph is not in a container or after dispose; the flag then stays
	// unchanged.
	if ((getParent()!=null) && _isAlive) {
      Ariane.getWorkspace().setModifiedSaveB(value);
      _isModified=value;
	}
  }

  /**
   * Returns true if this graph is the root one (it is NOT a subgraph), false otherwise
   */
  public final boolean isRoot(){
    return _isRoot;
  }
  
  public Graph getRoot(){ 
    return this;
  }

  /**
   * Returns the live list, so callers that change it change the graph.
   */
  public final List<GraphItem> getGraphItems() {
    return _graphItems;
  }
  
  /**
   * Read identifiers are only meaningful within one read or paste session, so items from other
   * sessions are skipped even when their number matches. Returns null when nothing matches.
   */
  public final GraphItem getGraphItem(int identifier) {
    for(GraphItem item : _graphItems) {
      if((item.getCurrentReadPasteSession()==Workspace.getCurrentReadPasteSession()) && (item.getReadIdentifier()==identifier)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Consumes the given list from its front, so passing the selection list leaves it empty. All
   * removals form one undoable group.
   */
  private void deleteItems( List<GraphItem> litems ) {	  
    startActionEdition();
    while(!litems.isEmpty()){
      final GraphItem item = litems.remove(0);
      removeItemFromGraph( item, true );
    }
    endActionEdition();
  }

  public final void deleteItem(GraphItem item) {
    startActionEdition();
    item.remove();
    removeItemFromGraph( item, true );
    endActionEdition();
  }

  /**
   * Add a graph item to the graph and make it visible to the end user.
   */
  public final void addItem(GraphItem item, Point xycoord, boolean historical) {
    // Z-order 0 places the new item above all other children. With historical true, the addition
    // is recorded for undo.
    _graphItems.add(item);
    add( item, new XYConstraint( xycoord ));
    setComponentZOrder( item, 0 );
    if(historical){
      validateAction(new AddItemEdit(this, item));
    }
  }

  /**
   * Removes a graph item, recording an undoable edit if 'historical' is true
   */
  public final void removeItemFromGraph(GraphItem item, boolean historical) {
    // The item leaves the container and the item list before item.remove(); the edit is recorded
    // last.
    super.remove(item);
    // remove the item from the graph
    _graphItems.remove(item);
    item.remove();
	if(historical){
      validateAction(new RemoveItemEdit(this, item));
    }
  }

  /**
   * Moves a graph item to a given position, recording an undoable edit if 'historical' is true.
   */
  public final void moveItem(GraphItem item, Point loc, boolean historical) {
	// The edit must be built before setLocation, because it reads the old location from the item.
	if(historical){	
	  validateAction(new MoveItemEdit(this, item, item.getLocation(), loc));
	}
    item.setLocation(loc);
    revalidate();
  }
  
  /**
   * The translation is subtracted, so Point(1,0) moves each item one pixel left: an item at (10,5)
   * goes to (9,5). Each move is recorded, so callers wrap this in one edit group.
   */
  public final void moveItems(List<GraphItem> litems, Point translation) {
    for (GraphItem item : litems) {
      Point xy = item.getLocation();
      xy.translate(-translation.x,-translation.y);     
      moveItem(item,xy, true);
    }
    repaint(); 
  }
  
  /**
   * Items already sit where the drag left them, so this only records one edit per item. Each start
   * point is rebuilt as the current location plus (from - to). Example: from (10,10) to (40,25),
   * an item now at (70,55) is recorded as moved from (40,40).
   */
  public final void moveItems(List<GraphItem> litems, Point from, Point to) {
    Point translation = new Point(from.x-to.x,from.y-to.y);
    for (GraphItem item : litems) {
      Point origin = new Point(item.getLocation().x+translation.x, 
                               item.getLocation().y+translation.y);
      validateAction(new MoveItemEdit(this, item, origin, item.getLocation()));
    }
    repaint(); 
  }
    
  /**
   * The link was already moved while dragging; this only records the edit from the press point to
   * the release point.
   */
  private void moveLink(Link link, Point from, Point to, boolean historical) {
	if(historical){
	  validateAction(new MoveLinkEdit(this, link, from, to));
	}
  }

  // ==================== 
  // Execution methods
  // ====================

  /** 
   * @return true if the graph is modified
   */
  public boolean isModified() {
    return _isModified;
  }

  /**
   * Reset all items in graph and reset their mode
   */
  public void resetAll() {
    for( GraphItem gi : _graphItems ){
      gi.resetAll();
    }
  }

  public void resetSelectedItems() {
    for( GraphItem gi : _selectedItems ){
      gi.resetAll();
    }
  }

  public final void setCurrentProcess( Process process ){
    _currentProcess = process;
  }
  
  /**
   * Stops all items from latest execution. Updates Workspace execution button state.
   */
  public final synchronized void stopExecution() {
    // The running flag is static, so every caller of isExecutionStopped sees the stop, whichever
    // graph started the run.
    _isRunning = false;
    Ariane.getWorkspace().setExecution(false);
    if( _currentProcess != null ) {
      _currentProcess.destroy();
    }
  }

  public static final boolean isExecutionStopped() {
    return !_isRunning;
  }
  
  /**
   * Launches the calculations of the selected items in a separate thread
   */
  public final void execute() {
    // With an empty selection this only warns and starts nothing.
    if( _selectedItems.isEmpty() ){
      Ariane.getWorkspace().printWarning( Ariane.getString("Graph.execution.warning1") );
    }
    else{
      _isRunning = true;
      ThreadGraphExecution thread = new ThreadGraphExecution( _selectedItems );
      thread.start();
    }
  }
  
  /** 
   * Executes the graph reachable from the loader on every non-hidden file
   * located in the same directory as the loader file and having the same extension.
   */
  public final void executeFolder(final LoaderItem loader) {
    if (loader.getBinary() == null) {
      Ariane.getWorkspace().printErrorMessage(Ariane.getString("Graph.execution.error1") + loader.getName() + "(" + loader.getId() + ")");  
      return;
    }
    File loaderFile = new File( loader.getBinary() );
    if( loaderFile==null || !loaderFile.exists() ){
      Ariane.getWorkspace().printErrorMessage(Ariane.getString("Graph.execution.error1") + loader.getName() + "(" + loader.getId() + ")");  
      return;
    }
    
    /* Depth first traversal.
     * First compute the list of leaf items.
     */
    
    LinkedList<GraphItem> graphItems=new LinkedList<GraphItem>();
    // The walk follows links upstream through input slots and downstream through outputs, so it
    // covers the whole connected part of the graph around the loader. Visited items are skipped,
    // so cycles end. An item counts as a leaf when none of its outputs is connected, and only
    // leaves go to the execution thread.
    LinkedList<GraphItem> visitedItems=new LinkedList<GraphItem>();
    LinkedList<GraphItem> stack=new LinkedList<GraphItem>();
    stack.add(loader);
        
    while (!stack.isEmpty()) {
      GraphItem item=stack.removeLast();
      // Check this item has not already been visited
      if (visitedItems.contains(item)) continue;         
      visitedItems.add(item);
      boolean lastItem=true;
      // Follow the items connected to the parameter slots
      for (InputParameterSlot slot : item.getInputParameterSlots()) {
        if (slot.isConnected()) {
          GraphItem neighbour=slot.getConnectedSlot().getGraphItem();
          stack.add(neighbour);
        }
      }
      // Follow the items connected to the data slots
      for (InputDataSlot slot : item.getInputDataSlots()) {
        if (slot.isConnected()) {
          GraphItem neighbour=slot.getConnectedSlot().getGraphItem();
          stack.add(neighbour);
        }
      }       
      // Follow the item connected to the mask slot
      InputMaskSlot maskSlot=item.getInputMaskSlot();
      if (maskSlot!=null &&maskSlot.isConnected()) {
        GraphItem neighbour=maskSlot.getConnectedSlot().getGraphItem();
        stack.add(neighbour);
      }
      for (OutputDataSlot slot : item.getOutputDataSlots()) {
        if (slot.isConnected()) {
          lastItem=false;
          for (InputSlot neighbourSlot : slot.getConnectedSlots()) {
            if (neighbourSlot.isConnected())
              stack.add(neighbourSlot.getGraphItem());
          }
        }
      }
      if (item.getOutputResultSlot() != null) {
        OutputResultSlot slot=item.getOutputResultSlot();
        if (slot.isConnected()) {
          lastItem=false;
          for (InputSlot neighbourSlot : slot.getConnectedSlots()) {
            if (neighbourSlot.isConnected())
              stack.add(neighbourSlot.getGraphItem());
          }
        }
      } 
      if (lastItem) {
        graphItems.add(item);
      }
    }
       
    /*
     * Collect items of type SaverItem together with their file references.
     */
        
    final HashMap<SaverItem,File> saverDirectories=new HashMap<SaverItem,File>();
    // Execution stops before starting if any leaf saver's file has no existing parent directory.
    for (GraphItem item : graphItems) {
      if (item instanceof SaverItem) {
        File saverFile = new File( item.getBinary() );
        if ( saverFile==null || saverFile.getParentFile()==null || !saverFile.getParentFile().exists() ) {
          Ariane.getWorkspace().printErrorMessage(Ariane.getString("Graph.execution.error1") + item.getName()+ "(" + item.getId() + ")");  
          return;
        }
        saverDirectories.put((SaverItem)item, saverFile );
      }
    }
    
    /* 
     * Create a File array of all files in the directory of the loader file
     * having the same extension.
     */
    
    int suffixPosition = loaderFile.getName().lastIndexOf('.');
    // A dot at position 0 does not start a suffix. Example: "img01.pgm" gives ".pgm" and "img01"
    // gives "". The filter compares suffixes case-sensitively and keeps the loader file itself.
    final String loaderSuffix = suffixPosition>0 ? loaderFile.getName().substring(suffixPosition) : "";     
    File[] files = loaderFile.getParentFile().listFiles( new FilenameFilter() {
      public boolean accept(File dir, String name) {
        File file = new File(dir, name);
        if (file.isDirectory()) {
          return false;
        }
        else{
          if ( file.isHidden() ) {
            return false;
          }
          String suffix = "";
          int suffixPosition = name.lastIndexOf('.');
          if(suffixPosition>0){
            suffix = name.substring(suffixPosition);
          }
          return suffix.equals( loaderSuffix );
        }
      }
    });

    // The directory could not be listed
    if ( files == null ) {
      Ariane.getWorkspace().printErrorMessage(Ariane.getString("Graph.execution.error2") + loaderFile.getParent());  
      return;
    }
    
    // Files run in the natural order of File paths.
    Arrays.sort(files);
    
    _isRunning = true;
    ThreadDirectoryExecution thread = new ThreadDirectoryExecution( graphItems, loader, loaderFile, files, saverDirectories );
    thread.start();
  }

  // ====================
  // Get/Set parameters
  // ====================

  /**
   * @return Default graph background color.
   */
  public static Color getDefaultBackgroundColor() {
    return DEFAULT_BACKGROUND_COLOR;
  }

  /**
   * @return Current graph background color
   */
  public static Color getBackgroundColor() {
    return _backgroundColor;
  }

  /**
   * Set the current background color of the workspace
   */
  public static void setBackgroundColor(Color color) {
    _backgroundColor = color;
  }
  
  /**
   * @return Default graph image color
   */
  public static final Color getDefaultImageLinkColor() {
    return DEFAULT_IMAGE_LINK_COLOR;
  }

  /**
   * @return Current image link color
   */
  public static final Color getImageLinkColor() {
    return _imageLinkColor;
  }

  /**
   * Set the current image link color of the workspace
   */
  public static final void setImageLinkColor(Color color) {
    _imageLinkColor = color;
  }
  
  /**
   * @return Default graph mask color
   */
  public static final Color getDefaultMaskLinkColor() {
    return DEFAULT_MASK_LINK_COLOR;
  }

  /**
   * @return Current mask link color
   */
  public static final Color getMaskLinkColor() {
    return _maskLinkColor;
  }

  /**
   * Set the current mask link color of the workspace
   */
  public static final void setMaskLinkColor(Color color) {
    _maskLinkColor = color;
  }
  
  /**
   * @return Default value link color
   */
  public static final Color getDefaultValueLinkColor() {
    return DEFAULT_VALUE_LINK_COLOR;
  }

  /**
   * @return Current value link color
   */
  public static final Color getValueLinkColor() {
    return _valueLinkColor;
  }

  /**
   * Set the current value link color of the workspace
   */
  public static final void setValueLinkColor(Color color) {
    _valueLinkColor = color;
  }

  // ====================
  // Draw graph
  // ====================

  /**
   * This method defines the printing commands and methods
   */
  public final int print(Graphics graphicContext, PageFormat pageFormat, int pageIndex) {
    // The whole graph goes on page 0.
    if (pageIndex>0) //only one page
      return NO_SUCH_PAGE;

    Graphics2D g2D=(Graphics2D)graphicContext;

    // Set magnifying factor to scale the graph for printing
    double scaleW=pageFormat.getImageableWidth()/getWidth();
    // 24 points are reserved above the graph, and the translation below shifts it down by the same
    // amount. Example: an imageable area of 468x648 and a graph of 936x500 give a width scale of
    // 0.5 and a height scale of 624/500 = 1.248, so 0.5 is used.
    double scaleH=(pageFormat.getImageableHeight()-24.0)/getHeight();
    // Keep the smallest factor, never enlarge
    if(scaleH<scaleW){
      scaleW=scaleH;
    }
    if(scaleW>1.0){
      scaleW=1.0;
    }

    g2D.setPaint(Color.black);
    g2D.translate(pageFormat.getImageableX(), pageFormat.getImageableY()+24.0);
    g2D.scale(scaleW, scaleW);
    printAll(g2D);

    return PAGE_EXISTS;
  }

  public final void paintComponent(Graphics gc) {
    // Links are drawn after the background but before the children, so items cover the link ends.
    super.paintComponent( gc );
    drawBindings(gc);
  }
  
  public final void paint(Graphics gc){    
    // The rubber band and the elastic line are drawn after the children, on top of the items.
    super.paint(gc);    
    if( _rubberBandBox != null ) {
      _rubberBandBox.paint(gc);			
    }
    if(_ongoingConnection != null ) {//paint connection in progress !
      _ongoingConnection.paint(gc);  
    }  
  }

  /**
   * Only the links are printed here, with no background fill; printAll adds the items.
   */
  public final void printComponent( Graphics graphicContext ){
    drawBindings( graphicContext );
  }

  /**
   * Repaints the Graph
   */
  public final void repaintAll() {
    // Colors are static, so each graph applies a changed background here.
    setBackground(_backgroundColor);
    Iterator<GraphItem> current=_graphItems.iterator();
    while (current.hasNext()) {
	  GraphItem item=current.next();
      item.draw();
    }    
  }

  /**
   * Draws all links between items in the graph
   */
  private void drawBindings(Graphics gc) {
    // draw binding edges
    for (GraphItem item : _graphItems) {
      // Each link is drawn from its input end only, so an output feeding several inputs yields one
      // drawing per link.
      for( InputDataSlot slot : item.getInputDataSlots() ){
        slot.drawLink(gc);
      }
      if( item.getInputMaskSlot() != null ){
        item.getInputMaskSlot().drawLink(gc);
      }
      for( InputParameterSlot slot : item.getInputParameterSlots() ){
        slot.drawLink(gc);
      }
    }
  }

  // ====================
  // Mouse and key events management
  // ====================

  /**
   * Manages mouse pressure
   * Depending on the mouse position, we examine whether the user wanted to select a link
   * or draw a rubber band shape
   */
  private void onMousePressed(MouseEvent event) {
    // The popup trigger is checked on both press and release because platforms report it on
    // different events.
    if ( event.isPopupTrigger() ) {
      displayPopupMenu( event.getX(), event.getY() ); 
      return;
    }
    // Unselect previous items
    unSelectAll();
    // A press clears the selection and the property panel before deciding what to do.
    Ariane.getWorkspace().displayPropertyPanel( null );
    
    // set up the selection rectangle
    Link link = detectLink( event.getX(), event.getY() );
    // A press within MOUSE_PRECISION of a link starts a link drag; otherwise a rubber band starts
    // at the press point.
    if( link == null ) {
      _rubberBandBox=new RubberBandBox( event.getX(), event.getY() );
    } else {
      _selectedLink=link;
      link.setSelected(true,event.getPoint());
      setCursor(link.getCursor());
      _draggingLink=true;
      _movementOrigin=event.getPoint();	      
    }
  }

  /**
   * React to a mouse click motion at location 'event': resize the rubber band box,
   * or move the selected link.
   */
  private void onMouseDragged(MouseEvent event) {
    // re-size the selection box (RubberBandBox)
    if(_rubberBandBox != null) {
      _rubberBandBox.move(event.getPoint());
    }
    // drag the graph link
    if(_draggingLink){
      _selectedLink.move(event.getPoint());
      repaint();
    }
  }

  /**
   * Treatment of mouse release event depending on the selected action
   */  
  private void onMouseReleased(MouseEvent event) {
    if ( event.isPopupTrigger() ) {
      displayPopupMenu( event.getX(), event.getY() ); 
      return;
    }

    // Only items lying wholly inside the box are selected. Shift mode adds them to the selection
    // that was emptied on press.
    if(_rubberBandBox != null) {
      // For each item in graph
      for(GraphItem item : _graphItems ){
        // If the contours of the item are inside the box we select it
        if (_rubberBandBox.contains(new Rectangle(item.getLocation(),item.getSize()))){
          addItemInSelection( item, true );
        }
      }
      _rubberBandBox.erase();
      _rubberBandBox = null;
    }
    // Check if the user wanted to change the graph link
    else if (_draggingLink && _selectedLink != null ){
      // The link move is recorded as its own group before the drag state is reset.
      startActionEdition();
      moveLink(_selectedLink,_movementOrigin,event.getPoint(),true);
      endActionEdition();
      setCursor(null);
      _selectedLink.setSelected(false,null);
      _selectedLink = null;
      _draggingLink = false;
    }
    repaint();
  }

  /**
   * Handles key strokes: arrow keys move the selected items by one pixel.
   */
  public final void onKeyPressed(KeyEvent event) {	    
    if( _selectedItems.isEmpty() ) return; // nothing to do 

    switch( event.getKeyCode() ) {
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_KP_LEFT:
        for(GraphItem item : _selectedItems ){
          // Left and up are refused for the whole selection as soon as one item touches the edge.
          // This keeps the items' relative positions and never produces a negative coordinate.
          // Right and down have no bound.
          if(item.getLocation().x == 0){
            return;
          }
        }
        moveSelection( new Point(1,0) );	    
        break;
      case KeyEvent.VK_UP:
      case KeyEvent.VK_KP_UP:	    	
        for(GraphItem item : _selectedItems ){
          if(item.getLocation().y == 0){
            return;
          }
        }	    			
        moveSelection( new Point(0,1) );	    
        break;
      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_KP_RIGHT:
        moveSelection( new Point(-1,0) );	    
        break;
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_KP_DOWN:
        moveSelection( new Point(0,-1) );	    
        break;
      default:
        break;
    }
  } 
  
  /**
   * output is a zero-based index; items with fewer outputs are skipped.
   */
  public final void displayOutputs(int output) {
    for (GraphItem x : _selectedItems) {      
      if(x.getOutputDataSlots().size()>output){
        ((OutputDataSlot)x.getOutputDataSlots().get(output)).showDataFileContents();
      }
   }
  }
  
  // ====================
  // Selection management
  // ====================

  /**
   * Implements the 'select all' command
   */
  public final void selectAll() {
    // Virtual items are never selected by select all.
    unSelectAll();
    for( GraphItem item : _graphItems ){
      if( !(item instanceof VirtualItem) ){
        addItemInSelection( item, true );
      }
    }
  }

  /**
   * Implements the 'unselect all' command
   */
  public final void unSelectAll() {
    for( GraphItem gi : _selectedItems ) {
      gi.setSelected(false);
    }
    _selectedLink = null;
    _selectedItems.clear();
    _rubberBandBox = null;
    repaint();
  }

  /**
   * Selects 'item' and unselects all other items
   */  
  public final void selectItem( GraphItem item ){
    unSelectAll();
    _selectedItems.add( item );
    item.setSelected( true );
  }

  public final GraphItem getFirstSelectedItem() {
    if( !_selectedItems.isEmpty() ){
      return _selectedItems.get(0);
    }
    return null;
  }
  
  /**
   * Selects the 'item' in the graph and add it to the selection list
   * @param shift true if the shift key is pressed (in this case the selection list isn't cleared)
   */
  public final void addItemInSelection( GraphItem item, boolean shift ) {
    // With shift the item's selection is toggled; without shift it becomes the only selected item.
    if( shift ){	
      if (item.isSelected()){
        _selectedItems.remove( item );
        item.setSelected( false );
      }
      else{
        item.setSelected( true );
        _selectedItems.add( item );
      }
    }
    else{
      selectItem( item );
    }
  }
  
  /**
   * @return the first rectangle which englobe all selected items.
   */
  private Rectangle getSelectedRectangle(){
    // The 100000 seeds mean an empty selection yields a rectangle at (100000,100000) with negative
    // size. Example: items at (10,20) sized 50x30 and at (100,5) sized 40x40 give (10,5,130,45).
    int xs = 100000;
    int ys = 100000;
    int xe = 0;
    int ye = 0;
    Point itemcoord;
    for(GraphItem item : _selectedItems){
      itemcoord = item.getLocation();
      if(itemcoord.x < xs)
        xs = itemcoord.x; 
      if(itemcoord.y < ys)
        ys = itemcoord.y;
      if((item.getWidth()+itemcoord.x) > xe)
        xe = item.getWidth()+itemcoord.x;
      if((item.getHeight()+itemcoord.y) > ye)
        ye = item.getHeight()+itemcoord.y;
    }
    return new Rectangle(xs, ys, xe-xs, ye-ys);
  }
  
  /**
   * The first drag event only records the selection bounds and the mouse offset. Later events move
   * the items without history and leave the recorded edit to dropSelection. Example: bounds at
   * (40,40) and a first event at (50,60) give offset (-10,-20). A later event at (70,90) puts the
   * top-left at (60,70) and shifts every item by (+20,+30).
   */
  public final void dragSelection(MouseEvent event) {
    Point xycoord = event.getPoint();
    if(_draggingSelection==null){
      _draggingSelection = new DraggingSelection(getSelectedRectangle(),xycoord);
    }
    else{
      Point shift=_draggingSelection.getOffset();
      Point newOrigin;
      newOrigin = new Point(xycoord.x+shift.x,xycoord.y+shift.y);
      // The top-left of the whole selection is clamped to 0, so no selected item is dragged to a
      // negative coordinate.
      if ( newOrigin.x < 0 ) {
        newOrigin.x = 0;
      }
      if ( newOrigin.y < 0 ) {
        newOrigin.y = 0;
      }
      Point translation = _draggingSelection.getTranslation( newOrigin );
      scrollRectToVisible(new Rectangle(xycoord.x,xycoord.y,10,10));
      dragSelection( translation );
    }
  }

  /**
   * Turns a finished drag into one undoable group. Returns false when no drag was started.
   */
  public final boolean dropSelection() {    
    if(_draggingSelection != null ){
      moveSelection( _draggingSelection.getOriginLocation(), _draggingSelection.getLocation() );
      _draggingSelection = null; 
      return true;
    }
    return false;
  }
  
  private void moveSelection(Point from, Point to) {
    startActionEdition();
    moveItems(_selectedItems, from, to);
    endActionEdition();
  }
  
  private void moveSelection(Point translation) {
    startActionEdition();
    moveItems(_selectedItems, translation);
    endActionEdition();
  }

  private void dragSelection(Point translation) {
    Iterator<GraphItem> current = _selectedItems.iterator();
    while( current.hasNext() ) {
      final GraphItem item = (GraphItem)current.next();
      Point xy = item.getLocation();
      xy.translate(-translation.x,-translation.y);
      moveItem(item,xy,false);
    }
    repaint();
  }

  public final void deleteSelectedItems() {
    deleteItems( _selectedItems );
    unSelectAll();
  }
  
  /**
   * Items are saved with a null file, and only connections of selected items are copied. Returns
   * null on IOException.
   */
  public final XMLElement copySelectedItems(){
    try{
      XMLElement element = new XMLElement("ClipBoard");
      XMLElement items = new XMLElement("ItemList");
      for(GraphItem item : _selectedItems){
        items.addChildren(item.save(null));
      }

      XMLElement connections = new XMLElement("ConnectionList");
      for(GraphItem item : _selectedItems){
        connections.addChildren(item.saveSlots());
      }

      element.addChildren(items);
      element.addChildren(connections);
      return element;
    }
    catch (IOException e){}
    return null;
  }

  public final void pasteSelectedItems(XMLElement clipBoard){
    try{
      startActionEdition();      
      List<GraphItem> items = new ArrayList<GraphItem>();
      for (XMLElement element : clipBoard.getChildren()){
        if (element.getName().equalsIgnoreCase("ItemList")){
          items =  GraphItem.load(this, element.getChildren(),true);
          if(!items.isEmpty()){
            // Component.getLocation returns a new Point, so lowering min does not move the first
            // item.
            Point min = items.get(0).getLocation();
            // Compute the top-left bound of the pasted items
            for( GraphItem item : items ){
              Point point = item.getLocation();
              if(point.y < min.y)
                min.y = point.y;
              if(point.x < min.x) 
                min.x = point.x;
            }
            // Place the pasted items 5 pixels inside the visible area
            Point viewPosition = ((JViewport)getParent()).getViewPosition(); 
            Point translation = new Point(viewPosition.x+5-min.x,viewPosition.y+5-min.y);
            for (GraphItem item : items) {
              Point coordinates = item.getLocation();
              coordinates.translate(translation.x,translation.y);
              add(item, new XYConstraint( coordinates ));
              setComponentZOrder( item, 0 ); 
            }
          }
        }
        else if (element.getName().equalsIgnoreCase("ConnectionList")){
          // Connections are read after the items because copySelectedItems writes ItemList before
          // ConnectionList.
          Slot.load(this, element.getChildren());
        }
      }
      unSelectAll();
      Iterator<GraphItem> current=_graphItems.iterator();
      while(current.hasNext()){
        GraphItem item = current.next();
        // Only items of the current paste session are selected, which marks exactly the pasted
        // items. Virtual items are left out, as in selectAll.
        if((item.getCurrentReadPasteSession()==Workspace.getCurrentReadPasteSession()) && !(item instanceof VirtualItem) ){
          addItemInSelection(item, true);
        }
      }
      endActionEdition(); 
      scrollRectToVisible(getSelectedRectangle());
    }
    catch(IOException e){}
  }

  // ====================
  // Link management
  // ====================

  /**
   * Identifies a link on the graph involving a distance of less than MOUSE_PRECISION
   * pixels from the point (x,y)
   */
  private Link detectLink(double x, double y){
    Link closest = null;
    Link currentL;
    double dist = MOUSE_PRECISION;
    for ( GraphItem currentGI : getGraphItems() ){
      LinkedList<InputSlot> allSlots = new LinkedList<InputSlot>();
      allSlots.addAll(currentGI.getInputDataSlots());
      allSlots.addAll(currentGI.getInputParameterSlots());
      if(currentGI.getInputMaskSlot()!=null){
        allSlots.add(currentGI.getInputMaskSlot());
      }
      for(InputSlot slot : allSlots){
        // Only connected input slots carry a link.
        if(slot.getConnectedSlot()!=null){
          currentL = slot.getLink();
          double dist1=currentL.distance(x,y); 
          // Using <= lets a later link at the same distance replace an earlier one. Returns null
          // when no link lies within MOUSE_PRECISION.
          if( dist1 <= dist ){
            closest = currentL;
            dist = dist1;
          }
        }
      }
    }
    return closest;	
  }
  
  // ====================
  // Loading and saving files
  // ====================

  /**
   * @return True if there is no file yet where to save the graph
   */
  private boolean firstSave(){
    if(_filename == null){
      return true;
    }
    return false;
  }

  /**
   * Sets the filename, renames the frame graph if needed and clears the modification flag
   * @param filename
   */
  private void setFileName(File filename) {
    // Only a different file renames the graph and its frames; the modified flag is cleared either
    // way.
    if (!filename.equals( _filename )) {
      _filename = filename;
      _name = getFileBasename(filename.getName());
      renameFrame();
    }
    setModified(false);
  }
  
  /**
   * @return The file of the graph
   */
  public final File getFileName(){
    return _filename;
  }

  /**
   * Saves the graph using the current filename if any or create a dialog instead 
   * to save and specify the file when this graph doesn't have an original file
   * already specified
   */
  public final void save() {
    if (firstSave()) {
      saveAs();
    } 
    else {
      saveGraph( getFileName() );
    }
  }

  /**
   * Saves the graph specifying a new file
   */
  public final void saveAs() {
    String currentDir = Workspace.getCurrentDir();          
    File currentFileName = new File(currentDir);        
    JFileChooser fileChooser = new JFileChooser(currentFileName);
    fileChooser.setDialogType( JFileChooser.SAVE_DIALOG );
    fileChooser.setDialogTitle( Ariane.getString("FileChooser.titleSaveGraph") );
    FileFilter filter = new FileFilter() {
      public boolean accept( File file ) {
        String fname = file.getName();
        if(fname.endsWith(".aws") || file.isDirectory()){
          return true;
        }
        return false;
      }
      public String getDescription(){
        return "Ariane (*.aws)";
      }
    };
    fileChooser.setFileFilter(filter);
    int returnVal=fileChooser.showSaveDialog(this);

    // If the user wants save the file we update the current directory and append '.aws' to it.
    if (returnVal==JFileChooser.APPROVE_OPTION) {
      File theFile=fileChooser.getSelectedFile();
      if(theFile!=null){
        String fullFileName=fileChooser.getSelectedFile().getPath();
        // Example: "project" becomes "project.aws", while "project.aws" is kept.
        if(!fullFileName.endsWith(".aws")){ 
          fullFileName += ".aws";        
        }
        theFile=new File(fullFileName);
        // Check if the file already exists
        if (theFile.exists()) {
          int answer=JOptionPane.showConfirmDialog(Ariane.getWorkspace(),Ariane.getString("Workspace.dialog.message.part1")+theFile.getName()+Ariane.getString("Workspace.dialog.message.part2"),Ariane.getString("Workspace.dialog.title"),JOptionPane.YES_NO_OPTION);
          // Don't want to override existing file
          if(answer==JOptionPane.NO_OPTION){
            return;
          }
        }
        // Save the graph in the file
        saveGraph( theFile );
        currentDir = fileChooser.getSelectedFile().getParent();
        Ariane.getWorkspace().addRecentProjects( theFile.getAbsolutePath() );
        Workspace.setCurrentDir( currentDir );
      }
    }
  }
  
  private void saveGraph( File file ){
    try {
      final XMLFileOutputStream out = new XMLFileOutputStream( file, null );
      out.write( getXML(file) );
      out.close();
      // The file name and the modified flag change only after the write succeeded. A failure
      // leaves both as they were and prints an error.
      setFileName( file );
      Ariane.getWorkspace().printSystemMessage(getFileName() + Ariane.getString("Workspace.saving.success"));
    }
    catch( IOException ex ){
      Ariane.getWorkspace().printErrorMessage( Ariane.getString("Workspace.saving.error1") + getName() + " " + ex.getLocalizedMessage() );
    }
  }

  /**
   * Items are written before connections, the order setXML and pasteSelectedItems read them back.
   */
  public final XMLElement getXML(File file) throws IOException {
    XMLElement element=null;
    if(_isRoot)
      element = new XMLElement("Graph");
    else
      element = new XMLElement("SubGraph");
    XMLElement items = new XMLElement("ItemList");
    for (GraphItem item : _graphItems) {
      items.addChildren(item.save(file));
    }
    
    XMLElement connections = new XMLElement("ConnectionList");
    for (GraphItem item : _graphItems) {
      connections.addChildren(item.saveSlots());
    }

    element.addChildren(items);
    element.addChildren(connections);
    return element;  
  }

  public final void setXML(List<XMLElement> xmlTree) throws IOException{
    List<XMLElement> xmlSubTree=null;
    boolean found=false;
    if(!_isRoot){
      for(XMLElement element : xmlTree){
    	// Older French tag names are accepted alongside the English ones. A subgraph uses the
    	// first SubGraph element among the given siblings.
    	if(element.getName().equalsIgnoreCase("SubGraph") || element.getName().equalsIgnoreCase("SousGraphe")){
          xmlSubTree = element.getChildren();
          found=true;      
          break;
    	}
      }
    }
    else{
      // A root expects its graph element as the first child of the first element. Anything else
      // returns without loading.
      xmlSubTree = xmlTree.get(0).getChildren();
      if(xmlSubTree.get(0).getName().equalsIgnoreCase("Graph") || xmlSubTree.get(0).getName().equalsIgnoreCase("Graphe")){
        xmlSubTree = xmlSubTree.get(0).getChildren();
        found=true;
      }
    }
    
    if(!found){
      return;
    }
    
    for(XMLElement element : xmlSubTree){
      if (element.getName().equalsIgnoreCase("ItemList") || element.getName().equalsIgnoreCase("ListeElements")){
        // Loaded with false, whereas paste passes true.
        GraphItem.load(this, element.getChildren(),false);
      }
      else if (element.getName().equalsIgnoreCase("ConnectionList") || element.getName().equalsIgnoreCase("ListeConnexions")){
        Slot.load(this, element.getChildren());	  
      }
    }
    // Called once, after both lists are loaded.
    _undoRedoManager.cancelCurrentActionEdition();
  }

  // ====================
  // Auto scroll
  // ====================

  public final Insets getAutoscrollInsets(){                                      
    Dimension size = getSize();
    Rectangle rect = getVisibleRect();    
    // Insets measured from the component edges put the autoscroll zone in a 45-pixel band inside
    // the visible rectangle. Example: a component 1000 tall with the view at y 200 and height 400
    // gives a top inset of 245 and a bottom inset of 445.
    return new Insets(rect.y+AUTO_SCROLL_MARGIN, rect.x+AUTO_SCROLL_MARGIN, size.height - rect.y - rect.height+AUTO_SCROLL_MARGIN, size.width - rect.x - rect.width+AUTO_SCROLL_MARGIN);
  }

  public final void autoscroll(Point location){
    int top =0, left = 0, bottom = 0, right = 0;
    Dimension size = getSize();
    Rectangle rect=getVisibleRect();
    int bottomEdge=rect.y+rect.height;
    int rightEdge=rect.x+rect.width;
    
    // Scrolls 45 pixels toward each edge the pointer is within 45 pixels of, only when content
    // lies beyond that edge.
    if (location.y-rect.y <= AUTO_SCROLL_MARGIN && rect.y > 0) {
      top=AUTO_SCROLL_MARGIN;
    }
    if (location.x-rect.x <= AUTO_SCROLL_MARGIN && rect.x > 0) {
      left=AUTO_SCROLL_MARGIN;
    }
        
    if (bottomEdge-location.y <= AUTO_SCROLL_MARGIN && bottomEdge < size.height) {
      bottom=AUTO_SCROLL_MARGIN;
    }        
    if (rightEdge-location.x <= AUTO_SCROLL_MARGIN && rightEdge < size.width) {
      right=AUTO_SCROLL_MARGIN;
    }      
    rect.x+=right-left;
    rect.y+=bottom-top;  
    scrollRectToVisible(rect);
  }

  // ====================
  // Undo/Redo management
  // ====================

  /**
   * Add a new action in the list of the undoable/redoable actions.
   * @param action The new undoable/redoable action
   */	    
  public final void validateAction(UndoableEdit action) {
    _undoRedoManager.validateAction(action);
  }
  
  /**
   * Start a sequence of associated actions that should be undone/redone together.
   *
   * The sequence must be closed calling endActionEdition.
   */      
  public final void  startActionEdition(){
    _undoRedoManager.startActionEdition();
  }

  /**
   * Close the sequence that has been started by calling startActionEdition.
   */
  public final void endActionEdition(){
    _undoRedoManager.endActionEdition(this);
  }
  
  /**
   * @return true if the last action can be undone
   */
  public final boolean canUndo(){
    return _undoRedoManager.canUndo();
  }

  /**
   * @return true if the last action can be redone
   */
  public final boolean canRedo(){
    return _undoRedoManager.canRedo();
  }

  /**
   * Undo last operation that modifies graph
   */
  public final void undo() {
    _undoRedoManager.undo();
  }

  /**
   * Redo last undo operation
   */
  public final void redo() {
    _undoRedoManager.redo();
  }
   
  // ====================
  // Private classes
  // ====================

  /**
   * Abstracts the representation of the dragging selection to be drawn
   */
  private final class DraggingSelection{
	  
    private final Rectangle _selectionRectangle;
    private final Point _offset;
    private final Point _location;

    public DraggingSelection(Rectangle rectangle, Point xycoord){
      _selectionRectangle=rectangle;
      // Offset from the mouse to the selection's top-left, kept for the whole drag.
      _offset = new Point(rectangle.x-xycoord.x, rectangle.y-xycoord.y);
      _location=rectangle.getLocation();
    }

    public Point getOriginLocation(){ 
      return _selectionRectangle.getLocation();
    }

    public Point getOffset(){
      return _offset;
    } 

    public Point getLocation(){
      return _location;
    }

    /**
     * Returns the step from the stored location to newOrigin and then stores newOrigin, so
     * successive calls give increments, not totals. Example: stored (40,40) and newOrigin (60,70)
     * give (-20,-30), and (60,70) is stored.
     */
    public Point getTranslation(Point newOrigin){
      Point translation = new Point();
      translation.x=_location.x;
      translation.y=_location.y;
      _location.x=newOrigin.x;
      _location.y=newOrigin.y;
      translation.x -= newOrigin.x;
      translation.y -= newOrigin.y;
      return translation;
    }
  }

  /**
   * A rubber band box which spans from the start point (startX, startY) to the current mouse point.
   */
  private final class RubberBandBox {
    private final int _startX;
    private final int _startY;
    private final Rectangle _currentBox = new Rectangle();
    /**
     * Gray at 30% opacity, so items under the box stay visible.
     */
    private final Color SHADOW_COLOR=new Color(0.4f, 0.4f, 0.4f, 0.3f);
    
    /**
     * Constructs the rubber band box
     */
    public RubberBandBox(int x, int y){
      _startX = x;
      _startY = y;
    }
   
    /**
     * Erase the shadow on the screen when moving [or we drop the mouse]
     */
    private void erase() {
      repaint();
    }

    /**
     * Displays the shadow on the screen when reshaping the frame with the mouse
     */
    private void paint(Graphics graphicContext){
      Color savedColor=graphicContext.getColor();
      graphicContext.setColor(SHADOW_COLOR);
      graphicContext.fillRect(_currentBox.x, _currentBox.y, _currentBox.width, _currentBox.height);
      graphicContext.setColor(savedColor);
    }

    /**
     * Gets whether or not the rubber band box contains a given rectangle.
     */
    public boolean contains(Rectangle rectangle) {
      return _currentBox.contains(rectangle);
    }

    /**
     * Called when the mouse is dragged to move the rubber band box.
     */
    public void move(Point xycoord) {
      int width=Math.abs(_startX-xycoord.x);
      int height=Math.abs(_startY-xycoord.y);
      int x=Math.min(_startX,xycoord.x);
      int y=Math.min(_startY,xycoord.y);
      // The box is updated only when its size changes.
      if ( _currentBox.width != width || _currentBox.height != height ) {
        _currentBox.x = x;
        _currentBox.y = y;
        _currentBox.width = width;
        _currentBox.height = height;
        // Scrolling targets a point 45 pixels above and left of the pointer.
        Rectangle rectangle = new Rectangle(xycoord.x-45,xycoord.y-45,1,1);
        scrollRectToVisible(rectangle);
        repaint();
      }
    }
  }
  
  // ====================
  // Elastic connection
  // ====================
  
  public final void startElasticConnection(int x, int y) {
    _ongoingConnection = new OngoingConnection(this, x, y);
  }
  
  public final void stopElasticConnection() {
	  _ongoingConnection = null;
	  repaint();  // erase the last elastic line
  }

  /**
   * Requires startElasticConnection first; without it _ongoingConnection is null.
   */
  public final void drawElasticConnection(Point coordinate){
    _ongoingConnection.drawConnectionThread(this, coordinate);
  }
}
