package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.model.tree.TreeItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of the explorer tree and of the tree editors. A category (or a root) holds its name as a
 * String and allows children; a leaf holds a {@link TreeItem}.
 */
public final class MutableTreeItem extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    public MutableTreeItem(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }

    /**
     * Returns a detached copy of the whole subtree: every node and every tree item is copied, so
     * editing the copy leaves this subtree as it is.
     */
    @Override
    public Object clone() {
        Object userObject = getUserObject();
        // Tree items are cloned so that editing the copy leaves the original untouched; a
        // category's String name is shared as it is.
        if (userObject instanceof TreeItem)
            userObject = ((TreeItem) userObject).clone();
        MutableTreeItem copy = new MutableTreeItem(userObject, getAllowsChildren());
        // Each child is copied recursively and added to the copy, which has no parent, so the
        // result is a root of its own.
        for (int i = 0; i < getChildCount(); i++)
            copy.add((MutableTreeItem) ((MutableTreeItem) getChildAt(i)).clone());
        return copy;
    }

    /**
     * Returns the tree items of the leaves of this subtree, in tree order.
     */
    public List<TreeItem> getTreeItems() {
        List<TreeItem> items = new ArrayList<>();
        // Only nodes holding a TreeItem contribute; a node comes before its children, depth first.
        if (getUserObject() instanceof TreeItem)
            items.add((TreeItem) getUserObject());
        for (int i = 0; i < getChildCount(); i++)
            items.addAll(((MutableTreeItem) getChildAt(i)).getTreeItems());
        return items;
    }
}
