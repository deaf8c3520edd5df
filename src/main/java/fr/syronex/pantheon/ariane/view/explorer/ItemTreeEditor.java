/*
 * Provides a dialog for editing a three-level tree of MutableTreeItem nodes: the root, categories
 * at level one and items at level two. Item creation, item editing, extra popup entries, the rule
 * for the New button and persistence are left to subclasses through abstract hooks. The editor
 * works on the node returned by rootNode.clone(), wrapped in a DefaultTreeModel that every
 * insertion and removal goes through so the JTree updates. Buttons, popups, double-clicks and the
 * Delete key all route to the same add, edit and delete methods, and selectNode recomputes the
 * button states after each selection change. Save passes the edited root to storeInSettingFile
 * before disposing; cancel and closing the window dispose without storing.
 */
package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.presenter.TreeEditorPresenter;
import fr.syronex.pantheon.swingext.GDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

abstract class ItemTreeEditor extends GDialog {

    /**
     * The clone made in the constructor; only this node ever reaches storeInSettingFile.
     */
    private final MutableTreeItem _rootNode;
    private final JTree _jtree;
    private final DefaultTreeModel _jtreeModel;

    private final TreeEditorPresenter _presenter;

    private JButton _newButton;
    private JButton _editButton;
    private JButton _deleteButton;

