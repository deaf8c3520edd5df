/*
 * Presents the top-level graph of a project, which is stored in one file. It is its own root, has
 * no enclosing item, and holds the modified flag that sub-graphs forward to. Saving writes to the
 * stored file, or prompts for a filename when there is none. A chosen name then renames the graph
 * and its frame and joins the recent list. Closing asks for confirmation only when there are
 * unsaved changes.
 */
package fr.syronex.pantheon.ariane.presenter;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.model.graph.GraphModel;
import fr.syronex.pantheon.ariane.model.graph.RootGraph;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;

import java.io.File;

/**
 * The root graph represents the entire project from the main operator
 * to its subroutines. It is saved in one Ariane file. 
 *
 */
public final class RootGraphPresenter extends GraphPresenter
{
    /**
     * The project's only modified flag: sub-graph presenters read and write it through getRoot().
     */
    private boolean _isModified;
        
    public RootGraphPresenter(final String name)
    {
    	super(new RootGraph());
        setName(name);
    }
    
    public RootGraphPresenter(final File file)
    {
        super(new RootGraph(file));
        // The graph takes the filename without its extension, e.g. "demo.xml" gives "demo".
        setName(getFileBasename(file.getName()));
    }
    
    public RootGraphPresenter(final String name, final GraphModel graphModel)
    {
        super(graphModel);
        setName(name);
    }
    
    @Override
    public GraphItemModel getSuperGraphItem()
    {
    	return null;
    }
    
    @Override
    public RootGraphPresenter getRoot()
    {
    	return this;
    }

    @Override
    public boolean isRoot()
    {
    	return true;
    }

    @Override
	public boolean isModified()
	{
		return _isModified;
	}

    @Override
	public void setModified(final boolean value)
	{
	    // When isAlive() is false, neither the save button nor the flag changes.
	    if(isAlive())
	    {
	        Ariane.getPresenter().setModifiedSaveB(value);
	    	_isModified = value;
	    }
	}

    @Override
    public boolean close()
    {
        if(isModified())
        {
            // An unmodified graph closes without a prompt; if the user declines, the graph stays
            // open and false is returned.
            if(!isCloseConfirmed())
            {
                return false;
            }
        }
        closeFrame();
        dispose();
        Ariane.getPresenter().updateRecentFilesListMenu();
        return true;
    }

    @Override
    public void save()
    {
        final File file = getStorageFile();
        // No storage file means the graph was never saved, so the user must pick a name first.
        final boolean isFirstSave = (file == null);
        if(isFirstSave)
        {
            saveAs();
        }
        else
        {
            save(getStorageFile());
        }
    }

    private String getFileBasename(final String filename)
    {
        // Cuts at the last dot: "a.b.xml" gives "a.b", "notes" stays unchanged, and ".cfg" gives
        // "".
        if(filename.lastIndexOf('.') < 0)
        {
            return filename;
        }
        return filename.substring(0, filename.lastIndexOf('.'));
    }
    
    @Override
    public void saveAs()
    {
        final File file = getStorageFile();
        final File theFile = askForFilename(file);
        // A null file means the dialog was cancelled: nothing is saved and the name stays.
        if(theFile != null)
        {
            save(theFile);
            setName(getFileBasename(theFile.getName()));
            renameFrame();
            Ariane.getPresenter().addRecentProjects(theFile.getAbsolutePath());
        }
    }
}
