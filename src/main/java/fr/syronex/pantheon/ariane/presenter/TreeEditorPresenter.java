package fr.syronex.pantheon.ariane.presenter;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeModel;
import fr.syronex.pantheon.ariane.view.explorer.MutableTreeItem;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class TreeEditorPresenter 
{
    private final ItemTreeModel _itemTreeModel;

    TreeEditorPresenter(final ItemTreeModel itemTree) 
    {
        super();
        _itemTreeModel = itemTree;
    }
    
    /**
     * Saves the current subroutine tree as user preference.
     * @return <code>true</code> if the operation has been successful.
     */
    public static boolean saveSubroutineTree(final List<TreeItem> subRoutineList)
    {
        // An empty list writes nothing and returns false; the previous file is deleted, so the
        // removed items do not come back at the next start.
        if(!subRoutineList.isEmpty())
        {
            final XMLElement element = new XMLElement("SubroutineLibrary");
            // Each item becomes an XML subtree under a single SubroutineLibrary root.
            subRoutineList.forEach((item) ->
            {
                element.addChildren(item.convertToXMLTree());
            });
            // The settings file receives exactly one top-level element.
            final List<XMLElement> preferences = Collections.singletonList(element);
            final File file = new File(ArianeSettings.getSubroutineFilename());
            return UserPreferences.saveInSettingFile(file, preferences);
        }
        new File(ArianeSettings.getSubroutineFilename()).delete();
        return false;
    }
    
    /**
     * Saves the new personal operator tree contained in a new root mutable item.
     * @param node new tree contained in a mutable root node which contains operator nodes.
     */
    public void setAndSaveUserOperatorTree(final MutableTreeItem node)
    {
        // The in-memory tree is replaced first and then saved. A failed save is not reported here.
        setUserOperatorTree(node);
        saveUserOperatorTree();
    }
    
    /**
     * Saves the new subroutine tree contained in a new root mutable item.
     * @param node new tree contained in a mutable root node which contains subroutine nodes.
     */
    public void setAndSaveSubroutineTree(final MutableTreeItem node)
    {
        setSubroutineTree(node);
        // The save result is ignored; an empty subroutine list writes nothing.
        saveSubroutineTree(_itemTreeModel.getSubroutineTreeAsList());
    }
    
    /**
     * Sets the personal operator tree with a new one.
     * @param node Mutable root node which contains operator nodes.
     */
    private void setUserOperatorTree(final MutableTreeItem node)
    {
        _itemTreeModel.setUserOperatorTree(node);
    }
      
    /**
     * Saves the current personal operator tree as user preference.
     */
    private void saveUserOperatorTree()
    {
        final List<TreeItem> operatorList = _itemTreeModel.getUserOperatorTreeAsList();
        // As with subroutines, an empty operator list writes nothing to the file.
        if(!operatorList.isEmpty())
        {
            final XMLElement element = new XMLElement("OperatorLibrary");
            operatorList.forEach((item) ->
            {
                element.addChildren(item.convertToXMLTree());
            });
            final List<XMLElement> preferences = Collections.singletonList(element);
            final File file = new File(ArianeSettings.getPersonalOperatorFilename());
            UserPreferences.saveInSettingFile(file, preferences);
        }
        else
        {
            new File(ArianeSettings.getPersonalOperatorFilename()).delete();
        }
    }
    
    /**
     * Sets the subroutine tree with a new one.
     * @param node Mutable root node which contains subroutine nodes.
     */
    private void setSubroutineTree(final MutableTreeItem node)
    {
        _itemTreeModel.setSubroutineTree(node);
    }
}
