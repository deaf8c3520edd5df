package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.FileNameItemView;

import java.io.File;
import java.io.IOException;
import java.util.List;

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
     */
    public FileNameItem(TreeItem treeItem, GraphPresenter graph) {
        super(new FileNameItemView(), treeItem, graph, treeItem.getName());
        // The parent setter is called directly because this class's setFormula ignores empty
        // strings. That way the formula starts as "" rather than null.
        super.setFormula("");
        setComment(getAbstractFileName());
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
    public FileNameItem(GraphPresenter graph, List<XMLElement> elements) throws IOException {
        super(new FileNameItemView(), graph);
        super.setFormula("");
        createFromXML(elements);
        setComment(getAbstractFileName());
    }

    /*
     * METHODS
     */
    /**
     * isArgument determines whether the file represents the default argument
     * of the graph script.
     */
    @Override
    public boolean isArgumentOfRelatedScript() {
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
     * setFormula is redefined in order to resolve path names to absolute ones.
     */
    @Override
    public void setFormula(final String formula) {
        // Empty strings are ignored, so a formula can never be cleared back to "" through this
        // method. Non-empty paths are stored as absolute paths, resolved against the directory of
        // the root graph's file. When the graph has not been saved, currentDirectory is null and
        // relative names are resolved against the process's working directory.
        if (formula.length() > 0) {
            String currentDirectory = getGraph().getDirectoryName();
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
        return DataFile.getRelativePath(super.getFormula(), directory, UserPreferences.getPreferredFileDirectory());
    }

    /**
     * Gets the formula label of this FileNameItem.
     * 
     * @return the formula label of this FileNameItem.
     */
    @Override
    public String getFormulaLabel() {
        return ArianeSettings.getString("PropertyViewer.filename.formula");
    }

    @Override
    public String getFormulaText() {
        if (getFormula().length() > 0) {
            final File file = new File(getFormula());
            return file.getName();
        }
        return ArianeSettings.getString("PropertyViewer.browser");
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
    protected boolean primitiveExecute() throws ArianeRuntimeException {
        try {
            final String filename = getFormula();
            if (filename == null || filename.isEmpty()) {
                // An empty file name is raised as an ArithmeticException so that it is caught
                // below and reported under the ARITHMETICS error code.
                throw new ArithmeticException(ArianeSettings.getString("arithmetic.error18"));
            }

            File file = new File(filename);
            // register modification date
            _lastModified = file.lastModified();
            
            // The output is the absolute path, not the relative form that is saved to file.
            getOutputResultSlot().setValue(filename);
            changeStatus(Status.EXECUTED);
            return true;
        } catch (ArithmeticException e) {
            if (GraphPresenter.isExecutionRunning()) {
                Ariane.getPresenter().printErrorMessage(ArianeSettings.ErrorCode.ARITHMETICS,
                    getAbsoluteName(), getId(), e.getLocalizedMessage());
                getGraph().stopExecution();
                changeStatus(Status.ERROR);
            }
            throw new ArianeRuntimeException(e);
        }
    }
}
