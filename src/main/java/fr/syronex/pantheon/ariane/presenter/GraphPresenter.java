package fr.syronex.pantheon.ariane.presenter;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.graph.command.AddItemEdit;
import fr.syronex.pantheon.ariane.graph.command.MoveItemEdit;
import fr.syronex.pantheon.ariane.graph.command.MoveLinkEdit;
import fr.syronex.pantheon.ariane.graph.command.RemoveItemEdit;
import fr.syronex.pantheon.ariane.model.graph.GraphModel;
import fr.syronex.pantheon.ariane.model.graph.ThreadDirectoryExecution;
import fr.syronex.pantheon.ariane.model.graph.ThreadGraphExecution;
import fr.syronex.pantheon.ariane.model.graph.element.CompositeItem;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.LoaderItem;
import fr.syronex.pantheon.ariane.model.graph.element.SaverItem;
import fr.syronex.pantheon.ariane.model.graph.element.VirtualItem;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.InputMaskSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.LinkModel;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputResultSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.SlotModel;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.view.graph.GraphView;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * Building blocks of graph and subgraph items. Handles the selection, the links, the history and
 * various graph-related commands; the GraphView draws the graph and takes the mouse and key events.
 */
public abstract class GraphPresenter
{
  // ====================
  // Private and protected fields
  // ====================

  private static final double MOUSE_PRECISION = 8.0;

  /**
   * Shown as the frame title by renameFrame.
   */
  private String _name;
  private boolean _isAlive = true;
  /**
   * Static, so one running flag serves all graphs.
   */
  private static boolean _isRunning;
  /**
   * Only the root's field is used, because setCurrentProcess and stopExecution both go through
   * getRoot().
   */
  private Process _currentProcess;

  private final GraphModel _graphModel;
  private final GraphView _graphView;

  /**
   * Kept in selection order, so getFirstSelectedItem returns the earliest item still selected.
   */
  private final List<GraphItemModel> _selectedItems = new LinkedList<GraphItemModel>(); 
  /**
   * Null when no drag is under way. The first dragSelection event sets it and dropSelection clears
   * it.
   */
  private DraggingSelection _draggingSelection;
  private final UndoRedoManager _undoRedoManager = new UndoRedoManager();

  // ====================
  // Constructor(s)
  // ====================

  /**
   * Constructs a graph presenter over the given model, with its own view.
   */
  protected GraphPresenter(GraphModel graphModel) {
    _graphModel = graphModel;
    // The view gets this presenter before any subclass constructor has run, so subclass fields are
    // still unset while the view is built.
    _graphView = new GraphView(this);
  }

  public final GraphModel getModel() {
    return _graphModel;
  }

  public final GraphView getView() {
    return _graphView;
  }

  /**
   * Disconnects every link of the slot as one undoable group.
   */
  public final void disconnectSlot( SlotModel incoming ) {
    startActionEdition();
    // Each link removed inside the group becomes part of one undo step.
    incoming.disconnectAll();
    endActionEdition();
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
  public abstract boolean close();

  /**
   * Dispose of this graph. Use close() to close the graph with confirmation.
   * Empties the graph from its items and edits.
   */
  public final void dispose() {
    // Cleared first so that setModified calls made while the items are torn down no longer reach
    // the workspace.
    _isAlive = false;
    _graphModel.dispose(); // delete graph items and connections, remove their references
    // The history goes too, because its edits refer to items the model no longer holds.
    _undoRedoManager.discardAllEdits();
    unSelectAll();
  }

  /**
   * @return false once the graph has been disposed
   */
  public final boolean isAlive() {
    return _isAlive;
  }

  /**
   * close the frame associated with this graph (Display node in workspace tree)
   */
  public final void closeFrame() {
    // Subgraph frames are closed depth-first before this graph's own frame is removed.
    for (GraphItemModel item : getListOfGraphItems()) {
      if (item instanceof CompositeItem) {
        ((CompositeItem)item).getSubGraph().closeFrame();
      }
    }
    // Runs after every subgraph frame has been removed.
    Ariane.getPresenter().removeGraph(this);
  }

  /**
   * Change frame title (internal frame name from workspace tree)
   */
  public final void renameFrame() {
    // Subgraph frames are renamed first, each under its own current name.
    for (GraphItemModel item : getListOfGraphItems()) {
      if (item instanceof CompositeItem) {
        ((CompositeItem)item).getSubGraph().renameFrame();
      }
    }
    Ariane.getPresenter().renameGraph(this, _name);
  }

  /**
   * Checks whether the frame can be closed.
   * The view asks the user the 'save/close/cancel' question
   * @return true if the graph can be closed, false otherwise
   */
  protected final boolean isCloseConfirmed() {
    return _graphView.isCloseConfirmed();
  }

  public abstract GraphItemModel getSuperGraphItem();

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
	  return _graphModel.getIdentifier();
  }

