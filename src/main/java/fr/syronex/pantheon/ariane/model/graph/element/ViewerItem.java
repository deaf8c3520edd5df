package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.ViewerItemView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * A viewer: on execution, the data received on its input is shown with the
 * visualisation command, then passed on unchanged to its output. The command
 * is the one of the item when it has one, the visualisation command of the
 * preferences otherwise. A viewer runs again at each execution.
 */
public final class ViewerItem extends ControlItem {
	/**
	 * The tag name of this element in the XML tree.
	 */
	public static final String TAGNAME = "Viewer";

	/**
	 * Creates a viewer from its tree item.
	 * 
	 * @param treeItem
	 *            the tree item this viewer is created from.
	 * @param graph
	 *            the graph owner of this viewer.
	 */
	public ViewerItem(TreeItem treeItem, GraphPresenter graph) {
		super(new ViewerItemView(), treeItem, graph, treeItem.getName());
		// One input and one output; no parameter, mask or result slot.
		createSlots(1, 0, 0, 1, 0);
	}

	/**
	 * Creates a viewer from its XML description.
	 * 
	 * @param graph
	 *            the graph owner of this viewer.
	 * @param elements
	 *            the XML elements describing this viewer.
	 * @throws IOException
	 *             if there was a problem while reading the XML elements.
	 */
	public ViewerItem(GraphPresenter graph, List<XMLElement> elements) throws IOException {
		super(new ViewerItemView(), graph);
		createFromXML(elements);
	}

	/** A viewer has no prototype. */
	@Override
	protected void setPrototype(String name, int iIm, int iP, int oIm) {
	}

	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * @return the visualisation command of this viewer: its own command, or
	 *         the one of the preferences when it has none.
	 */
	public String getViewerCommandName() {
		// Only null falls back to the preferences; a non-null binary is used as it is, even when
		// blank.
		return getBinary() == null ? UserPreferences.getCommandVisu() : getBinary();
	}

	/**
	 * Runs the visualisation command on the input data, prints what it writes
	 * to the console and passes the input on to the output.
	 * 
	 * @return <code>false</code> if the input has no value yet.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			final InputDataSlot input = getInputDataSlots().get(0);
			// Returns false before any command runs or the status changes.
			if (!input.hasValue(true)) {
				return false;
			}
			final String command = UserPreferences.getAbsoluteBinary(getViewerCommandName());
			if (command == null || command.trim().isEmpty()) {
				throw new ArianeRuntimeException(ArianeSettings.getString("Operator.error5"));
			}
			final List<String> commandLine = new LinkedList<String>();
			commandLine.add(command);
			// The command gets exactly one argument, the input value.
			commandLine.add(input.getValue());
			// The message shows the command name before it is resolved to an absolute binary.
			Ariane.getPresenter().printSystemMessage(getViewerCommandName() + " " + input.getValue());
			changeStatus(Status.RUNNING);
			// Unlike a system command, a nonzero exit value is an error here, and the output is
			// left unset.
			if (runProcess(commandLine) != 0) {
				throw new ArianeRuntimeException(ArianeSettings.getString("Operator.error2"));
			}
			// The output gets the input's own value, so the data pass through unchanged.
			getOutputDataSlots().get(0).setValue(input.getValue());
			changeStatus(Status.EXECUTED);
			return true;
		} catch (ArianeException e) {
			throw displayError(e, e.getErrorCode());
		} catch (IOException e) {
			throw displayError(e, ArianeSettings.ErrorCode.INPUT_OUTPUT);
		} catch (InterruptedException e) {
			throw displayError(e, ArianeSettings.ErrorCode.INTERRUPTED_EXECUTION);
		}
	}
}