    ItemTreeEditor(String title, TreeEditorPresenter presenter, MutableTreeItem rootNode) {
        super((JFrame) null, title, true);
        super.setResizable(false);

        _presenter = presenter;
        _rootNode = (MutableTreeItem) rootNode.clone();
        _jtreeModel = new DefaultTreeModel(_rootNode);

        // Closing through the window frame takes the same route as the cancel button, so nothing
        // is stored.
        super.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
                cancelEdition();
            }
        });

        _jtree = new JTree(_jtreeModel);
        // Binds Delete in the tree's focused input map, so the key removes the selected node only
        // while the tree has keyboard focus.
        _jtree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                "Delete"
        );
        _jtree.getActionMap().put("Delete", new AbstractAction(null) {
            public final void actionPerformed(ActionEvent ae) {
                deleteSelectedItem();
            }
        });

        // displayContent must run before the root is selected, since it creates the buttons that
        // selectNode touches and registers the selection listener; with the root selected, Edit
        // and Delete stay off.
        displayContent();
        TreePath path = new TreePath(_jtreeModel.getRoot());
        _jtree.setSelectionPath(path);
        selectNode();

        // Runs after displayContent has set the 300 by 400 size, so centring on the main frame
        // uses the final size.
        super.setLocationRelativeTo(Ariane.getFrame());
    }


    /**
     * According to the level of the current selection, adds a new item as sibling
     * if it is an item or as subtree (category) if it is the root of the tree.
     * If the current selection is null, the new item is added as subtree of the tree root.
     */
    final void addNewItemBelowCurrentSelection() {
        // A null selection falls back to the root, so it takes the same branch as a selected root
        // and adds a category; any other node goes to addOperator, which finds the category
        // itself.
        TreePath currentSelection = _jtree.getSelectionPath();
        MutableTreeItem currentNode = currentSelection == null ? _rootNode : (MutableTreeItem) currentSelection.getLastPathComponent();
        if (currentNode.equals(_rootNode))
            addCategory(currentSelection, currentNode);
        else
            addOperator(currentSelection, currentNode);
    }

    /**
     * Lets a subclass put its own entries at the top of the category popup, ahead of edit and
     * delete.
     */
    protected abstract void addSpecificMenuItem(JPopupMenu menu);

    /**
     * Decides whether the New button is enabled for the selected path, which is null when nothing
     * is selected.
     */
    protected abstract boolean isNewActionEnable(TreePath path);

    /**
     * Receives the target category's name and returns the item to add; returning null cancels the
     * addition and no node is inserted.
     */
    protected abstract TreeItem createItem(String title);

    /**
     * Builds the editor dialog for a node, given this editor, the node and the model; callers show
     * the returned dialog right away.
     */
    protected abstract JDialog editItem(GDialog dialog, MutableTreeItem adaptator, DefaultTreeModel treeModel);

    /**
     * Called only from saveCurrentTree, with the edited root, before the dialog is hidden and
     * disposed.
     */
    protected abstract void storeInSettingFile(TreeEditorPresenter presenter, MutableTreeItem root);

    /**
     * Adds a new leaf node to the currently selected category and opens its editor.
     */
    private void addOperator(TreePath currentSelection, MutableTreeItem currentNode) {
        // A category node is used as is; an item, which does not allow children, is replaced by
        // its parent category. The category's user object is cast to String, so categories must
        // hold their name as a String.
        MutableTreeItem categoryNode = currentNode.getAllowsChildren() ? currentNode : (MutableTreeItem) currentNode.getParent();
        TreeItem newItem = createItem((String) categoryNode.getUserObject());
        if (newItem != null) {
            MutableTreeItem node = new MutableTreeItem(newItem, false);
            // Appended after the last child; inserting through the model fires the event the JTree
            // needs to show the node.
            _jtreeModel.insertNodeInto(node, categoryNode, categoryNode.getChildCount());
            _jtree.expandPath(currentSelection);
            editItem(this, node, _jtreeModel).setVisible(true);
        }
    }

    /**
     * Adds a new subtree to the root of the tree with a default name and starts edition.
     */
    private void addCategory(TreePath currentSelection, MutableTreeItem currentNode) {
        // Categories allow children and start with a fixed placeholder name that the user then
        // renames in place.
        MutableTreeItem node = new MutableTreeItem("category", true);
        _jtreeModel.insertNodeInto(node, currentNode, currentNode.getChildCount());
        _jtree.expandPath(currentSelection);
        // From here on, programmatic selections also expand their parent paths, so selecting the
        // new category reveals it.
        _jtree.setExpandsSelectedPaths(true);
        startEditingCategory(node);
    }

    /**
     * Edits the current selected node: opens the item editor for a leaf,
     * or starts renaming for a category.
     */
    private void editCurrentItem() {
        TreePath currentSelection = _jtree.getSelectionPath();
        if (currentSelection != null) {
            MutableTreeItem selectedNode = (MutableTreeItem) currentSelection.getLastPathComponent();
            // Level 0 is the root, which has nothing to edit. A node whose user object is a
            // TreeItem opens the subclass editor; any other node, such as a category holding its
            // name, is renamed in place.
            if (selectedNode.getLevel() > 0) {
                if (selectedNode.getUserObject() instanceof TreeItem)
                    editItem(this, selectedNode, _jtreeModel).setVisible(true);
                else
                    startEditingCategory(selectedNode);
            }
        }
    }

    /**
     * Deletes the current selected node.
     */
    private void deleteSelectedItem() {
        TreePath currentSelection = _jtree.getSelectionPath();
        if (currentSelection != null) {
            MutableTreeItem selectedNode = (MutableTreeItem) currentSelection.getLastPathComponent();
            MutableTreeItem parentNode = (MutableTreeItem) selectedNode.getParent();
            // The root is never removed, and the parent check skips a node that is already
            // detached. Removing through the model lets the JTree drop the removed selection, and
            // selectNode then disables the buttons that need one.
            if (!selectedNode.equals(_rootNode) && parentNode != null)
                _jtreeModel.removeNodeFromParent(selectedNode);
            selectNode();
        }
    }

    /**
     * Displays a pop-up menu relative to the selected category while a click event.
     */
    private void openPopupMenuCategory(JTree tree, int x, int y) {
        JPopupMenu popupMenu = new JPopupMenu();
        // Subclass entries go first, then edit and delete, all acting on the current selection.
        addSpecificMenuItem(popupMenu);
        JMenuItem item = new JMenuItem(ArianeSettings.getString("ItemTreeEditor.editCategory"));
        item.addActionListener(event -> editCurrentItem());
        popupMenu.add(item);
        item = new JMenuItem(ArianeSettings.getString("ItemTreeEditor.deleteCategory"));
        item.addActionListener(event -> deleteSelectedItem());
        popupMenu.add(item);
        popupMenu.show(tree, x, y);
    }

    /**
     * Displays a pop-up menu relative to the selected leaf while a click event.
     */
    private void openPopupMenuItem(JTree tree, int x, int y) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem item = new JMenuItem(ArianeSettings.getString("ItemTreeEditor.editItem"));
        item.addActionListener(event -> editCurrentItem());
        popupMenu.add(item);
        item = new JMenuItem(ArianeSettings.getString("ItemTreeEditor.deleteItem"));
        item.addActionListener(event -> deleteSelectedItem());
        popupMenu.add(item);
        popupMenu.show(tree, x, y);
    }

    private void displayContent() {
        setSize(300, 400);
        // Editable so that startEditingCategory can turn a node's label into an in-place editor.
        _jtree.setEditable(true);
        _jtree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        _jtree.setShowsRootHandles(true);
        _jtree.addMouseListener(new InteractionController());
        // Keys and programmatic selections refresh the button states too.
        _jtree.addTreeSelectionListener(event -> selectNode());
        _jtree.setBorder(new LineBorder(Color.BLACK));

        JPanel scrollPane = new JPanel(new BorderLayout());
        scrollPane.add(new JScrollPane(_jtree), BorderLayout.CENTER);
        scrollPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        // All three buttons start disabled; selectNode sets their real state once the constructor
        // selects the root.
        _editButton = new JButton(ArianeSettings.getString("ItemTreeEditor.editItem"));
        _editButton.addActionListener(event -> editCurrentItem());
        _editButton.setEnabled(false);

        _newButton = new JButton(ArianeSettings.getString("ItemTreeEditor.addItem"));
        _newButton.addActionListener(event -> addNewItemBelowCurrentSelection());
        _newButton.setEnabled(false);

        _deleteButton = new JButton(ArianeSettings.getString("ItemTreeEditor.deleteItem"));
        _deleteButton.addActionListener(event -> deleteSelectedItem());
        _deleteButton.setEnabled(false);

        JPanel buttonPanel1 = new JPanel();
        buttonPanel1.add(_editButton);
        buttonPanel1.add(_newButton);
        buttonPanel1.add(_deleteButton);

        JButton saveButton = new JButton(ArianeSettings.getString("ItemTreeEditor.save"), ArianeSettings.getIcon("gtk-apply.png"));
        saveButton.addActionListener(event -> saveCurrentTree());

        JButton cancelButton = new JButton();
        cancelButton.setAction(
                new AbstractAction(ArianeSettings.getString("ItemTreeEditor.cancel"), ArianeSettings.getIcon("gtk-cancel.png")) {
                    public final void actionPerformed(ActionEvent ae) {
                        cancelEdition();
                    }
                }
        );

        Box buttonPanel = Box.createVerticalBox();
        buttonPanel.add(buttonPanel1);

        JPanel buttonPanel2 = new JPanel();
        buttonPanel2.add(saveButton);
        buttonPanel2.add(cancelButton);
        buttonPanel.add(buttonPanel2);

        setDefaultButton(saveButton);
        setCancelButton(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    private void openPopupMenu(int x, int y) {
        MutableTreeItem selectedNode = (MutableTreeItem) _jtree.getLastSelectedPathComponent();
        if (selectedNode != null) {
            // Levels map to the three popup kinds: 0 is the root, 1 a category and 2 an item, and
            // a deeper node gets no menu. The popup acts on the current selection, while x and y
            // only place it.
            switch (selectedNode.getLevel()) {
                case 0: // root
                    openPopupMenuRoot(x, y);
                    break;
                case 1: // category
                    openPopupMenuCategory(_jtree, x, y);
                    break;
                case 2: // item
                    openPopupMenuItem(_jtree, x, y);
                    break;
            }
        }
    }

    /**
     * Displays a pop-up menu only allowing addition of a new subtree while a click event on the root.
     */
    private void openPopupMenuRoot(int x, int y) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem item = new JMenuItem(ArianeSettings.getString("ItemTreeEditor.addCategory"));
        item.addActionListener(event -> addNewItemBelowCurrentSelection());
        popupMenu.add(item);
        popupMenu.show(_jtree, x, y);
    }

    private boolean isEditActionEnable(TreePath path) {
        // True for any node below the root: a root path has one element, a category path two and
        // an item path three.
        return path != null && path.getPathCount() > 1;
    }

    private boolean isDeleteActionEnable(TreePath path) {
        return isEditActionEnable(path);
    }


    /**
     * Depending on the current selection, sets the state of all actions.
     */
    private void selectNode() {
        TreePath path = _jtree.getSelectionPath();
        // getSelectionPath is null when nothing is selected; the edit and delete rules then return
        // false.
        _newButton.setEnabled(isNewActionEnable(path));
        _editButton.setEnabled(isEditActionEnable(path));
        _deleteButton.setEnabled(isDeleteActionEnable(path));
    }

    /**
     * Start edition of the category : the name turns to edition mode.
     */
    private void startEditingCategory(MutableTreeItem subtree) {
        TreePath path = new TreePath(_jtreeModel.getPathToRoot(subtree));
        _jtree.setSelectionPath(path);
        _jtree.startEditingAtPath(path);
    }

    private void saveCurrentTree() {
        storeInSettingFile(_presenter, _rootNode);
        setVisible(false);
        dispose();
    }

    /**
     * Cancels all operations performed on the tree of item and quits.
     */
    private void cancelEdition() {
        setVisible(false);
        dispose();
    }

    /**
     * Routes mouse gestures on the tree: a double-click edits, a single click refreshes the button
     * states, and a popup trigger opens the menu for the selected node's level.
     */
    private class InteractionController implements MouseListener {
        public final void mouseClicked(MouseEvent e) {
            if (e.getClickCount() > 1)
                editCurrentItem();
            else
                selectNode();
        }

        public final void mouseEntered(MouseEvent e) {}

        public final void mouseExited(MouseEvent e) {}

        /**
         * The popup trigger is checked on both press and release because platforms differ in which
         * of the two events reports it.
         */
        public final void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger())
                openPopupMenu(e.getX(), e.getY());
        }

        public final void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger())
                openPopupMenu(e.getX(), e.getY());
        }
    }

}