  public final int getNextItemIdentifier() {
	  return _graphModel.getNextItemIdentifier();
  }

  /**
   * This method is useful to track graph modifications 
   */
  public abstract void setModified(boolean value);

  /**
   * Returns true if this graph is the root one (it is NOT a subgraph), false otherwise
   */
  public abstract boolean isRoot();
  
  public abstract GraphPresenter getRoot();

  /**
   * Returns the live list, so callers that change it change the graph.
   */
  public final List<GraphItemModel> getListOfGraphItems() {
    return _graphModel.getListOfGraphItems();
  }

  /**
   * Consumes the given list from its front, so passing the selection list leaves it empty. All
   * removals form one undoable group.
   */
  private void deleteItems( List<GraphItemModel> litems ) {	  
    startActionEdition();
    while(!litems.isEmpty()){
      // Taking from the front makes the removal order equal the list order.
      final GraphItemModel item = litems.remove(0);
      removeItemFromGraph( item, true );
    }
    endActionEdition();
  }

  public final void deleteItem(GraphItemModel item) {
    startActionEdition();
    removeItemFromGraph( item, true );
    endActionEdition();
  }

  /**
   * Adds the item made from a tree item at a point of the visible area of the graph.
   */
  public final void addItemAtRelativePosition(TreeItem treeItem, Point xycoord) {
    Point viewPosition = _graphView.getViewPosition();
    // The point is relative to the visible area. Example: view at (200,100) and point (30,40)
    // place the item at (230,140).
    addItemAtAbsolutePosition(treeItem, new Point(viewPosition.x+xycoord.x, viewPosition.y+xycoord.y));
  }

  /**
   * Adds the item made from a tree item at a point of the graph, as one undoable action, and
   * selects it. A tree item that makes no graph item adds nothing.
   */
  public final void addItemAtAbsolutePosition(TreeItem treeItem, Point xycoord) {
    // Null, for instance, for a subroutine of unknown type or one whose item constructor throws
    // IOException.
    final GraphItemModel newItem = treeItem.createGraphItem(this);
    if(newItem!=null){
      startActionEdition();
      addItemAtAbsolutePosition(newItem, xycoord, true);
      endActionEdition();	    
      // validate() lays out the new component before it is selected and given focus.
      _graphView.validate();
      unSelectAll();
      addInSelection(newItem,false);
      newItem.getView().requestFocusInWindow();
    }
  }

  /**
   * Add a graph item to the graph and make it visible to the end user.
   */
  public final void addItemAtAbsolutePosition(GraphItemModel item, Point xycoord, boolean historical) {
    // Z-order 0 places the new item above all other children. With historical true, the addition
    // is recorded for undo.
    _graphModel.add(item);
    _graphView.addElement( item.getView(), xycoord );
    if(historical){
      validateAction(new AddItemEdit(this, item));
    }
  }

  /**
   * Removes a graph item, recording an undoable edit if 'historical' is true
   */
  public final void removeItemFromGraph(GraphItemModel item, boolean historical) {
    // The item leaves the container and the item list before item.remove(); the edit is recorded
    // last.
    _graphView.remove(item.getView());
    // remove the item from the graph
    _graphModel.remove(item);
    item.remove();
	if(historical){
      validateAction(new RemoveItemEdit(this, item));
    }
    _graphView.repaint();
  }

