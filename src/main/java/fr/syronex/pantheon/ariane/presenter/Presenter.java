package fr.syronex.pantheon.ariane.presenter;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.generator.CodeGenerator;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.model.xml.XMLFileInputStream;
import fr.syronex.pantheon.ariane.view.OperatorLibraryPathChooser;
import fr.syronex.pantheon.ariane.view.PropertyPanel;
import fr.syronex.pantheon.ariane.view.UserPreferencesChooser;
import fr.syronex.pantheon.ariane.view.Workspace;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeModel;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeView;
import fr.syronex.pantheon.ariane.view.explorer.OperatorTreeEditor;
import fr.syronex.pantheon.ariane.view.explorer.SubroutineTreeEditor;
import fr.syronex.pantheon.ariane.view.utils.ScriptNameChooser;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Presenter sits between the workspace view and the item tree model. Most public methods only
 * forward to the Workspace it builds.
 */
public final class Presenter
{
    /**
     * Increased at the start of every graph load and every clipboard paste, whether or not that
     * step succeeds. It is static, so all presenters share one counter, read through
     * getCurrentReadOrPasteSessionId.
     */
    private static int _currentReadPasteSession; // read or paste session Ids
    private final Workspace _workspace;
    private final ItemTreeModel _itemTreeModel;

    public Presenter(final ItemTreeModel itemTreeModel)
    {
        super();
        _itemTreeModel = itemTreeModel;
        // The workspace and its tree view receive this presenter before the constructor returns.
        // _itemTreeModel is assigned first, so it is already set when they get the reference.
        _workspace = new Workspace(this, new ItemTreeView(this, itemTreeModel));
    }

    /**
     * @return Id of the current read or paste session.
     */
    public static int getCurrentReadOrPasteSessionId()
    {
        return _currentReadPasteSession;
    }

    public void generatesScriptCodeFromGraph(final GraphPresenter graph)
    {
        // An empty array means no file was chosen, and nothing is generated. Otherwise element 0
        // is used as the script path and element 1 as the language name.
        final String[] chosenFile = ScriptNameChooser.chooseFilename(graph.getName(), CodeGenerator.getAvailableLanguages());
        if(chosenFile.length > 0)
        {
            final CodeGenerator generator = CodeGenerator.createCodeGeneratorFromLanguage(new File(chosenFile[0]), chosenFile[1]);
            generator.generate(this, graph.getListOfGraphItems());
        }
    }

    public boolean generatesScriptCodeFromCurrentGraph(final String scriptFilename, List<String> graphFilenames)
    {
        // The suffix is the text after the last dot and selects the generator: "run.py" gives
        // "py". "Makefile" gives "" because it has no dot, and ".bashrc" gives "" because the dot
        // is at position 0.
        final int suffixPosition = scriptFilename.lastIndexOf('.');
        final String suffix = suffixPosition > 0 ? scriptFilename.substring(suffixPosition+1) : "";
        // constructing the graph in memory
        final GraphPresenter graph = loadGraph(new File(graphFilenames.get(0)));
        final CodeGenerator generator = CodeGenerator.createCodeGeneratorFromSuffix(new File(scriptFilename), suffix);
        // Returns false when no generator matches the suffix, the graph failed to load or the
        // generator reported an error. In the last two cases the error is already printed.
        if((generator != null) && (graph != null))
        {
            return generator.generate(this, graph.getListOfGraphItems());
        }
        return false;
    }
    
    /**
     * Lets the user set the path where the operator library may be found.
     */
    public void chooseOperatorLibrary()
    {
        final OperatorLibraryPathChooser libraryChooser = 
        	new OperatorLibraryPathChooser(UserPreferences.isOperatorLibraryUsed(),
        		ArianeSettings.getLibraryPath());
        libraryChooser.setVisible(true);
        // The library path changes only when the user validated the dialog. Graphs are repainted
        // only if the preference file was written successfully.
        if(libraryChooser.isModificationsValidatedByUser())
        {
            changeOperatorLibraryPath(
            	libraryChooser.isTheLibraryUsed(), 
            	libraryChooser.getOperatorLibraryPath());		
            if(UserPreferences.updateUserPreferenceFile())
            {
                _workspace.repaintAllGraphs();
            }
        }
    }
    /**
     * Opens the Preferences window.
     */
    public void openPreferencesChooser()
    {
        final UserPreferencesChooser preferenceChooser = new UserPreferencesChooser();
        preferenceChooser.setVisible(true);
        if(preferenceChooser.isValidatedByUser())
        {
            // Here the repaint comes before the preference file is written, and the write result
            // is ignored.
            _workspace.repaintAllGraphs();
	        UserPreferences.updateUserPreferenceFile();
	    }
    }    

