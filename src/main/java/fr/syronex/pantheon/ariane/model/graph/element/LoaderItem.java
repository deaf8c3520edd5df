package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.exception.ArianeDataFileIOException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingParameterException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.DataFileView;
import fr.syronex.pantheon.ariane.view.graph.element.LoaderItemView;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Model to describe a graph item that has an associated file which is
 * loaded for that type of items.
 * 
 */
public final class LoaderItem extends DataFile {

	/** XML tag describing a loader item. */
	public static final String TAGNAME = "Loader";

	/**
	 * Last modification date of the binary file, as known when it was last
	 * loaded.
	 */
	private long _dateOfLastModification;

	/**
	 * Default constructor.
	 * 
	 * @param treeItem
	 *            Tree item for which this item is emphasized. Default name is
	 *            the associated file name.
	 * @param graph
	 *            Sub-graph to which the item belongs to.
	 */
	public LoaderItem(TreeItem treeItem, GraphPresenter graph) {
		super(new LoaderItemView(), treeItem, graph, treeItem.getName(), null);
		// No data input, one parameter slot for the file name, one output data slot, and a result
		// slot from the last count.
		createSlots(0, 1, 0, 1, 1);
	}

	/**
	 * Constructor called when reading an XML description of a model item.
	 * 
	 * @param graph
	 *            Graph to which the item belongs to.
	 * @param data
	 *            XML data describing the model.
	 * @throws IOException
	 *             An error occurred in the XML stream.
	 */
	public LoaderItem(GraphPresenter graph, List<XMLElement> data) throws IOException {
		super(new LoaderItemView(), graph);
		// The result slot is created before the XML is read. The parameter slot is added
		// afterwards, only if the description gave none, because primitiveExecute and
		// fireConnectionHook read it at index 0.
		createSlots(0, 0, 0, 0, 1);
		createFromXML(data);
		if (getInputParameterSlots().isEmpty()) {
			createSlots(0, 1, 0, 0, 0);
		}
	}

	/**
	 * Returns the XML tag describing a loader item.
	 * 
	 * @return The XML tag as a string.
	 */
	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * Converts the absolute name of the binary file into a relative one, if it
	 * is possible.
	 * 
	 * @param resultDirectory
	 *            Directory relative to which the name is computed.
	 * @return Name of the file relative to the given directory if it is
	 *         possible.
	 */
	@Override
	public String getBinary(String resultDirectory) {
		return getRelativePath(super.getBinary(), resultDirectory, UserPreferences.getPreferredFileDirectory());
	}

	/**
	 * Sets the binary to the full path of the file name. Null or blank names
	 * are ignored.
	 * 
	 * @param pathname
	 *            Initial pathname.
	 */
	@Override
	public void setBinary(String pathname) {
		// A null or blank name leaves the previous binary in place.
		if ((pathname != null) && (!pathname.trim().isEmpty())) {
			String currentDirectory = getGraph().getDirectoryName();
			// A relative name is resolved against the graph's directory.
			super.setBinary(setPathToFilename(pathname, currentDirectory));
		}
	}

	/**
	 * Synchronizes the content of the view related to this model with the
	 * content of the file system.
	 */
	public void synchronizeWithFileSystem() {
		if (getBinary() != null) {
			File file = new File(getBinary());
			// File.lastModified returns 0 for a missing file, so a vanished file never triggers a
			// reset. An existing file with no load recorded yet does trigger one.
			if (_dateOfLastModification < file.lastModified()) {
				// The file has been modified.
				resetAll();
				_dateOfLastModification = file.lastModified();
			}
		}
	}

	/**
	 * Checks that the file exists and outputs its absolute name.
	 * 
	 * @return <code>true</code> if execution ended with success.
	 * @throws ArianeRuntimeException
	 *             A runtime error occurred during execution.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			// The name is cleared first so a failed run leaves no stale file name behind.
			setCurrentFilename(null);
			ParameterSlot parameter = getInputParameterSlots().isEmpty() ? null : (ParameterSlot) getInputParameterSlots().get(0);

			File file;
			// A value on the parameter slot takes priority over the stored binary.
			if ((parameter != null) && (parameter.hasValue(false))) {
				// The file name comes from the input parameter.
				((DataFileView) getView()).changeBinaryName(getView().getNameEditor(), null, false);
				file = new File(parameter.getValue());
			} else {
				if ((getBinary() == null) || (getBinary().isEmpty())) {
					throw new ArianeDataFileIOException(ArianeSettings.ErrorCode.MISSING_FILE, ArianeSettings.getString("ImageFile.error3"));
				}
				file = new File(getBinary());
				// The time is recorded here so that synchronizeWithFileSystem does not reset the
				// item right after a run.
				_dateOfLastModification = file.lastModified();
			}
			// Only existence is checked; the file is not opened.
			if (!file.exists()) {
				throw new ArianeDataFileIOException(ArianeSettings.ErrorCode.UNKNOWN_FILE,
						ArianeSettings.getString("ImageFile.error4") + " \"" + file.getAbsolutePath() + "\"");
			}
			// A relative parameter value is resolved against the working directory of the JVM.
			String filename = file.getAbsolutePath();
			((OutputDataSlot) getOutputDataSlots().get(0)).setValue(filename);
			setCurrentFilename(filename);
			if (getOutputResultSlot() != null) {
				getOutputResultSlot().setValue(filename);
			}
		} catch (ArianeDataFileIOException | ArianeMissingParameterException e) {
			if (GraphPresenter.isExecutionRunning()) {
				Ariane.getPresenter()
						.printErrorMessage(e instanceof ArianeDataFileIOException ? ((ArianeDataFileIOException) e).getErrorCode() : ((ArianeMissingParameterException) e).getErrorCode(), getAbsoluteName(), getId(), e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(Status.ERROR);
			}
			throw new ArianeRuntimeException(e);
		}
		changeStatus(Status.EXECUTED);
		return true;
	}

	/**
	 * Fires this method when the status of the connection corresponding to the
	 * slot given as parameter is changed.<br>
	 * The button should be enabled (resp. disabled) when the connection is
	 * reset (resp. set).
	 * 
	 * @param slot
	 *            The slot for which we enable or disable the button.
	 * @param enabled
	 *            The new status of the connection.
	 */
	@Override
	public void fireConnectionHook(InputSlot slot, boolean enabled) {
		// Only the first parameter slot controls the button: connected means disabled.
		if (slot == getInputParameterSlots().get(0)) {
			((LoaderItemView) getView()).setButtonEnabled(!enabled);
		}
	}
}