  /**
   * Moves a graph item to a given position, recording an undoable edit if 'historical' is true.
   */
  public final void moveItem(GraphItemModel item, Point loc, boolean historical) {
	// The edit must be built before setLocation, because it reads the old location from the item.
	if(historical){	
	  validateAction(new MoveItemEdit(this, item, item.getLocation(), loc));
	}
    item.setLocation(loc);
    // revalidate, not only repaint, so the view lays itself out again for the new position.
    _graphView.revalidate();
  }
  
  /**
   * The translation is subtracted, so Point(1,0) moves each item one pixel left: an item at (10,5)
   * goes to (9,5). Each move is recorded, so callers wrap this in one edit group.
   */
  public final void moveItems(List<GraphItemModel> litems, Point translation) {
    for (GraphItemModel item : litems) {
      Point xy = item.getLocation();
      xy.translate(-translation.x,-translation.y);     
      moveItem(item,xy, true);
    }
    _graphView.repaint(); 
  }
  
  /**
   * Items already sit where the drag left them, so this only records one edit per item. Each start
   * point is rebuilt as the current location plus (from - to). Example: from (10,10) to (40,25),
   * an item now at (70,55) is recorded as moved from (40,40).
   */
  public final void moveItems(List<GraphItemModel> litems, Point from, Point to) {
    Point translation = new Point(from.x-to.x,from.y-to.y);
    for (GraphItemModel item : litems) {
      Point origin = new Point(item.getLocation().x+translation.x, 
                               item.getLocation().y+translation.y);
      // Each edit joins the current group. moveSelection(Point, Point) opens and closes that group
      // around this call.
      validateAction(new MoveItemEdit(this, item, origin, item.getLocation()));
    }
    _graphView.repaint(); 
  }
    
  /**
   * The link was already moved while dragging; this only records the edit from the press point to
   * the release point, as its own group.
   */
  public final void moveLink(LinkModel link, Point from, Point to) {
    startActionEdition();
	validateAction(new MoveLinkEdit(this, link, from, to));
    endActionEdition();
  }

  // ==================== 
  // Execution methods
  // ====================

  /** 
   * @return true if the graph is modified
   */
  public abstract boolean isModified();

  /**
   * Reset all items in graph and reset their mode
   */
  public void resetAll() {
    _graphModel.resetAll();
  }

  public void resetSelectedItems() {
    for( GraphItemModel gi : _selectedItems ){
      gi.resetAll();
    }
  }

  /**
   * The process is kept by the root graph, so that stopping the root also stops an operator that
   * runs inside one of its sub-graphs.
   */
  public final void setCurrentProcess( Process process ){
    // Called from a subgraph, this still stores the process in the root graph.
    getRoot()._currentProcess = process;
  }
  
  /**
   * Stops all items from latest execution. Updates Workspace execution button state.
   */
  public final synchronized void stopExecution() {
    // The running flag is static, so every caller of isExecutionRunning sees the stop, whichever
    // graph started the run.
    _isRunning = false;
    Ariane.getPresenter().setExecution(false);
    final Process process = getRoot()._currentProcess;
    if( process != null ) {
      // Only the last process set is destroyed. One that was replaced earlier is no longer held
      // here.
      process.destroy();
    }
  }

  public static final boolean isExecutionRunning() {
    return _isRunning;
  }
  