    /**
     * Restores panes size and location 
     */
    public void restoreSplitPanesLocation()
    {
        _workspace.restoreSplitPanesLocation();
    }
    
    /**
     * Displays a list of graphs in the workspace window.
     * @param graphFilenames List of file containing graphs.
     */
    public void display(final List<String> graphFilenames) 
    {
    	final List<GraphPresenter> graphs = new ArrayList<>();
		for(final String graphFilename: graphFilenames) 
		{
			// A file that fails to load adds null to the list; loadGraph has already printed the
			// error.
			graphs.add(loadGraph(new File(graphFilename)));
        }
        _workspace.display(graphs);
    }
    
    public void initContent()
    {
        _workspace.initContent();
    }
    
    public Workspace getWorkspace()
    {
        return _workspace;
    }

    /**
     * Loads the graph stored in the file and adds it to the workspace
     * @param filename pathname
     */
    public void openFile(final String filename)
    {
        // A file that is already open is skipped without any message.
        if(!_workspace.isGraphAlreadyLoaded(filename))
        {
            GraphPresenter graph = loadGraph(new File(filename));
            if(graph != null)
            {
                _workspace.addGraph(graph);
                Ariane.getPresenter().printSystemMessage(
                    filename + ArianeSettings.getString("Workspace.load.message"));
            }
        }
    }
    
    public void createItemsFromClipboard(
        final GraphPresenter graph, 
        final Transferable contents)
    {
        try
        {
            // The session id advances before the transfer is read. An unsupported flavor or an
            // IOException ends the paste with no change and no message.
            _currentReadPasteSession++;
            final XMLElement result = (XMLElement)contents.getTransferData(XMLElement.FLAVOR);
            graph.pasteSelectedItems(result);
        }
        catch (UnsupportedFlavorException | IOException e)
        {
        }
    }
    
    public void addNewItemInGraphAtRelativePosition(
        final Object treeItem, final Point coordinate) 
    {
        // treeItem must be a TreeItem; any other type throws ClassCastException.
        _workspace.addNewItemAtRelativePosition((TreeItem)treeItem, coordinate);
    }
    
    public void printOutputMessage(final String message)
    {
        _workspace.printOutputMessage(message);
    }
    
    public void printSystemMessage(final String mesg)
    {
        _workspace.printSystemMessage(mesg);
    }
    
    public void printWarning(final String mesg)
    {
        _workspace.printWarning(mesg);
    }
    
    public void printErrorMessage(final String mesg)
    {
        _workspace.printErrorMessage(mesg);
    }

    /**
     * Displays an Error Message describing an Item used during graph generation.
     * @param errorCode Error code
     * @param item Item name
     * @param itemId Item ID
     * @param mesg Error message
     */
    public void printErrorMessage(
            final ArianeSettings.ErrorCode errorCode,
    	    final String item, final int itemId, final String mesg)
    {
        _workspace.printErrorMessage(errorCode, item, itemId, mesg);
    }
    
    /**
     * Displays the Html Manual file in an Html Viewer
     * @param item Item whose documentation page is displayed
     */
    public void displayLibraryDocumentationPage(final TreeItem item)
    {
        final String page = item.getDocumentationURL();
        displayLibraryDocumentationPage(item.getName(), page);
    }
 
    /**
     * Displays the Html Manual file in an Html Viewer
     * @param item Item name used in the title of the Viewer
     * @param page Path to the Html file
     */
    public void displayLibraryDocumentationPage(
            final String item, 
            final String page)
    {
        // An item whose documentation URL is null opens no viewer.
        if(page != null)
        {
            displayDocumentationPage(
                ArianeSettings.getString("HTMLViewer.manual") + " " + item, page, null);
        }
    }
    
    /**
     * Displays a Html Manual file
     * @param title Title of the window
     * @param page URL of the page
     * @param index URL of the index
     */
    public void displayDocumentationPage(
            final String title, 
            final String page, final String index)
    {
        _workspace.displayHTMLManualPage(title, page, index); 
    }  
    
    public void copy()
    {
        _workspace.copy();
    }
    
    public void cut()
    {
        _workspace.cut();
    }
    
    public void paste()
    {
        _workspace.paste();
    }
    
    public ItemTreeModel getTree()
    {
        return _itemTreeModel;
    }

    public void displayPropertyPanel(
    		final GraphPresenter graph, 
    		final PropertyPanel propertyPanel) 
    {
    	// The property panel is shown before the workspace switches its current graph to this one.
    	_workspace.displayPropertyPanel(propertyPanel);
        _workspace.setCurrentGraph(graph);
    }

    public void renameGraph(final GraphPresenter graph, final String name)
    {
        _workspace.renameGraph(graph, name);
    }

