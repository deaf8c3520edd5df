package fr.syronex.pantheon.ariane.model.generator;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.exception.ArianeBadGraphException;
import fr.syronex.pantheon.ariane.model.graph.element.CompositeItem;
import fr.syronex.pantheon.ariane.model.graph.element.ConstantItem;
import fr.syronex.pantheon.ariane.model.graph.element.EvalItem;
import fr.syronex.pantheon.ariane.model.graph.element.FileNameItem;
import fr.syronex.pantheon.ariane.model.graph.element.ForControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.FormatItem;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.IScriptArgument;
import fr.syronex.pantheon.ariane.model.graph.element.IfControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.LoaderItem;
import fr.syronex.pantheon.ariane.model.graph.element.MacroOperatorItem;
import fr.syronex.pantheon.ariane.model.graph.element.MergeControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.OperatorItem;
import fr.syronex.pantheon.ariane.model.graph.element.SaverItem;
import fr.syronex.pantheon.ariane.model.graph.element.ScriptItem;
import fr.syronex.pantheon.ariane.model.graph.element.SelectControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.element.SystemItem;
import fr.syronex.pantheon.ariane.model.graph.element.ViewerItem;
import fr.syronex.pantheon.ariane.model.graph.element.VirtualItem;
import fr.syronex.pantheon.ariane.model.graph.element.WhileControlStructureItem;
import fr.syronex.pantheon.ariane.model.graph.slot.InputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.SlotModel;
import fr.syronex.pantheon.ariane.presenter.Presenter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Base of the code generators. A generator writes the script of a graph in one language, in this
 * order: header, utility subroutines, one subroutine per sub-graph (macro operators, For and While
 * loops), the main program (prologue, the code of the items in execution order, epilogue) and
 * footer. Subclasses write each of these parts and the code of each kind of item through print and
 * println. An instance writes one script: the subclasses keep the names of the images they create.
 */
public abstract class CodeGenerator {

	/**
	 * Graph number of the items of the main program. The prologues bind the script arguments and
	 * input files under graph 1, so the body of the main program is written with it too, whatever
	 * the identifier of the root graph. Sub-graphs keep their own identifier.
	 */
	private static final int MAIN_GRAPH_ID = 1;

	/**
	 * One row per language: name, description of the file filter (what the script name chooser
	 * returns) and suffix of the script. The rows are in the order of createCodeGenerator.
	 */
	private static final String[][] AVAILABLE_LANGUAGES = {
		{"C++", "C++ source (*.cpp)", "cpp"},
		{"MS-DOS", "MS-DOS batch file (*.bat)", "bat"},
		{"Perl", "Perl script (*.pl)", "pl"},
		{"Python", "Python script (*.py)", "py"}
	};

	/** The script file to write. */
	private File _file;

	/** The stream on the script file, open during generate. */
	private FileOutputCode _output;

	/**
	 * Returns the languages that scripts can be written in.
	 * @return one row per language: name, description and suffix.
	 */
	public static String[][] getAvailableLanguages() {
		// The table itself, not a copy, is returned, so callers must not change its rows.
		return AVAILABLE_LANGUAGES;
	}

	/**
	 * Creates the generator of a language.
	 * @param file the script file to write.
	 * @param language the description of the language, as getAvailableLanguages gives it.
	 * @return the generator, or null for an unknown language.
	 */
	public static CodeGenerator createCodeGeneratorFromLanguage(File file, String language) {
		// Exact match on the description column, so a different case or spelling gives null.
		for (int i = 0; i < AVAILABLE_LANGUAGES.length; i++)
			if (AVAILABLE_LANGUAGES[i][1].equals(language))
				return createCodeGenerator(i, file);
		return null;
	}