  /**
   * Launches the calculations of the selected items in a separate thread
   */
  public final void startExecution() {
    // With an empty selection this only warns and starts nothing.
    if( _selectedItems.isEmpty() ){
      Ariane.getPresenter().printWarning( ArianeSettings.getString("Graph.execution.warning1") );
    }
    else{
      // Set before the thread starts, so isExecutionRunning already reads true when the thread
      // begins.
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
    // Checked before new File, which throws NullPointerException on a null path.
    if (loader.getBinary() == null) {
      Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Graph.execution.error1") + loader.getName() + "(" + loader.getId() + ")");  
      return;
    }
    File loaderFile = new File( loader.getBinary() );
    if( loaderFile==null || !loaderFile.exists() ){
      Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Graph.execution.error1") + loader.getName() + "(" + loader.getId() + ")");  
      return;
    }
    
    /* Depth first traversal.
     * First compute the list of leaf items.
     */
    
    LinkedList<GraphItemModel> graphItems=new LinkedList<GraphItemModel>();
    // The walk follows links upstream through input slots and downstream through outputs, so it
    // covers the whole connected part of the graph around the loader. Visited items are skipped,
    // so cycles end. An item counts as a leaf when none of its outputs is connected, and only
    // leaves go to the execution thread.
    LinkedList<GraphItemModel> visitedItems=new LinkedList<GraphItemModel>();
    LinkedList<GraphItemModel> stack=new LinkedList<GraphItemModel>();
    stack.add(loader);
        
    while (!stack.isEmpty()) {
      // Taking from the end makes the list a stack, so the walk is depth-first.
      GraphItemModel item=stack.removeLast();
      // Check this item has not already been visited
      if (visitedItems.contains(item)) continue;         
      visitedItems.add(item);
      boolean lastItem=true;
      // Follow the items connected to the parameter slots
      for (ParameterSlot slot : item.getInputParameterSlots()) {
        if (slot.isConnected()) {
          GraphItemModel neighbour=slot.getConnectedSlot().getGraphItem();
          stack.add(neighbour);
        }
      }
      // Follow the items connected to the data slots
      for (InputDataSlot slot : item.getInputDataSlots()) {
        if (slot.isConnected()) {
          GraphItemModel neighbour=slot.getConnectedSlot().getGraphItem();
          stack.add(neighbour);
        }
      }       
      // Follow the item connected to the mask slot
      InputMaskSlot maskSlot=item.getInputMaskSlot();
      if (maskSlot!=null &&maskSlot.isConnected()) {
        GraphItemModel neighbour=maskSlot.getConnectedSlot().getGraphItem();
        stack.add(neighbour);
      }
      for (OutputDataSlot slot : item.getOutputDataSlots()) {
        if (slot.isConnected()) {
          lastItem=false;
          for (InputSlot neighbourSlot : slot.getConnectedSlots()) {
            // Only targets whose slot reports a connection are followed.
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
      // Leaves are listed in the order the walk first reaches them.
      if (lastItem) {
        graphItems.add(item);
      }
    }
       
    /*
     * Collect items of type SaverItem together with their file references.
     */
        
    final HashMap<SaverItem,File> saverDirectories=new HashMap<SaverItem,File>();
    // Execution stops before starting if any leaf saver's file has no existing parent directory.
    for (GraphItemModel item : graphItems) {
      if (item instanceof SaverItem) {
        File saverFile = new File( item.getBinary() );
        // A bare name such as "out.pgm" has no parent file and stops execution here.
        if ( saverFile==null || saverFile.getParentFile()==null || !saverFile.getParentFile().exists() ) {
          Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Graph.execution.error1") + item.getName()+ "(" + item.getId() + ")");  
          return;
        }
        // Savers that are not leaves get no entry in the map.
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
        // Subfolders are never included.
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
      Ariane.getPresenter().printErrorMessage(ArianeSettings.getString("Graph.execution.error2") + loaderFile.getParent());  
      return;
    }
    
    // Files run in the natural order of File paths.
    Arrays.sort(files);
    
    // Set only after every check has passed. Each early return leaves the flag as it was.
    _isRunning = true;
    ThreadDirectoryExecution thread = new ThreadDirectoryExecution( graphItems, loader, loaderFile, files, saverDirectories );
    thread.start();
  }

  /**
   * output is a zero-based index; items with fewer outputs are skipped.
   */
  public final void displayOutputs(int output) {
    for (GraphItemModel x : _selectedItems) {      
      // Selected items with too few outputs are skipped without a message.
      if(x.getOutputDataSlots().size()>output){
        x.getOutputDataSlots().get(output).getPresenter().displayDataFileContents();
      }
   }
  }
  
  /**
   * Asks the view to lay out the graph again, after items changed their size or name.
   */
  public final void revalidate() {
    _graphView.revalidate();
    _graphView.repaint();
  }

  /**
   * Synchronizes file-based items with the file system (when the graph gets the focus).
   */
  public final void synchronizeItemFilesWithSystemFiles() {
    _graphModel.synchronizeItemFilesWithSystemFiles();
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
    for( GraphItemModel item : getListOfGraphItems() ){
      if( !(item instanceof VirtualItem) ){
        addInSelection( item, true );
      }
    }
  }

  /**
   * Implements the 'unselect all' command
   */
  public final void unSelectAll() {
    for( GraphItemModel gi : _selectedItems ) {
      // Each item is unmarked before the list is cleared, so none keeps its selected state.
      gi.setSelected(false);
    }
    _selectedItems.clear();
    _graphView.resetCurrentSelection();
  }

  /**
   * Selects 'item' and unselects all other items
   */  
  public final void selectItem( GraphItemModel item ){
    unSelectAll();
    // Unlike selectAll, this also selects virtual items.
    _selectedItems.add( item );
    item.setSelected( true );
  }

  public final GraphItemModel getFirstSelectedItem() {
    if( !_selectedItems.isEmpty() ){
      return _selectedItems.get(0);
    }
    return null;
  }
  
  public final boolean isSelectedItemsEmpty() {
    return _selectedItems.isEmpty();
  }

  /**
   * Selects the 'item' in the graph and add it to the selection list
   * @param shift true if the shift key is pressed (in this case the selection list isn't cleared)
   */
  public final void addInSelection( GraphItemModel item, boolean shift ) {
    // With shift the item's selection is toggled; without shift it becomes the only selected item.
    if( shift ){	
      if (item.isSelected()){
        // The item leaves the list and is unmarked together, so the list and the items' flags
        // agree.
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
    for(GraphItemModel item : _selectedItems){
      itemcoord = item.getLocation();
      if(itemcoord.x < xs)
        xs = itemcoord.x; 
      if(itemcoord.y < ys)
        ys = itemcoord.y;
      if((item.getView().getWidth()+itemcoord.x) > xe)
        xe = item.getView().getWidth()+itemcoord.x;
      if((item.getView().getHeight()+itemcoord.y) > ye)
        ye = item.getView().getHeight()+itemcoord.y;
    }
    // Width and height span from the smallest start to the largest end over all selected items.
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
      // The first event moves nothing. It only fixes the start bounds and the mouse offset.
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
      // A 10x10 rectangle at the pointer makes the view scroll to follow the mouse.
      _graphView.scrollRectToVisible(new Rectangle(xycoord.x,xycoord.y,10,10));
      // Moved with history off. dropSelection records one edit per item when the drag ends.
      dragSelection( translation );
    }
  }

  /**
   * Turns a finished drag into one undoable group. Returns false when no drag was started.
   */
  public final boolean dropSelection() {    
    if(_draggingSelection != null ){
      // Records the move from the start bounds to the last clamped top-left.
      moveSelection( _draggingSelection.getOriginLocation(), _draggingSelection.getLocation() );
      // Cleared so the next drag event starts a new drag.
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
  
  /**
   * Moves the selection by one step (arrow keys); the translation is subtracted, as in moveItems.
   */
  public final void moveSelection(Point translation) {
    if( _selectedItems.isEmpty() ) return; // nothing to do 
    for(GraphItemModel item : _selectedItems ){
      // Left and up are refused for the whole selection as soon as one item touches the edge.
      // This keeps the items' relative positions and never produces a negative coordinate.
      // Right and down have no bound.
      if((translation.x > 0 && item.getLocation().x == 0) || (translation.y > 0 && item.getLocation().y == 0)){
        return;
      }
    }
    startActionEdition();
    moveItems(_selectedItems, translation);
    endActionEdition();
  }

  /**
   * As in moveItems, the translation is subtracted. Unlike moveItems, nothing is recorded.
   */
  private void dragSelection(Point translation) {
    Iterator<GraphItemModel> current = _selectedItems.iterator();
    while( current.hasNext() ) {
      final GraphItemModel item = current.next();
      Point xy = item.getLocation();
      xy.translate(-translation.x,-translation.y);
      moveItem(item,xy,false);
    }
    _graphView.repaint();
  }

  public final void deleteSelectedItems() {
    // A copy is emptied, so unSelectAll still unselects the deleted items (undo brings them back).
    deleteItems( new ArrayList<GraphItemModel>( _selectedItems ) );
    unSelectAll();
  }
  
  /**
   * Items are saved with a null file, and only connections of selected items are copied. Returns
   * null on IOException.
   */
  public final XMLElement copySelectedItems(){
    try{
      // This is the layout pasteSelectedItems reads back: ClipBoard holding an ItemList and then a
      // ConnectionList, with names matched ignoring case.
      XMLElement element = new XMLElement("ClipBoard");
      XMLElement items = new XMLElement("ItemList");
      for(GraphItemModel item : _selectedItems){
        items.addChildren(item.convertToXML(null));
      }

      XMLElement connections = new XMLElement("ConnectionList");
      for(GraphItemModel item : _selectedItems){
        connections.addChildren(item.convertSlotsToXML());
      }

      element.addChildren(items);
      element.addChildren(connections);
      return element;
    }
    catch (IOException e){}
    return null;
  }

  /**
   * The items are read within the current read/paste session (Presenter.createItemsFromClipboard
   * opens a new one), so their connections bind to the pasted items only.
   */
  public final void pasteSelectedItems(XMLElement clipBoard){
    try{
      startActionEdition();      
      List<GraphItemModel> items = new ArrayList<GraphItemModel>();
      for (XMLElement element : clipBoard.getChildren()){
        if (element.getName().equalsIgnoreCase("ItemList")){
          // Replaces the list, so with several ItemList elements only the last one is placed.
          items =  GraphModel.createFromXML(this, element.getChildren());
          if(!items.isEmpty()){
            // Component.getLocation returns a new Point, so lowering min does not move the first
            // item.
            Point min = items.get(0).getLocation();
            // Compute the top-left bound of the pasted items
            for( GraphItemModel item : items ){
              Point point = item.getLocation();
              if(point.y < min.y)
                min.y = point.y;
              if(point.x < min.x) 
                min.x = point.x;
            }
            // Place the pasted items 5 pixels inside the visible area
            Point viewPosition = _graphView.getViewPosition(); 
            // Example: view at (200,100) and top-left (30,50) give (175,55), so the item at
            // (30,50) lands at (205,105).
            Point translation = new Point(viewPosition.x+5-min.x,viewPosition.y+5-min.y);
            for (GraphItemModel item : items) {
              Point coordinates = item.getLocation();
              coordinates.translate(translation.x,translation.y);
              item.setLocation(coordinates);
            }
          }
        }
        else if (element.getName().equalsIgnoreCase("ConnectionList")){
          // Connections are read after the items because copySelectedItems writes ItemList before
          // ConnectionList.
          SlotModel.createFromXML(_graphModel, element.getChildren());
        }
      }
      unSelectAll();
      for(GraphItemModel item : getListOfGraphItems()){
        // Only items of the current paste session are selected, which marks exactly the pasted
        // items. Virtual items are left out, as in selectAll.
        if(item.isInSameReadPasteSession() && !(item instanceof VirtualItem) ){
          addInSelection(item, true);
        }
      }
      endActionEdition(); 
      _graphView.revalidate();
      // Scrolls to the bounds of the pasted selection. With nothing selected, these bounds start
      // at the 100000 seeds of getSelectedRectangle.
      _graphView.scrollRectToVisible(getSelectedRectangle());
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
  public final LinkModel detectLink(int x, int y){
    LinkModel closest = null;
    LinkModel currentL;
    // Starts at MOUSE_PRECISION, so a link more than 8 pixels away is never picked.
    double dist = MOUSE_PRECISION;
    for ( GraphItemModel currentGI : getListOfGraphItems() ){
      // Links are found from their input ends only, where a slot holds one link, so each link is
      // measured once.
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
          double dist1=currentL.getView().distance(x,y); 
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
   * @return The file of the root graph, null when it was never saved
   */
  public final File getStorageFile(){
    // A subgraph has no file of its own and uses the root's file.
    return getRoot().getModel().getStorageFile();
  }

  /**
   * @return The folder of the file of the root graph, against which relative item file names are
   * resolved; null when the graph has no file yet.
   */
  public final String getDirectoryName(){
    File file = getStorageFile();
    if(file == null){
      return null;
    }
    // getAbsoluteFile comes first, so a relative file name still yields its folder.
    return file.getAbsoluteFile().getParent();
  }

  /**
   * Saves the graph using the current filename if any or create a dialog instead 
   * to save and specify the file when this graph doesn't have an original file
   * already specified
   */
  public abstract void save();

  /**
   * Saves the graph specifying a new file
   */
  public abstract void saveAs();

  /**
   * Asks the user for a file to save the graph in, null when cancelled.
   */
  protected final File askForFilename(File file) {
    return _graphView.askForFilename(file);
  }
  
  /**
   * Writes the graph in the file.
   */
  protected final void save( File file ){
    try {
      _graphModel.save(file);
      // The file name and the modified flag change only after the write succeeded. A failure
      // leaves both as they were and prints an error.
      setModified(false);
      Ariane.getPresenter().printSystemMessage(file + ArianeSettings.getString("Workspace.saving.success"));
    }
    catch( IOException ex ){
      Ariane.getPresenter().printErrorMessage( ArianeSettings.getString("Workspace.saving.error1") + getName() + " " + ex.getLocalizedMessage() );
    }
  }

  /**
   * Builds the items and connections of the graph from the XML tree read from a file.
   */
  public final void createFromXMLTree(List<XMLElement> xmlTree) throws IOException{
    // An IOException from the model skips both the history reset and setModified.
    _graphModel.createFromXMLTree(xmlTree, this);
    // Called once, after both lists are loaded.
    _undoRedoManager.clearCurrentListOfActions();
    // Building the items and links marks the graph modified; a graph just read from its file is
    // not. A sub-graph shares the flag of its root, which may hold real changes (a paste).
    if(isRoot()){
      setModified(false);
    }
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
   * Records one action on its own, as one undoable/redoable group.
   * @param action The new undoable/redoable action
   */
  public final void validateOneAction(UndoableEdit action) {
    startActionEdition();
    validateAction(action);
    endActionEdition();
  }

  /**
   * Start a sequence of associated actions that should be undone/redone together.
   *
   * The sequence must be closed calling endActionEdition.
   */      
  public final void  startActionEdition(){
    // Every call must be matched by endActionEdition. Each method here opens and closes its own
    // group.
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
    // Undoing changes the graph as much as the edit did.
    setModified(true);
  }

  /**
   * Redo last undo operation
   */
  public final void redo() {
    _undoRedoManager.redo();
    setModified(true);
  }
   
  // ====================
  // Private classes
  // ====================

  /**
   * Abstracts the representation of the dragging selection to be drawn
   */
  private final class DraggingSelection{
	  
    /**
     * Holds the bounds when the drag began. It is never changed afterwards.
     */
    private final Rectangle _selectionRectangle;
    private final Point _offset;
    private final Point _location;

    public DraggingSelection(Rectangle rectangle, Point xycoord){
      _selectionRectangle=rectangle;
      // Offset from the mouse to the selection's top-left, kept for the whole drag.
      _offset = new Point(rectangle.x-xycoord.x, rectangle.y-xycoord.y);
      // Rectangle.getLocation returns a new Point, so updating _location leaves the start bounds
      // unchanged.
      _location=rectangle.getLocation();
    }

    public Point getOriginLocation(){ 
      // Returns a new Point on each call, built from the unchanged start bounds.
      return _selectionRectangle.getLocation();
    }

    public Point getOffset(){
      return _offset;
    } 

    public Point getLocation(){
      // Returns the live point, which getTranslation updates.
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
}
