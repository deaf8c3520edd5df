package fr.syronex.pantheon.ariane.graph.item;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.command.ChangeArgumentValueEdit;
import fr.syronex.pantheon.ariane.graph.item.etc.PropertyViewer;
import fr.syronex.pantheon.ariane.ui.PreferenceChooser;
import fr.syronex.pantheon.ariane.ui.Workspace;
import fr.syronex.pantheon.ariane.utils.TreeItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * A FileName object stores an absolute pathname of a binary file or directory.
 */
public final class FileNameItem extends ControlItem implements IScriptArgument {
    // GRAPH
    /**
     * the tag used to express a <code> FileNameItem</code> in an XML file.
     */
    public static final String TAGNAME = "Filename";
    // FIELDS
    /**
     * True if and only if this file shall be treated as the default script input
     * argument.
     */
    private boolean _isArgument;
    /**
     * Used to consider a file as default script argument.
     */
    private JCheckBox _checkBox;
    private JButton _browser;
    /**
     * The last modified date registered in the filesystem during the execution
     * of this file.
     */
    private long _lastModified;

    /*
     * CONSTRUCTORS
     */
    /**
     * Creates an empty <code>FileNameItem</code> object. The user can make
     * up a number of changes on this object to create the wanted
     * <code>FileNameItem</code> instance.
     * 
     * @param treeItem
     *            the tree item this object is created from.
     * @param graph
     *            the graph owner of this <code>FileNameItem</code> object.
     * @param name
     *            the name of this object.
     */
    public FileNameItem(TreeItem treeItem, Graph graph, String name) {
        super(treeItem, graph, name);
        // The parent setter is called directly because this class's setFormula ignores empty
        // strings. That way the formula starts as "" rather than null.
        super.setFormula("");
        setComment(getAbstractFileName());
        draw();
    }

    /**
     * Creates a <code>FileNameItem</code> object which belongs to a specified
     * graph.
     * 
     * @param graph
     *            the graph owner of this object.
     * @param elements
     *            a list of XML nodes describing this object.
     * @throws IOException
     *             if there was a problem while reading the XML files.
     */
    public FileNameItem(Graph graph, List<XMLElement> elements) throws IOException {
        super(graph);
        super.setFormula("");
        load(elements);
        setComment(getAbstractFileName());
        draw();
    }

    /*
     * METHODS
     */
    /**
     * isArgument determines whether the file represents the default argument
     * of the graph script.
     */
    @Override
    public boolean isArgument() {
        return _isArgument;
    }

    /**
     * setIsArgument sets whether this parameter can be managed as an argument of
     * a script.
     * 
     * @param value
     *            a boolean indicating whether this parameter represents the
     *            default argument of the graph script.
     */
    @Override
    public void setIsArgument(boolean value) {
        _isArgument = value;
    }

    @Override
    protected void setPrototype(String name, int iIm , int iP, int oIm) {
    }

