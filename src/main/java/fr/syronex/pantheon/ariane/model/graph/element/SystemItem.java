package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.ArgumentLineParser;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.SystemItemView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * A system command: its binary is a command line written by the user as
 * <tt>command&amp;format</tt>, as for an operator (see
 * {@link OperatorItem#getCommandPart(String)} and
 * {@link OperatorItem#getFormatPart(String)}). On execution the command runs
 * with the values of its parameters, mask and inputs and the names of its
 * outputs; its exit value is sent to its result slot.
 */
public final class SystemItem extends ControlItem {
	/**
	 * The tag name of this element in the XML tree.
	 */
	public static final String TAGNAME = "System";

	/**
	 * Creates a system command from its tree item; the user is asked for its
	 * numbers of slots.
	 * 
	 * @param treeItem
	 *            the tree item this item is created from.
	 * @param graph
	 *            the graph owner of this item.
	 * @throws InterruptedException
	 *             if the user cancelled the prototype dialog.
	 */
	public SystemItem(TreeItem treeItem, GraphPresenter graph) throws InterruptedException {
		super(new SystemItemView(), treeItem, graph, treeItem.getName());
		askAndSetPrototype(null, 1, 1, 1);
	}

	/**
	 * Creates a system command from its XML description.
	 * 
	 * @param graph
	 *            the graph owner of this item.
	 * @param elements
	 *            the XML elements describing this item.
	 * @throws IOException
	 *             if there was a problem while reading the XML elements.
	 */
	public SystemItem(GraphPresenter graph, List<XMLElement> elements) throws IOException {
		super(new SystemItemView(), graph);
		// The mask slot is not saved as a count, so it is created before the XML is read.
		createSlots(0, 0, 1, 0, 0);
		createFromXML(elements);
	}

	@Override
	protected void setPrototype(String name, int iIm, int iP, int oIm) {
		setAbstractName(name);
		// Whatever the prototype, a system command always has exactly one mask slot.
		createSlots(iIm, iP, 1, oIm, 0);
	}

	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * Returns an abstract command line of this item (execution without value
	 * check).
	 * 
	 * @return the corresponding command line.
	 */
	public List<String> buildAbstractCommandLine(List<String> maskLine, List<String> parameterLine,
			List<String> inputLine, List<String> outputLine) {
		// Unlike primitiveExecute, the command part is used as written, without getAbsoluteBinary,
		// and no slot value is read.
		return ArgumentLineParser.parse(OperatorItem.getCommandPart(getBinary()),
				OperatorItem.getFormatPart(getBinary()), maskLine, parameterLine, inputLine, outputLine);
	}

	/**
	 * Builds the command line from the parameters, the optional mask, the
	 * inputs and the outputs of this item, then runs it.
	 * 
	 * @return <code>false</code> if a parameter or an input has no value yet.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			final String command = OperatorItem.getCommandPart(getBinary());
			// A blank command is rejected before any slot is read.
			if (command == null || command.trim().isEmpty()) {
				throw new ArianeRuntimeException(ArianeSettings.getString("Generator.error3") + getName() + "("
						+ getId() + ")");
			}
			final List<String> parameterLine = new LinkedList<String>();
			for (ParameterSlot slot : getInputParameterSlots()) {
				if (!slot.hasValue(true)) {
					// The first parameter without a value stops the build; nothing is run and the
					// status is unchanged.
					return false;
				}
				parameterLine.add(slot.getValue());
			}
			final List<String> maskLine = new LinkedList<String>();
			// The mask is optional: it is added only when connected and valued; otherwise maskLine
			// stays empty.
			if (getInputMaskSlot().isConnected() && getInputMaskSlot().hasValue(false)) {
				maskLine.add(getInputMaskSlot().getValue());
			}
			final List<String> inputLine = new LinkedList<String>();
			for (InputDataSlot slot : getInputDataSlots()) {
				if (!slot.hasValue(true)) {
					return false;
				}
				inputLine.add(slot.getValue());
			}
			final List<String> outputLine = new LinkedList<String>();
			for (OutputDataSlot slot : getOutputDataSlots()) {
				// Outputs are given to the command as their temporary names, since the command
				// writes those files.
				outputLine.add(slot.getTempName());
			}
			// Only the command is resolved to an absolute binary; the format part is used as
			// written.
			final List<String> commandLine = ArgumentLineParser.parse(UserPreferences.getAbsoluteBinary(command),
					OperatorItem.getFormatPart(getBinary()), maskLine, parameterLine, inputLine, outputLine);
			Ariane.getPresenter().printSystemMessage(String.join(" ", commandLine));
			// RUNNING is set only once every value has been gathered.
			changeStatus(Status.RUNNING);
			final int exitValue = runProcess(commandLine);
			// The exit value is the result, as in the generated scripts; the outputs are the files
			// the command wrote.
			for (OutputDataSlot slot : getOutputDataSlots()) {
				// Outputs are set whatever the exit value: a nonzero exit is not a failure here,
				// only the reported result.
				slot.setValue();
			}
			getOutputResultSlot().setValue(Integer.toString(exitValue));
			changeStatus(Status.EXECUTED);
			return true;
		} catch (ArianeException e) {
			// Each exception type maps to its own error code; the value built by displayError is
			// what is thrown.
			throw displayError(e, e.getErrorCode());
		} catch (IOException e) {
			throw displayError(e, ArianeSettings.ErrorCode.INPUT_OUTPUT);
		} catch (InterruptedException e) {
			throw displayError(e, ArianeSettings.ErrorCode.INTERRUPTED_EXECUTION);
		}
	}
}