    public void setExecution(final boolean isRunning)
    {
        _workspace.setExecution(isRunning);
    }

    public boolean isPastable()
    {
        return _workspace.isPastable();
    }

    public void deleteSelectedItems()
    {
        _workspace.deleteSelectedItems();
    }

    public void changeLanguage()
    {
        _workspace.changeLanguage();
    }

    public int[] getSplitPaneRatios()
    {
        return _workspace.getSplitPaneRatios();
    }

    public void displayLibraryIndex()
    {
        displayDocumentationPage("Index", 
            _itemTreeModel.getPathToLibraryDocumentationFile(), null);
    }

    public TreeItem getTreeItemWithName(final String name)
    {
        return _itemTreeModel.getItemEqualsTo(name);
    }
    
    public List<String> getTreeItemsWithNameStartingWith(final String s)
    {
    	return _itemTreeModel.getItemsWithNameStartingWith(s);
    }

    public void openOperatorTreeEditor()
    {
        new OperatorTreeEditor(
            new TreeEditorPresenter(getTree()), 
            getTree().getUserOperatorTree()).setVisible(true);
    }

    public void openSubroutineTreeEditor()
    {
        new SubroutineTreeEditor(
            new TreeEditorPresenter(getTree()), 
            getTree().getSubroutineTree()).setVisible(true);
    }

   	public boolean saveSubroutineTree()
    {
    	return TreeEditorPresenter.saveSubroutineTree(getTree().getSubroutineTreeAsList());
    }
    
    void addGraph(final SubGraphPresenter subGraph)
    {
        _workspace.addGraph(subGraph);
    }

    void updateMenu()
    {
        _workspace.updateMenu();
    }

    /**
     * Update The recent files list
     */
    void updateRecentFilesListMenu()
    {
        _workspace.updateRecentlyClosedWorkspacesListMenu();
    }

    void removeGraph(final GraphPresenter graph)
    {
        _workspace.removeGraph(graph);
    }

    /**
     * Set the new status of save button
     * @param value new state (on/off)
     */
    void setModifiedSaveB(final boolean value)
    {
        _workspace.setModifiedSaveB(value);
    }

    /**
     * Add filename to the recent projects list
     * @param absolutePath filename to add to the recent projects list
     */
    void addRecentProjects(final String absolutePath)
    {
        _workspace.addRecentlyClosedWorkspace(absolutePath);
    }
    
    
    /**
     * Changes the operator library path.
     * @param isUsed tells if the operator library will be activated.
     * @param pathName The absolute path of the directory where the library configuration file
     * is stored.
     */
    private void changeOperatorLibraryPath(final boolean isUsed, final String pathName)
    {
        // The new state is recorded before any loading. When the library is disabled, the method
        // stops here and leaves the stored path and operators as they were.
        UserPreferences.setOperatorLibraryState(isUsed);
        if(!isUsed)
        {
            return;
        }
        // pathName is joined directly to the config file name, so it must end with a separator.
        // For example "/opt/lib/" followed by the config name.
        final String libraryFilename = pathName + ArianeSettings.getLibraryConfigFilename();
        try
        {
            final List<XMLElement> configHandler = ArianeSettings.readConfigurationFile(new File(libraryFilename));
            _itemTreeModel.setCommonOperators(configHandler);
            // The path is stored only after the configuration was read and the operators were set.
            ArianeSettings.setLibraryPath(pathName);
        }
        catch(final IOException e)
        {
            // If reading fails, the library is marked unused again and the previous path is kept.
            UserPreferences.setOperatorLibraryState(false);
            Ariane.getPresenter().printErrorMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Reads the XML tree which contains the graph and builds the graph from it.
     * @param file a source Ariane file. 
     * @return a graph presenter, or null if the file could not be loaded.
     */
    private GraphPresenter loadGraph(final File file)
    {
        // Every load opens a new session, including loads that fail.
        _currentReadPasteSession++;
        try
        {
            final XMLFileInputStream convert = new XMLFileInputStream(file);
            try
            {
                convert.parse();
            }
            finally
            {
                // The stream is closed before the graph is built; the parsed elements are still read
                // from convert afterwards.
                convert.close();
            }
            GraphPresenter graph = new RootGraphPresenter(file);
            graph.createFromXMLTree(convert.getElements());
            // Only files that load successfully are added to the recent list.
            addRecentProjects(file.getAbsolutePath());
            return graph;
        }
        catch (IOException | SAXException | 
            ParserConfigurationException | IndexOutOfBoundsException ex)
        {
            printErrorMessage(ArianeSettings.getString("Workspace.loading.error1") + 
                file.getName() + " " +
                ex.getLocalizedMessage());
        }
        return null;
    }
}
