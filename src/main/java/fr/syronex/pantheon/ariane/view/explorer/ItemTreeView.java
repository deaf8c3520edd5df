package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.presenter.Presenter;

import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The explorer tree: its items are dragged onto graphs; a double click on an item shows its
 * documentation page.
 */
public final class ItemTreeView extends JTree {

    private static final long serialVersionUID = 1L;

    private final ItemTreeModel _model;

    public ItemTreeView(final Presenter presenter, final ItemTreeModel model) {
        super(model);
        _model = model;
        setRootVisible(false);
        setShowsRootHandles(true);
        // Only one path can be selected, so the drag and the search both act on getSelectionPath
        // alone.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // A leaf is dragged as its tree item, which is its own transferable. The drag starts from
        // the mouse (setDragEnabled would need a display even when the tree is never shown).
        setTransferHandler(new TransferHandler() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getSourceActions(final JComponent component) {
                return MOVE;
            }

            @Override
            protected Transferable createTransferable(final JComponent component) {
                final TreePath path = getSelectionPath();
                if (path == null) {
                    return null;
                }
                // Every node is a MutableTreeItem; a category holds a String, so no transferable
                // is made and no drag starts from it.
                final Object item = ((MutableTreeItem) path.getLastPathComponent()).getUserObject();
                return item instanceof Transferable ? (Transferable) item : null;
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(final MouseEvent event) {
                getTransferHandler().exportAsDrag(ItemTreeView.this, event, TransferHandler.MOVE);
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent event) {
                if (event.getClickCount() > 1) {
                    final TreePath path = getPathForLocation(event.getX(), event.getY());
                    if (path != null) {
                        final Object item = ((MutableTreeItem) path.getLastPathComponent()).getUserObject();
                        // Category nodes are passed over; only leaves holding a tree item open a
                        // documentation page.
                        if (item instanceof TreeItem) {
                            presenter.displayLibraryDocumentationPage((TreeItem) item);
                        }
                    }
                }
            }
        });
    }

    /**
     * Labels the group nodes of the tree in the current language.
     */
    public void changeLocale() {
        _model.changeLocale();
    }

    /**
     * Selects and shows the next item, after the selected one and going round, whose name holds the
     * text, case aside.
     * 
     * @param text text to find.
     * @return the item selected, or null if no item matches (the selection is then kept).
     */
    public TreeItem selectNextItem(final String text) {
        // Locale.ROOT keeps the case folding the same whatever the default locale is.
        final String searched = text.toLowerCase(Locale.ROOT);
        final List<MutableTreeItem> leaves = new ArrayList<>();
        MutableTreeItem leaf = (MutableTreeItem) ((MutableTreeItem) _model.getRoot()).getFirstLeaf();
        while (leaf != null) {
            // A category with no children is also a leaf here; its String user object keeps it out
            // of the list.
            if (leaf.getUserObject() instanceof TreeItem) {
                leaves.add(leaf);
            }
            leaf = (MutableTreeItem) leaf.getNextLeaf();
        }
        final TreePath selection = getSelectionPath();
        // This is also -1 when the selected node is a category, so the search starts at the first
        // leaf. With 5 leaves and start 3, the loop visits 4, 0, 1, 2, then 3 last, so the
        // selected item is found again only if nothing else matches.
        final int start = selection == null ? -1 : leaves.indexOf(selection.getLastPathComponent());
        // With no leaves the loop never runs, so the modulo by zero is never reached.
        for (int i = 1; i <= leaves.size(); i++) {
            final MutableTreeItem node = leaves.get((start + i) % leaves.size());
            final TreeItem item = (TreeItem) node.getUserObject();
            // Items with no name never match; an empty text matches every named item.
            if (item.getName() != null && item.getName().toLowerCase(Locale.ROOT).contains(searched)) {
                final TreePath path = new TreePath(node.getPath());
                setSelectionPath(path);
                scrollPathToVisible(path);
                return item;
            }
        }
        return null;
    }
}