	/**
	 * Creates the generator of the language whose scripts end with a suffix.
	 * @param file the script file to write.
	 * @param suffix the suffix of the script, without the dot ("py").
	 * @return the generator, or null for an unknown suffix.
	 */
	public static CodeGenerator createCodeGeneratorFromSuffix(File file, String suffix) {
		// Exact match on the suffix column: "PY" or ".py" gives null.
		for (int i = 0; i < AVAILABLE_LANGUAGES.length; i++)
			if (AVAILABLE_LANGUAGES[i][2].equals(suffix))
				return createCodeGenerator(i, file);
		return null;
	}

	private static CodeGenerator createCodeGenerator(int language, File file) {
		CodeGenerator generator;
		// The index is the row of AVAILABLE_LANGUAGES; every index past 2 gives Python, so a new
		// row needs its own case here.
		switch (language) {
		case 0:
			generator = new CppGenerator();
			break;
		case 1:
			generator = new MsdosGenerator();
			break;
		case 2:
			generator = new PerlGenerator();
			break;
		default:
			generator = new PythonGenerator();
		}
		// The file is set only here, after the generator is built.
		generator._file = file;
		return generator;
	}

	/**
	 * Writes the script of a graph. A graph that cannot be turned into a script, or a file that
	 * cannot be written, is reported to the user as an error message.
	 * @param presenter the presenter that shows the error messages.
	 * @param graphItems the items of the root graph.
	 * @return true when the script is written, false when an error was reported.
	 */
	public final boolean generate(Presenter presenter, List<GraphItemModel> graphItems) {
		try {
			// Each call opens a new stream on the script file.
			_output = new FileOutputCode(_file);
			// The stream is closed even when generation stops on a bad graph or a write error.
			try {
				generateScript(graphItems);
			} finally {
				_output.close();
			}
			return true;
		} catch (ArianeBadGraphException e) {
			// Only these two are reported; any runtime exception from a generator goes on to the
			// caller.
			presenter.printErrorMessage(e.getMessage());
		} catch (IOException e) {
			presenter.printErrorMessage(e.getLocalizedMessage());
		}
		return false;
	}

	private void generateScript(List<GraphItemModel> graphItems) throws ArianeBadGraphException {
		// Ordered first, so the argument, input and output lists follow execution order.
		List<GraphItemModel> litems = buildOrderedItemsSequenceUsingTopologicalSort(graphItems);
		// The script arguments are the constants and file names marked as such, the input files
		// the loaders and the output files the savers whose file name is not given by a link.
		List<GraphItemModel> arguments = new ArrayList<GraphItemModel>();
		List<GraphItemModel> inputs = new ArrayList<GraphItemModel>();
		List<GraphItemModel> outputs = new ArrayList<GraphItemModel>();
		// The else-if chain puts an item in one list at most; a saver counts only when its image
		// input is connected.
		for (GraphItemModel item : litems) {
			if ((item instanceof IScriptArgument) && ((IScriptArgument) item).isArgumentOfRelatedScript())
				arguments.add(item);
			else if ((item instanceof LoaderItem) && !isFileNameConnected(item))
				inputs.add(item);
			else if ((item instanceof SaverItem) && item.getInputDataSlots().get(0).isConnected()
					&& !isFileNameConnected(item))
				outputs.add(item);
		}
		generateScriptHeader(_file.getName(), arguments, inputs, outputs);
		generateUtilitySubroutinesDefinition();
		generateSubroutinesDefinition(litems);
		generateMainPrologue(litems, arguments, inputs, outputs);
		// Main body written with graph 1 and indent 1, matching what the prologue binds.
		generateSubroutineBody(litems, MAIN_GRAPH_ID, 1);
		generateMainEpilogue(arguments, inputs, outputs);
		generateScriptFooter();
	}

	private static boolean isFileNameConnected(GraphItemModel item) {
		// The first parameter slot carries the file name; an item with no parameter slot counts as
		// unconnected.
		return !item.getInputParameterSlots().isEmpty() && item.getInputParameterSlots().get(0).isConnected();
	}