    /**
     * Gets an <code>ArrayList</code> containing the check box that marks this
     * <code>FileNameItem</code> as the script argument.
     * 
     * @return an <code>ArrayList</code> of <code>PropertyCouple</code>
     *         specific to this instance of <code>FileNameItem</code>.
     */
    @Override
    public ArrayList<PropertyViewer.PropertyCouple> getSpecificProperties() {
        final ArrayList<PropertyViewer.PropertyCouple> properties = new ArrayList<PropertyViewer.PropertyCouple>();
        // Argument
        _checkBox = new JCheckBox();
        _checkBox.setSelected(_isArgument);
        _checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                _isArgument = ((JCheckBox) event.getSource()).isSelected();
                getGraph().setModified(true);
                getGraph().startActionEdition();
                getGraph().validateAction(
                        new ChangeArgumentValueEdit(FileNameItem.this, _checkBox, _isArgument));
                getGraph().endActionEdition();
            }
        });
        properties.add(new PropertyViewer.PropertyCouple(Ariane.getString("PropertyViewer.argument"),
                _checkBox));
        return properties;
    }

    @Override
    protected void onMouseDoubleClicked(final MouseEvent event) {
        // double-clic means edit file name
        if (getFormula().trim().length() == 0) { // no file executes the "Browse..."
            // Assumes getFormulaEditor has already created _browser; before that, the field is
            // null.
            _browser.doClick();
        } else { // otherwise, open the file in the text editor
            final String command = PreferenceChooser.get("TextEditor");
            if (command == null || command.isEmpty()) {
                Ariane.getWorkspace().printErrorMessage(Ariane.getString("FileNameItem.error2"));
            } else {
                try {
                    // The command and path are joined with a space and split again by exec, so a
                    // path containing spaces reaches the editor as several arguments.
                    Runtime.getRuntime().exec(command + " " + getFormula());
                } catch (IOException ioe) {
                    Ariane.getWorkspace().printErrorMessage(
                        Ariane.getString("FileNameItem.error1") + " " + command);
                }
            }
        }
    }

    /**
     * setFormula is redefined in order to resolve path names to absolute ones.
     */
    @Override
    public void setFormula(final String formula) {
        // Empty strings are ignored, so a formula can never be cleared back to "" through this
        // method. Non-empty paths are stored as absolute paths, resolved against the directory of
        // the root graph's file. When the graph has not been saved, currentDirectory is null and
        // relative names are resolved against the process's working directory.
        if (formula.length() > 0) {
            String currentDirectory = null;
            if (getGraph().getRoot().getFileName() != null) {
                currentDirectory = getGraph().getRoot().getFileName().getParent();
            }
            super.setFormula(DataFile.setPathToFilename(formula, currentDirectory));
        }
    }

    /**
     * changeFormula is redefined to keep the comment in sync with the file name.
     */
    @Override
    public boolean changeFormula(String textFormula) {
        // Always returns true: a file name is never rejected, unlike an EvalItem formula.
        if (getFormula() != null && getFormula().equals(textFormula)) {
            return true;
        }
        setFormula(textFormula);
        setComment(getAbstractFileName());
        return true;
    }

    /**
     * getFormula() of a <code>FileNameItem</code> differs from its inherited
     * parent <code>getFormula()</code> because we want the relative file path to
     * be stored instead of the absolute one. Relative file paths facilitate the
     * displacement of a graph between computers.
     */
    @Override
    public String getFormula(String directory) {
        // Used when saving, so the stored path is relative to FileDirectory or to the given
        // directory. setFormula turns it back into an absolute path on load.
        return DataFile.getRelativePath(super.getFormula(), directory);
    }

    /**
     * Gets the formula label of this FileNameItem.
     * 
     * @return the formula label of this FileNameItem.
     */
    @Override
    public String getFormulaLabel() {
        return Ariane.getString("PropertyViewer.filename.formula");
    }

    /**
     * getFormulaEditor() returns as a component a JButton which will call
     * for the browse dialog window.
     * 
     * @return a JButton which becomes a browse button.
     */
    @Override
    public JComponent getFormulaEditor() {
        _browser = new JButton();
        _browser.setText(getFormulaText());
        _browser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                final String currentFile = getFormula();
                final JFileChooser fileChooser = new JFileChooser();
                // The dialog opens on the current file when it exists, and otherwise on the
                // workspace's current directory.
                if (currentFile != null && !currentFile.trim().isEmpty()
                        && new File(currentFile).exists()) {
                    fileChooser.setSelectedFile(new File(currentFile));
                } else {
                    fileChooser.setCurrentDirectory(new File(Workspace.getCurrentDir()));
                }
                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                fileChooser.setDialogTitle(Ariane.getString("FileChooser.titleOpenFile"));

                final int returnVal = fileChooser.showOpenDialog(Ariane.getFrame());
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    changeFormula(_browser, fileChooser.getSelectedFile().getAbsolutePath(),
                            true);
                }
            }
        });
        return _browser;
    }

    @Override
    public String getFormulaText() {
        if (getFormula().length() > 0) {
            final File file = new File(getFormula());
            return file.getName();
        }
        return Ariane.getString("PropertyViewer.browser");
    }

    /**
     * synchronizeWithFileSystem checks that the last modified date of file
     * corresponds to the date registered in this FileNameItem. If not, the
     * FileNameItem is considered as modified and its execution status is reset.
     */
    public void synchronizeWithFileSystem() {
        if (getFormula() == null) {
            return;
        }
        File file = new File(getFormula());
        // lastModified returns 0 for a missing file, so a file that disappears never triggers a
        // reset. Only a newer timestamp resets the item, and the new date is stored afterwards so
        // the same change is not detected twice.
        if (_lastModified < file.lastModified()) {
            resetAll();
            _lastModified = file.lastModified();
        }
    }

    /*
     * GRAPH
     */
    /**
     * Returns the XML tagname <code>String</code> of this
     * <code>FileNameItem</code> object.
     * 
     * @return TAGNAME.
     */
    @Override
    public String getTagName() {
        return TAGNAME;
    }

    /**
     * Returns for logo representation of the processor minimal information
     * (the file name without its directory).
     */
    private String getAbstractFileName() {
        if (getFormula() == null || getFormula().trim().length() == 0) {
            return "";
        }
        final File filename = new File(getFormula());
        return filename.getName();
    }

    /*
     * EXECUTION
     */
    @Override
    protected boolean primitiveExecute(boolean isFailureFatalError) {
        try {
            final String filename = getFormula();
            if (filename == null || filename.isEmpty()) {
                // An empty file name is raised as an ArithmeticException so that it is caught
                // below and reported under the ARITHMETICS error code.
                throw new ArithmeticException(Ariane.getString("arithmetic.error18"));
            }

            File file = new File(filename);
            // register modification date
            _lastModified = file.lastModified();
            
            // The output is the absolute path, not the relative form that is saved to file.
            getOutputResultSlot().setValue(filename);
            changeStatus(Status.EXECUTED);
            return true;
        } catch (ArithmeticException e) {
            if (isFailureFatalError && !Graph.isExecutionStopped()) {
                Ariane.getWorkspace().printErrorMessage(Ariane.ErrorCode.ARITHMETICS,
                    getAbsoluteName(), getId(), e.getLocalizedMessage());
                getGraph().stopExecution();
                changeStatus(Status.ERROR);
            }
            return false;
        }
    }

    /*
     * DISPLAY
     */
    /**
     * initPopup() initializes the popup menu of this item.
     */
    @Override
    protected JPopupMenu initPopup() {
        final JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem item = null;

        item = new JMenuItem(Ariane.getString("Graph.Menu.copy"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Ariane.getWorkspace().copy();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        popupMenu.add(item);

        item = new JMenuItem(Ariane.getString("Graph.Menu.cut"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Ariane.getWorkspace().cut();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        popupMenu.add(item);

        popupMenu.addSeparator();

        item = new JMenuItem(Ariane.getString("PopupMenu.execute"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                getGraph().execute();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        popupMenu.add(item);

        item = new JMenuItem(Ariane.getString("PopupMenu.reset"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                resetAll();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
        popupMenu.add(item);

        item = new JMenuItem(Ariane.getString("PopupMenu.remove"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                delete();
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        popupMenu.add(item);
        return popupMenu;
    }
}
