package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.tree.OperatorTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.presenter.TreeEditorPresenter;
import fr.syronex.pantheon.swingext.GDialog;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Editor of the personal operators: categories are added, renamed and removed, operators are
 * added, edited with the {@link OperatorEditor} and removed; Save stores them in the personal
 * operator file.
 */
public final class OperatorTreeEditor extends ItemTreeEditor {

    private static final long serialVersionUID = 1L;

    public OperatorTreeEditor(TreeEditorPresenter presenter, MutableTreeItem rootNode) {
        super(ArianeSettings.getString("ItemTreeModel.personalOperators"), presenter, rootNode);
    }

    /**
     * A category offers to add an operator.
     */
    @Override
    protected void addSpecificMenuItem(JPopupMenu menu) {
        JMenuItem item = new JMenuItem(ArianeSettings.getString("ItemTreeEditor.addItem"));
        // The item calls addNewItemBelowCurrentSelection when it is chosen, so the new operator
        // goes below whatever is selected at that moment.
        item.addActionListener(event -> addNewItemBelowCurrentSelection());
        menu.add(item);
    }

    /**
     * The root adds a category, a category or an operator adds an operator.
     */
    @Override
    protected boolean isNewActionEnable(TreePath path) {
        // Any selected node enables New. Only a null path, meaning nothing is selected, disables
        // it.
        return path != null;
    }

    /**
     * A new operator has one input, one output, no parameter and the default argument format.
     */
    @Override
    protected TreeItem createItem(String title) {
        return new OperatorTreeItem(TreeItem.Item.OPERATOR, title, "operator", "", "", "", 0, 1, 1);
    }

    @Override
    protected JDialog editItem(GDialog dialog, MutableTreeItem adaptator, DefaultTreeModel treeModel) {
        // Each edit opens a new OperatorEditor owned by the given dialog. It works on the chosen
        // node and the editor's tree model.
        return new OperatorEditor(dialog, adaptator, treeModel);
    }

    @Override
    protected void storeInSettingFile(TreeEditorPresenter presenter, MutableTreeItem root) {
        // The whole tree under root is handed to the presenter, which sets it as the user operator
        // tree and saves it.
        presenter.setAndSaveUserOperatorTree(root);
    }
}