	// --------------------------------------------------------------------
	// Parts of the script, written by each language
	// --------------------------------------------------------------------

	/**
	 * Writes the beginning of the script.
	 * @param filename the name of the script file.
	 * @param arguments the items whose value is an argument of the script.
	 * @param inputs the loaders whose file is an argument of the script.
	 * @param outputs the savers whose file is an argument of the script.
	 */
	protected abstract void generateScriptHeader(String filename, List<GraphItemModel> arguments,
			List<GraphItemModel> inputs, List<GraphItemModel> outputs);

	/** Writes the end of the script. */
	protected abstract void generateScriptFooter();

	/** Writes the subroutines the code of the items calls. */
	protected abstract void generateUtilitySubroutinesDefinition();

	/**
	 * Writes the beginning of the main program.
	 * @param litems the items of the root graph in execution order.
	 */
	protected abstract void generateMainPrologue(List<GraphItemModel> litems, List<GraphItemModel> arguments,
			List<GraphItemModel> inputs, List<GraphItemModel> outputs);

	/** Writes the end of the main program. */
	protected abstract void generateMainEpilogue(List<GraphItemModel> arguments, List<GraphItemModel> inputs,
			List<GraphItemModel> outputs);

	// The code of an item. graphId names the variables and images of the graph the item is in,
	// indent is the indent level of the lines.

