package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.tree.OperatorTreeItem;
import fr.syronex.pantheon.ariane.model.tree.SubroutineTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem.Item;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import javax.swing.tree.DefaultTreeModel;

/**
 * Tree of every item the explorer offers. Below the (hidden) root come the built-in items, grouped
 * as their colours are (data files, control items, control structures, notes), then the categories
 * of the operator library, then the personal operators and the subroutines, each under its own
 * root node whose children are categories.
 */
public final class ItemTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 1L;

    /** Name of the built-in item that macro-operators are made from. */
    private static final String MACRO_OPERATOR = "macro-operator";

    private final MutableTreeItem _root;
    /** Group nodes of the built-in items, labelled by the keys of BUILT_IN_KEYS. */
    private final List<MutableTreeItem> _builtInNodes = new ArrayList<>();
    /**
     * These keys are indexed in the order addBuiltInItems creates its groups. A fifth group
     * without a fifth key would make changeLocale throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] BUILT_IN_KEYS = { "PreferenceChooser.datafile",
            "PreferenceChooser.controlItem", "PreferenceChooser.controlStructureItem", "PreferenceChooser.note" };
    /** Categories of the operator library, direct children of the root. */
    private final List<MutableTreeItem> _commonOperatorNodes = new ArrayList<>();
    /**
     * These are not final because replaceSubtree swaps in a new node on each replacement.
     */
    private MutableTreeItem _userOperatorTree;
    private MutableTreeItem _subroutineTree;
    private final List<String> _readingErrors = new ArrayList<>();

    /**
     * Builds the tree from the built-in items, the library configuration (when the library is used),
     * the personal operator file and the subroutine file (each when it exists). A file that cannot be
     * read leaves its part of the tree empty; the message is kept for {@link #getReadingErrors()}.
     */
    public ItemTreeModel() {
        // The root label is fixed and never localized.
        super(new MutableTreeItem("Ariane", true));
        _root = (MutableTreeItem) getRoot();
        addBuiltInItems();
        // These two roots are appended after the built-in groups. setCommonOperators inserts
        // library categories at index _builtInNodes.size(), which keeps them in front of these
        // roots.
        _userOperatorTree = new MutableTreeItem(null, true);
        _subroutineTree = new MutableTreeItem(null, true);
        _root.add(_userOperatorTree);
        _root.add(_subroutineTree);
        // This must run after both roots exist, or changeLocale fails on a null node.
        changeLocale();

        if (UserPreferences.isOperatorLibraryUsed())
            ArianeSettings.readConfigurationFile(
                    new File(ArianeSettings.getLibraryPath() + ArianeSettings.getLibraryConfigFilename()),
                    this::setCommonOperators, _readingErrors);
        File file = new File(ArianeSettings.getPersonalOperatorFilename());
        if (file.exists())
            ArianeSettings.readConfigurationFile(file, this::setUserOperatorTree, _readingErrors);
        file = new File(ArianeSettings.getSubroutineFilename());
        if (file.exists())
            ArianeSettings.readConfigurationFile(file, this::setSubroutineTree, _readingErrors);
    }

    /**
     * @return the messages of the files the constructor could not read.
     */
    public List<String> getReadingErrors() {
        return _readingErrors;
    }

    /**
     * Labels the group and root nodes in the current language.
     */
    public void changeLocale() {
        for (int i = 0; i < _builtInNodes.size(); i++) {
            _builtInNodes.get(i).setUserObject(ArianeSettings.getString(BUILT_IN_KEYS[i]));
            nodeChanged(_builtInNodes.get(i));
        }
        _userOperatorTree.setUserObject(ArianeSettings.getString("ItemTreeModel.personalOperators"));
        nodeChanged(_userOperatorTree);
        _subroutineTree.setUserObject(ArianeSettings.getString("ItemTreeModel.subroutines"));
        nodeChanged(_subroutineTree);
    }

    /**
     * Replaces the operators of the library with those of a library configuration.
     * 
     * @param configuration elements read from the configuration file (element 0 is the document
     *        root, "OperatorLibrary" or a root enclosing it).
     * @throws IOException the configuration holds no operator library.
     */
    public void setCommonOperators(List<XMLElement> configuration) throws IOException {
        // Reading first means a missing library throws before the current categories are removed.
        List<TreeItem> operators = readOperators(configuration);
        for (MutableTreeItem node : _commonOperatorNodes)
            _root.remove(node);
        _commonOperatorNodes.clear();
        // The library categories go between the built-in groups and the personal operators.
        MutableTreeItem tree = new MutableTreeItem(null, true);
        addToTree(tree, operators);
        // With the four built-in groups, the first library category goes in at index 4, the next
        // at 5, and so on.
        int index = _builtInNodes.size();
        // The loop ends only because inserting a category into _root detaches it from tree, so
        // child 0 is the next one each time.
        while (tree.getChildCount() > 0) {
            MutableTreeItem category = (MutableTreeItem) tree.getChildAt(0);
            _root.insert(category, index++);
            _commonOperatorNodes.add(category);
        }
        // Children were changed on the node directly, so the model must announce it.
        nodeStructureChanged(_root);
    }

    /**
     * @return the root node of the personal operators (children are categories).
     */
    public MutableTreeItem getUserOperatorTree() {
        return _userOperatorTree;
    }

    /**
     * Replaces the personal operators; each takes the name of its category node as category.
     */
    public void setUserOperatorTree(MutableTreeItem node) {
        // The field must take the returned node, because the old subtree is no longer in the tree.
        _userOperatorTree = replaceSubtree(_userOperatorTree, node);
    }

    /**
     * Replaces the personal operators with those of a personal operator file.
     * 
     * @param elements elements read from the file (element 0 is the document root,
     *        "OperatorLibrary" or a root enclosing it).
     * @throws IOException the file holds no operator library.
     */
    public void setUserOperatorTree(List<XMLElement> elements) throws IOException {
        MutableTreeItem tree = new MutableTreeItem(null, true);
        addToTree(tree, readOperators(elements));
        setUserOperatorTree(tree);
    }

    public List<TreeItem> getUserOperatorTreeAsList() {
        return _userOperatorTree.getTreeItems();
    }

    /**
     * @return the root node of the subroutines (children are categories).
     */
    public MutableTreeItem getSubroutineTree() {
        return _subroutineTree;
    }

    /**
     * Replaces the subroutines; each takes the name of its category node as category.
     */
    public void setSubroutineTree(MutableTreeItem node) {
        _subroutineTree = replaceSubtree(_subroutineTree, node);
    }

    /**
     * Adds the subroutines of a subroutine file to the subroutine tree. A subroutine of the same
     * name and category as one of the file is replaced by it.
     * 
     * @param elements elements read from the file (element 0 is the document root,
     *        "SubroutineLibrary" or a root enclosing it).
     * @throws IOException the file holds no subroutine library.
     */
    public void setSubroutineTree(List<XMLElement> elements) throws IOException {
        // A file without the library element throws here, before the tree changes.
        XMLElement library = findLibrary(elements, "SubroutineLibrary");
        List<TreeItem> subroutines = new ArrayList<>();
        for (XMLElement element : library.getChildren())
            if (element.getName().equalsIgnoreCase("Subroutine"))
                subroutines.add(new SubroutineTreeItem(element.getChildren()));
        // Unlike the personal operators, subroutines are merged into the existing tree rather than
        // replacing it.
        addSubroutines(subroutines);
    }

    /**
     * Adds a subroutine to the subroutine tree, in place of one of the same name and category.
     */
    public void addSubroutine(SubroutineTreeItem subroutine) {
        addSubroutines(List.of(subroutine));
    }

    public List<TreeItem> getSubroutineTreeAsList() {
        return _subroutineTree.getTreeItems();
    }

    /**
     * Returns the first item of the tree with this name and category; a null category stands for
     * the built-in items, which have none.
     */
    public TreeItem getTreeItem(String name, String category) {
        for (TreeItem item : _root.getTreeItems())
            if (Objects.equals(item.getName(), name) && Objects.equals(item.getCategory(), category))
                return item;
        return null;
    }

    /**
     * Returns the first item of the tree with this name, or null.
     */
    public TreeItem getItemEqualsTo(String name) {
        for (TreeItem item : _root.getTreeItems())
            if (name.equals(item.getName()))
                return item;
        return null;
    }

    /**
     * Returns the names of the items starting with this prefix, sorted, each once.
     */
    public List<String> getItemsWithNameStartingWith(String prefix) {
        TreeSet<String> names = new TreeSet<>();
        for (TreeItem item : _root.getTreeItems())
            if (item.getName() != null && item.getName().startsWith(prefix))
                names.add(item.getName());
        // The TreeSet sorts by natural String order, which is case-sensitive, and drops
        // duplicates.
        return new ArrayList<>(names);
    }

    /**
     * Returns the address of the index page of the library documentation.
     */
    public String getPathToLibraryDocumentationFile() {
        return new File(ArianeSettings.getLibraryPath() + ArianeSettings.getLibraryDocumentationPath(), "index.html")
                .toURI().toString();
    }

    /**
     * Puts the built-in items under their group nodes.
     */
    private void addBuiltInItems() {
        MutableTreeItem dataFiles = addBuiltInGroup();
        // The numbers are parameters, inputs and outputs.
        addBuiltIn(dataFiles, Item.LOADER, "loader", 0, 0, 0);
        addBuiltIn(dataFiles, Item.SAVER, "saver", 0, 0, 0);
        addBuiltIn(dataFiles, Item.VIEWER, "viewer", 0, 0, 0);
        MutableTreeItem controlItems = addBuiltInGroup();
        // If compares its two parameters and routes its input to one of its two outputs; Merge
        // passes on the first of its two inputs that has a value.
        addBuiltIn(controlItems, Item.CONTROLIF, "if", 2, 1, 2);
        addBuiltIn(controlItems, Item.CONTROLSELECT, "select", 0, 0, 0);
        addBuiltIn(controlItems, Item.CONTROLMERGE, "merge", 0, 2, 1);
        addBuiltIn(controlItems, Item.EVAL, "eval", 0, 0, 0);
        addBuiltIn(controlItems, Item.FORMAT, "format", 0, 0, 0);
        addBuiltIn(controlItems, Item.CONSTANT, "constant", 0, 0, 0);
        addBuiltIn(controlItems, Item.FILENAME, "filename", 0, 0, 0);
        addBuiltIn(controlItems, Item.SCRIPT, "script", 0, 0, 0);
        addBuiltIn(controlItems, Item.SYSTEM, "system", 0, 0, 0);
        MutableTreeItem controlStructures = addBuiltInGroup();
        addBuiltIn(controlStructures, Item.CONTROLFOR, "for", 0, 0, 0);
        addBuiltIn(controlStructures, Item.CONTROLWHILE, "while", 0, 0, 0);
        addBuiltIn(controlStructures, Item.MACROOPERATOR, MACRO_OPERATOR, 0, 0, 0);
        MutableTreeItem notes = addBuiltInGroup();
        addBuiltIn(notes, Item.NOTE, "note", 0, 0, 0);
    }

    private MutableTreeItem addBuiltInGroup() {
        MutableTreeItem group = new MutableTreeItem(null, true);
        _root.add(group);
        _builtInNodes.add(group);
        return group;
    }

    private static void addBuiltIn(MutableTreeItem group, Item type, String name, int parameters, int inputs,
            int outputs) {
        group.add(new MutableTreeItem(
                new OperatorTreeItem(type, null, name, null, null, null, parameters, inputs, outputs), false));
    }

    private void addSubroutines(List<TreeItem> subroutines) {
        // The work is done on a clone, so setSubroutineTree can still find the old subtree in
        // _root and swap it in one step.
        MutableTreeItem tree = (MutableTreeItem) _subroutineTree.clone();
        for (TreeItem subroutine : subroutines)
            removeItem(tree, subroutine.getName(), subroutine.getCategory());
        addToTree(tree, subroutines);
        setSubroutineTree(tree);
    }

    /**
     * Returns the operators of an operator library.
     */
    private static List<TreeItem> readOperators(List<XMLElement> elements) throws IOException {
        List<TreeItem> operators = new ArrayList<>();
        for (XMLElement element : findLibrary(elements, "OperatorLibrary").getChildren())
            if (element.getName().equalsIgnoreCase("Operator"))
                operators.add(new OperatorTreeItem(element.getChildren()));
        return operators;
    }

    /**
     * Returns the library element: the document root, or its child, when the file was written
     * with an enclosing root.
     */
    private static XMLElement findLibrary(List<XMLElement> elements, String name) throws IOException {
        // An empty list throws IndexOutOfBoundsException, not IOException.
        XMLElement root = elements.get(0);
        if (root.getName().equalsIgnoreCase(name))
            return root;
        for (XMLElement child : root.getChildren())
            if (child.getName().equalsIgnoreCase(name))
                return child;
        // The message is the element name followed by "?".
        throw new IOException(name + "?");
    }

    /**
     * Adds items to the category nodes of a tree named as their categories, making the missing
     * categories in the order met.
     */
    private static void addToTree(MutableTreeItem tree, List<TreeItem> items) {
        for (TreeItem item : items) {
            // Items without a category go into a category named by the empty string.
            String category = item.getCategory() == null ? "" : item.getCategory();
            MutableTreeItem categoryNode = null;
            // The first category node whose label equals the category is used, so the order in
            // which categories are met is kept.
            for (int i = 0; i < tree.getChildCount() && categoryNode == null; i++)
                if (category.equals(((MutableTreeItem) tree.getChildAt(i)).getUserObject()))
                    categoryNode = (MutableTreeItem) tree.getChildAt(i);
            if (categoryNode == null) {
                categoryNode = new MutableTreeItem(category, true);
                tree.add(categoryNode);
            }
            categoryNode.add(new MutableTreeItem(item, false));
        }
    }

    private static void removeItem(MutableTreeItem tree, String name, String category) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            MutableTreeItem categoryNode = (MutableTreeItem) tree.getChildAt(i);
            // Iterating backwards means a removal never shifts a child that has not been visited
            // yet.
            for (int j = categoryNode.getChildCount() - 1; j >= 0; j--) {
                // Every child of a category node must hold a TreeItem, or this cast fails.
                TreeItem item = (TreeItem) ((MutableTreeItem) categoryNode.getChildAt(j)).getUserObject();
                if (Objects.equals(item.getName(), name) && Objects.equals(item.getCategory(), category))
                    categoryNode.remove(j);
            }
        }
    }

    /**
     * Puts a new subtree (root, categories, items) in place of an old one, keeping the label of the
     * old root; every item takes the name of its category node as category.
     */
    private MutableTreeItem replaceSubtree(MutableTreeItem oldTree, MutableTreeItem newTree) {
        for (int i = 0; i < newTree.getChildCount(); i++) {
            MutableTreeItem categoryNode = (MutableTreeItem) newTree.getChildAt(i);
            // Overwriting the category with the node label means a category renamed in the editor
            // carries over to its items.
            for (TreeItem item : categoryNode.getTreeItems())
                item.setCategory((String) categoryNode.getUserObject());
        }
        // The old root's localized label is kept.
        newTree.setUserObject(oldTree.getUserObject());
        // oldTree must be a current child of _root. Otherwise the index is -1 and the removal
        // throws.
        int index = _root.getIndex(oldTree);
        _root.remove(index);
        // Inserting at the same index keeps the subtree's place among the root's children.
        _root.insert(newTree, index);
        nodeStructureChanged(_root);
        return newTree;
    }
}
