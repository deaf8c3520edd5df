package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.presenter.TreeEditorPresenter;
import fr.syronex.pantheon.ariane.ui.SubroutineEditor;
import fr.syronex.pantheon.swingext.GDialog;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Editor of the subroutines: categories are added, renamed and removed, subroutines are edited
 * with the {@link SubroutineEditor}, moved by renaming categories, and removed. New subroutines
 * come only from composite items stored as subroutines. Save stores them in the subroutine file.
 */
public final class SubroutineTreeEditor extends ItemTreeEditor {

    private static final long serialVersionUID = 1L;

    public SubroutineTreeEditor(TreeEditorPresenter presenter, MutableTreeItem rootNode) {
        super(ArianeSettings.getString("ItemTreeModel.subroutines"), presenter, rootNode);
    }

    /**
     * A category has no menu item of its own.
     */
    @Override
    protected void addSpecificMenuItem(JPopupMenu menu) {
    }

    /**
     * Only the root adds (a category).
     */
    @Override
    protected boolean isNewActionEnable(TreePath path) {
        // A path count of 1 means the root itself is selected. Deeper nodes, and no selection at
        // all, disable New.
        return path != null && path.getPathCount() == 1;
    }

    @Override
    protected TreeItem createItem(String title) {
        // No item is ever created here. New is enabled only on the root, and new subroutines come
        // from stored composite items.
        return null;
    }

    @Override
    protected JDialog editItem(GDialog dialog, MutableTreeItem adaptator, DefaultTreeModel treeModel) {
        // Each edit opens a new SubroutineEditor owned by the given dialog, on the chosen node and
        // the editor's tree model.
        return new SubroutineEditor(dialog, adaptator, treeModel);
    }

    @Override
    protected void storeInSettingFile(TreeEditorPresenter presenter, MutableTreeItem root) {
        // The whole tree under root is handed to the presenter, which sets it as the subroutine
        // tree and saves it.
        presenter.setAndSaveSubroutineTree(root);
    }
}
