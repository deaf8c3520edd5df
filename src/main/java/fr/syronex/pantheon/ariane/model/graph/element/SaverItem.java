package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingInputException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingParameterException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.DataFileView;
import fr.syronex.pantheon.ariane.view.graph.element.SaverItemView;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * <b>RESPONSABILITY DESCRIPTION:</b><br/>
 * <span lang="fr">représente une <tt>sauvegarde</tt> : le fichier reçu en
 * entree est copie dans le fichier filename, dont le nom est rendu en
 * sortie.</span>
 */
public final class SaverItem extends DataFile {
	/**
	 * The tag name of this element in the XML tree.
	 */
	public static final String TAGNAME = "Saver";

	/**
	 * Instanciates a new saver graph element.
	 *
	 * @param treeItem
	 *            is the treeitem representing this graph element.
	 * @param graph
	 *            is the graph presenter which this element belongs to.
	 */
	public SaverItem(TreeItem treeItem, GraphPresenter graph) {
		super(new SaverItemView(), treeItem, graph, treeItem.getName(), null);
		// This creates one input, one filename parameter, one output and the fifth fixed slot.
		createSlots(1, 1, 0, 1, 1);
	}

	/**
	 * Instanciates a new saver graph element from its XML description.
	 *
	 * @param graph
	 *            is the graph presenter which this element belongs to.
	 * @param data
	 *            contains the XML elements describing this element.
	 * @throws IOException
	 */
	public SaverItem(GraphPresenter graph, List<XMLElement> data) throws IOException {
		// Only the fifth slot is created first. The XML restores the others.
		super(new SaverItemView(), graph);
		// Proceed to creation for setting right values
		createSlots(0, 0, 0, 0, 1);
		// Update elements from xml
		createFromXML(data);
		// Verify output slot
		if (getOutputDataSlots().isEmpty())
			createSlots(0, 0, 0, 1, 0);
	}

	/** {@inheritDoc} */
	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/** {@inheritDoc} */
	@Override
	public void setBinary(String binary) {
		// A null or blank binary is ignored, and the previous filename is kept.
		if (binary != null && !binary.trim().isEmpty()) {
			String currentDirectory = getGraph().getDirectoryName();
			// The filename is set relative to the graph's directory.
			super.setBinary(setPathToFilename(binary, currentDirectory));
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getBinary(String directory) {
		return getRelativePath(super.getBinary(), directory, UserPreferences.getPreferredFileDirectory());
	}

	/**
	 * Copies the input file into the target file and sends the name of this
	 * file to the outputs.
	 *
	 * @return <code>false</code> if the input has no value yet,
	 *         <code>true</code> once the file has been saved.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {

			// This is cleared first, so a skipped or failed run leaves no current filename.
			setCurrentFilename(null);
			// This assumes one input data slot, as both constructors create.
			InputDataSlot inputSlot = getInputDataSlots().get(0);
			// If file is correct
			if (inputSlot.hasValue(true)) {

				// Get the data file
				File file = getFilename();
				// Copy input slot in our filename
				copyFile(inputSlot.getValue(), file.getAbsolutePath());
				// Report save
				String exec = ArianeSettings.getString("ImageFile.save") + ": " + file.getAbsolutePath();
				Ariane.getPresenter().printSystemMessage(exec);
				String filename = file.getAbsolutePath();
				setCurrentFilename(filename);
				// Downstream elements receive the absolute path of the saved copy, not the input
				// file name.
				getOutputDataSlots().get(0).setValue(filename);

				if (getOutputResultSlot() != null) {
					getOutputResultSlot().setValue(filename);
				}
			} else {
				return false;
			}
		} catch (ArianeException e) {
			// Unlike in OperatorItem, the status is left unchanged outside a running execution.
			if (GraphPresenter.isExecutionRunning()) {
				Ariane.getPresenter().printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(),
						e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(Status.ERROR);
			}
			throw new ArianeRuntimeException(e);
		} catch (IOException e) {
			if (GraphPresenter.isExecutionRunning()) {
				Ariane.getPresenter().printErrorMessage(ArianeSettings.ErrorCode.INPUT_OUTPUT, getAbsoluteName(), getId(),
						ArianeSettings.getString("ImageFile.error6") + e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(Status.ERROR);
			}
			throw new ArianeRuntimeException(e);
		}
		changeStatus(Status.EXECUTED);
		return true;
	}

	/**
	 * Return the file where to save the input file.
	 * 
	 * @return the data file, that may not exist.
	 */
	private File getFilename() throws ArianeMissingParameterException, ArianeMissingInputException {

		// The parameter slot may be absent after loading from XML.
		ParameterSlot parameter = getInputParameterSlots().isEmpty() ? null : getInputParameterSlots().get(0);
		File file = null;

		if (parameter != null && parameter.hasValue(false)) {
			// Clean propertyname if connected to a parameter
			((DataFileView) getView()).changeBinaryName(getView().getNameEditor(), null, false);
			file = new File(parameter.getValue());
		} else if (getBinary() != null && !getBinary().isEmpty()) {
			file = new File(getBinary());
		} else {
			// Having neither a parameter value nor a binary is an error, not a "not ready" result.
			throw new ArianeMissingInputException(ArianeSettings.getString("ImageFile.error7"));
		}

		return file;
	}

	/**
	 * Hook called by its associated input slot when it is connected/disconnected to
	 * another graph element.
	 */
	@Override
	public void fireConnectionHook(InputSlot slot, boolean connection) {
		// Disable button change filename if input is connected
		if (!getInputParameterSlots().isEmpty() && slot == getInputParameterSlots().get(0))
			((SaverItemView) getView()).setButtonEnabled(!connection);
	}
}