	protected abstract void generateItem(LoaderItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(SaverItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(ViewerItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(OperatorItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(SystemItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(EvalItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(FormatItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(SelectControlStructureItem item, int graphId, int indent)
			throws ArianeBadGraphException;

	/** Writes the test of an If; the branches follow in generateThenPart and generateElsePart. */
	protected abstract void generateItem(IfControlStructureItem item, int graphId, int indent)
			throws ArianeBadGraphException;

	/** Writes the start of the branch of an If taken when the test holds (output 0). */
	protected abstract void generateThenPart(IfControlStructureItem item, int graphId, int indent)
			throws ArianeBadGraphException;

	/** Writes the start of the branch of an If taken when the test fails (output 1). */
	protected abstract void generateElsePart(IfControlStructureItem item, int graphId, int indent)
			throws ArianeBadGraphException;

	/** Writes the end of an If. */
	protected abstract void generateFiPart(IfControlStructureItem item, int graphId, int indent)
			throws ArianeBadGraphException;

	protected abstract void generateItem(MergeControlStructureItem item, int graphId, int indent)
			throws ArianeBadGraphException;

	protected abstract void generateItem(FileNameItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(ConstantItem item, int graphId, int indent) throws ArianeBadGraphException;

	protected abstract void generateItem(ScriptItem item, int graphId, int indent) throws ArianeBadGraphException;

	/** Writes the call of the subroutine of a macro operator, For or While item. */
	protected abstract void generateItem(CompositeItem item, int graphId, int indent) throws ArianeBadGraphException;

	/** Writes the subroutine of the sub-graph of a For item. */
	protected abstract void generateSubGraph(ForControlStructureItem item) throws ArianeBadGraphException;

	/** Writes the subroutine of the sub-graph of a While item. */
	protected abstract void generateSubGraph(WhileControlStructureItem item) throws ArianeBadGraphException;

	/** Writes the subroutine of the sub-graph of a macro operator. */
	protected abstract void generateSubGraph(MacroOperatorItem item) throws ArianeBadGraphException;

	// --------------------------------------------------------------------
	// Walking the graph
	// --------------------------------------------------------------------

	/**
	 * Writes the subroutines of the sub-graphs of some items. Each subroutine writes the ones of
	 * its own sub-graph after itself.
	 * @param litems the items of a graph.
	 */
	protected void generateSubroutinesDefinition(List<GraphItemModel> litems) throws ArianeBadGraphException {
		for (GraphItemModel item : litems) {
			// Only direct items: the subroutine of a nested sub-graph is written by its parent's
			// subroutine.
			if (item instanceof ForControlStructureItem)
				generateSubGraph((ForControlStructureItem) item);
			else if (item instanceof WhileControlStructureItem)
				generateSubGraph((WhileControlStructureItem) item);
			else if (item instanceof MacroOperatorItem)
				generateSubGraph((MacroOperatorItem) item);
		}
	}

	/**
	 * Writes the code of the items of a graph, in the order of the list. The items that follow an
	 * If on one of its two outputs (up to a merge) are written in its then or else branch, one
	 * indent level deeper; an item is kept out of the branch when it also needs an item that is not
	 * in the branch and not written yet.
	 * @param litems the items in execution order.
	 * @param graphId the identifier of the graph.
	 * @param indent the indent level of the lines.
	 */
	protected void generateSubroutineBody(List<GraphItemModel> litems, int graphId, int indent)
			throws ArianeBadGraphException {
		// A copy, because the items of each If branch are taken out of it.
		List<GraphItemModel> remaining = new LinkedList<GraphItemModel>(litems);
		while (!remaining.isEmpty()) {
			// Removing the head of a LinkedList is cheap, and the list keeps execution order.
			GraphItemModel item = remaining.remove(0);
			if (item instanceof IfControlStructureItem) {
				IfControlStructureItem test = (IfControlStructureItem) item;
				// Output 0 leads to the then branch, output 1 to the else branch; both walks see
				// only items not yet written.
				Set<GraphItemModel> thenItems = getItemsReachedFrom(test.getOutputDataSlots().get(0), remaining);
				Set<GraphItemModel> elseItems = getItemsReachedFrom(test.getOutputDataSlots().get(1), remaining);
				// Items reached from both outputs belong to neither branch and are written after
				// the If, at this level.
				List<GraphItemModel> thenPart = takeBranch(thenItems, elseItems, remaining);
				List<GraphItemModel> elsePart = takeBranch(elseItems, thenItems, remaining);
				// The order is test, then, then items, else, else items, end; the else part is
				// written even when it is empty.
				generateItem(test, graphId, indent);
				generateThenPart(test, graphId, indent);
				generateSubroutineBody(thenPart, graphId, indent + 1);
				generateElsePart(test, graphId, indent);
				generateSubroutineBody(elsePart, graphId, indent + 1);
				generateFiPart(test, graphId, indent);
			} else {
				generateItem(item, graphId, indent);
			}
		}
	}

	/** Writes the code of an item of any kind but If. Notes and virtual items write nothing. */
	private void generateItem(GraphItemModel item, int graphId, int indent) throws ArianeBadGraphException {
		// The first matching type wins, so a subtype must come before its supertype; an item of no
		// listed type writes nothing.
		if (item instanceof LoaderItem)
			generateItem((LoaderItem) item, graphId, indent);
		else if (item instanceof SaverItem)
			generateItem((SaverItem) item, graphId, indent);
		else if (item instanceof ViewerItem)
			generateItem((ViewerItem) item, graphId, indent);
		else if (item instanceof OperatorItem)
			generateItem((OperatorItem) item, graphId, indent);
		else if (item instanceof SystemItem)
			generateItem((SystemItem) item, graphId, indent);
		else if (item instanceof FormatItem)
			generateItem((FormatItem) item, graphId, indent);
		else if (item instanceof EvalItem)
			generateItem((EvalItem) item, graphId, indent);
		else if (item instanceof SelectControlStructureItem)
			generateItem((SelectControlStructureItem) item, graphId, indent);
		else if (item instanceof MergeControlStructureItem)
			generateItem((MergeControlStructureItem) item, graphId, indent);
		else if (item instanceof FileNameItem)
			generateItem((FileNameItem) item, graphId, indent);
		else if (item instanceof ConstantItem)
			generateItem((ConstantItem) item, graphId, indent);
		else if (item instanceof ScriptItem)
			generateItem((ScriptItem) item, graphId, indent);
		else if (item instanceof CompositeItem)
			generateItem((CompositeItem) item, graphId, indent);
	}

	/**
	 * Returns the items of a list that follow an output, without passing merges (which join the
	 * two branches of an If, so they come after it) nor the virtual item of a sub-graph.
	 */
	private static Set<GraphItemModel> getItemsReachedFrom(OutputSlot output, List<GraphItemModel> items) {
		Set<GraphItemModel> reached = new HashSet<GraphItemModel>();
		Deque<OutputSlot> outputs = new ArrayDeque<OutputSlot>();
		// Breadth-first walk from the one output over data and result outputs.
		outputs.add(output);
		while (!outputs.isEmpty()) {
			for (SlotModel input : outputs.remove().getConnectedSlots()) {
				GraphItemModel successor = input.getGraphItem();
				// Merges and virtual items stop the walk, and add returns false for an item
				// already seen, so cycles end.
				if (!(successor instanceof MergeControlStructureItem) && !(successor instanceof VirtualItem)
						&& items.contains(successor) && reached.add(successor))
					outputs.addAll(getOutputSlots(successor));
			}
		}
		return reached;
	}

	/**
	 * Takes out of the remaining items the ones of a branch: those reached by the branch and not by
	 * the other one, whose remaining predecessors are in the branch too.
	 */
	private static List<GraphItemModel> takeBranch(Set<GraphItemModel> branch, Set<GraphItemModel> otherBranch,
			List<GraphItemModel> remaining) {
		List<GraphItemModel> taken = new ArrayList<GraphItemModel>();
		for (GraphItemModel item : remaining) {
			// An item reached from both branches stays in remaining.
			if (branch.contains(item) && !otherBranch.contains(item)) {
				boolean isInBranch = true;
				// Remaining is in execution order, so a branch predecessor is already taken.
				// Example: B needs A, both only in the branch, so A then B are taken; if B also
				// needs a remaining C outside it, B stays.
				for (GraphItemModel predecessor : getPredecessors(item))
					if (remaining.contains(predecessor) && !taken.contains(predecessor))
						isInBranch = false;
				if (isInBranch)
					taken.add(item);
			}
		}
		// Taken items leave remaining, so the caller does not write them again at its own level.
		remaining.removeAll(taken);
		return taken;
	}

	/**
	 * Orders items so that each one comes after the items it takes images or values from, as they
	 * run. Among the items that can come next, the first one of the list is taken, an If only when
	 * no other item can: so every item that does not depend on the test comes before it, and the
	 * items of its branches can be written right after it. Items caught in a cycle follow in the
	 * order of the list.
	 * @param graphItems the items of a graph.
	 * @return a new list of the same items.
	 */
	protected static List<GraphItemModel> buildOrderedItemsSequenceUsingTopologicalSort(
			List<GraphItemModel> graphItems) {
		List<GraphItemModel> remaining = new LinkedList<GraphItemModel>(graphItems);
		List<GraphItemModel> sequence = new ArrayList<GraphItemModel>(graphItems.size());
		// Each pass moves exactly one item, so the loop ends after as many passes as there are
		// items.
		while (!remaining.isEmpty()) {
			GraphItemModel next = null;
			for (GraphItemModel item : remaining) {
				boolean isReady = true;
				// Only predecessors still in remaining block; a predecessor already in the
				// sequence does not.
				for (GraphItemModel predecessor : getPredecessors(item))
					if (remaining.contains(predecessor))
						isReady = false;
				if (isReady) {
					// The first ready item that is not an If is taken at once; a ready If is kept
					// only as a fallback. Example: with If, A after If, and B on its own, the
					// order is B, If, A.
					if (!(item instanceof IfControlStructureItem)) {
						next = item;
						break;
					}
					if (next == null)
						next = item;
				}
			}
			// No item is ready only in a cycle; the first remaining item is then taken.
			if (next == null)
				next = remaining.get(0);
			remaining.remove(next);
			sequence.add(next);
		}
		return sequence;
	}

	/**
	 * Returns the items an item takes images or values from. The virtual item of a sub-graph is
	 * both its source and its sink, so it is left out.
	 */
	private static List<GraphItemModel> getPredecessors(GraphItemModel item) {
		List<GraphItemModel> predecessors = new ArrayList<GraphItemModel>();
		// Empty for a virtual item, so it is always ready and never waits.
		if (item instanceof VirtualItem)
			return predecessors;
		List<InputSlot> inputs = new ArrayList<InputSlot>(item.getInputDataSlots());
		inputs.addAll(item.getInputParameterSlots());
		// The mask slot may be null, and then it is skipped.
		if (item.getInputMaskSlot() != null)
			inputs.add(item.getInputMaskSlot());
		for (InputSlot input : inputs) {
			// Unconnected inputs and inputs fed by the virtual item add nothing; an item feeding
			// two inputs is listed twice.
			if ((input.getConnectedSlot() != null) && !(input.getConnectedSlot().getGraphItem() instanceof VirtualItem))
				predecessors.add(input.getConnectedSlot().getGraphItem());
		}
		return predecessors;
	}

	private static List<OutputSlot> getOutputSlots(GraphItemModel item) {
		// Data and result outputs only; these are the outputs followed when looking for
		// successors.
		List<OutputSlot> outputs = new ArrayList<OutputSlot>(item.getOutputDataSlots());
		outputs.addAll(item.getOutputResultSlots());
		return outputs;
	}

	/**
	 * Returns the virtual item of a sub-graph among its items.
	 * @throws ArianeBadGraphException the items hold no virtual item.
	 */
	protected static GraphItemModel getVirtualOperator(List<GraphItemModel> litems) throws ArianeBadGraphException {
		for (GraphItemModel item : litems)
			if (item instanceof VirtualItem)
				return item;
		// The message comes from the settings key Generator.error.incomplete.
		throw new ArianeBadGraphException(ArianeSettings.getString("Generator.error.incomplete"));
	}

	/**
	 * Tells whether a merge takes an image of an item. The code of a merge tests the variable of
	 * the item on its first input, so that item must keep its status in its variable.
	 */
	protected static boolean hasMergeItemInItsSuccessors(GraphItemModel item) {
		// Any output and any connection count, not only the first.
		for (OutputSlot output : getOutputSlots(item))
			for (SlotModel input : output.getConnectedSlots())
				if (input.getGraphItem() instanceof MergeControlStructureItem)
					return true;
		return false;
	}

	/**
	 * Returns the name of the temporary image an input slot reads, that is the image of the output
	 * slot it is connected to. The slot must be connected.
	 * @param graphId the identifier of the graph of the slot.
	 */
	protected final String createInputImageName(InputSlot slot, int graphId) {
		// Name built from the graph id, the id of the item upstream and the rank of its output.
		return UserPreferences.createTemporaryName(graphId, slot.getConnectedSlot().getGraphItem().getId(),
				slot.getConnectedSlot().getRank());
	}

	/** Returns the date of the day, written in the header of the scripts. */
	protected final String getCurrentDate() {
		// Medium style in the default locale.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
	}

	// --------------------------------------------------------------------
	// Output
	// --------------------------------------------------------------------

	/** Returns the stream on the script file. */
	protected final FileOutputCode getFileOutputCode() {
		return _output;
	}

	protected final void print(String text) {
		_output.print(text);
	}

	/** Writes a text after indent levels. */
	protected final void print(String text, int indent) {
		_output.print(text, indent);
	}

	protected final void println(String text) {
		_output.println(text);
	}

	/** Writes a line after indent levels. */
	protected final void println(String text, int indent) {
		_output.println(text, indent);
	}
}
