package fr.syronex.pantheon.ariane.model.graph.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.model.graph.ThreadGraphExecution;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel.Status;
import fr.syronex.pantheon.ariane.model.tree.OperatorTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.RootGraphPresenter;
import fr.syronex.pantheon.ariane.presenter.SubGraphPresenter;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the control items and loops, run as the Execute menu runs them.
 */
public class ControlItemsTest {

	@BeforeClass
	public static void startAriane() throws Exception {
		ArianeStart.ensureStarted();
	}

	/** The XML description of an item, as a saved graph holds it. */
	private static List<XMLElement> xml(final String name, final int inputs, final int parameters, final int outputs,
			final String formula) {
		final XMLElement item = new XMLElement(name);
		item.addChildren(new XMLElement("Name", name.toLowerCase()));
		item.addChildren(new XMLElement("InputImages", Integer.toString(inputs)));
		item.addChildren(new XMLElement("Parameters", Integer.toString(parameters)));
		item.addChildren(new XMLElement("OutputImages", Integer.toString(outputs)));
		if (formula != null) {
			item.addChildren(new XMLElement("Formula", formula));
		}
		if (name.equals("For") || name.equals("While")) {
			final XMLElement body = new XMLElement("SubGraph");
			body.addChildren(new XMLElement("ItemList"));
			body.addChildren(new XMLElement("ConnectionList"));
			item.addChildren(body);
		}
		return item.getChildren();
	}

	private static <T extends GraphItemModel> T add(final GraphPresenter graph, final T item) {
		graph.addItemAtAbsolutePosition(item, new Point(10, 10), false);
		return item;
	}

	private static LoaderItem loader(final GraphPresenter graph, final String content) throws Exception {
		final File file = File.createTempFile("data", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		final LoaderItem loader = add(graph, new LoaderItem(
				new OperatorTreeItem(TreeItem.Item.LOADER, "Tests", "Loader", null, null, null, 1, 0, 1), graph));
		loader.setBinary(file.getAbsolutePath());
		return loader;
	}

	private static void setParameters(final GraphItemModel item, final String... values) {
		for (int i = 0; i < values.length; i++) {
			item.getInputParameterSlots().get(i).setValue(values[i]);
		}
	}

	/** Runs the item as the Execute menu does and waits for the end of the execution. */
	private static Status execute(final GraphPresenter graph, final GraphItemModel item) throws Exception {
		graph.unSelectAll();
		graph.addInSelection(item, false);
		graph.startExecution();
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ThreadGraphExecution) {
				thread.join(20000);
			}
		}
		return item.getExecutionStatus();
	}

	@Test
	public void ifSelectAndMergeRouteTheirInput() throws Exception {
		final GraphPresenter graph = new RootGraphPresenter("routing");
		final LoaderItem first = loader(graph, "first");
		final LoaderItem second = loader(graph, "second");

		// A true condition routes to output 0, a false one to output 1.
		final IfControlStructureItem test = add(graph, new IfControlStructureItem(graph, xml("If", 1, 2, 2, "$0 > $1")));
		first.getOutputDataSlots().get(0).connectWith(test.getInputDataSlots().get(0));
		setParameters(test, "3", "2");
		assertEquals(Status.EXECUTED, execute(graph, test));
		assertEquals(first.getBinary(), test.getOutputDataSlots().get(0).getValue());
		assertEquals("0", test.getOutputResultSlot().getValue());
		setParameters(test, "1", "2");
		assertEquals(Status.EXECUTED, execute(graph, test));
		assertEquals(first.getBinary(), test.getOutputDataSlots().get(1).getValue());
		assertFalse(test.getOutputDataSlots().get(0).isValidate());
		assertEquals("1", test.getOutputResultSlot().getValue());

		// The selector picks the input of its rank.
		final SelectControlStructureItem select = add(graph, new SelectControlStructureItem(graph, xml("Select", 2, 1, 1, null)));
		first.getOutputDataSlots().get(0).connectWith(select.getInputDataSlots().get(0));
		second.getOutputDataSlots().get(0).connectWith(select.getInputDataSlots().get(1));
		setParameters(select, "1");
		assertEquals(Status.EXECUTED, execute(graph, select));
		assertEquals(second.getBinary(), select.getOutputDataSlots().get(0).getValue());
		// A rank out of the inputs is an error.
		setParameters(select, "2");
		assertEquals(Status.ERROR, execute(graph, select));

		// The first input that has a value wins; an unconnected one has none.
		final MergeControlStructureItem merge = add(graph, new MergeControlStructureItem(graph, xml("Merge", 2, 0, 1, null)));
		second.getOutputDataSlots().get(0).connectWith(merge.getInputDataSlots().get(1));
		assertEquals(Status.EXECUTED, execute(graph, merge));
		assertEquals(second.getBinary(), merge.getOutputDataSlots().get(0).getValue());
		assertEquals("1.0", merge.getOutputResultSlot().getValue());
	}

	@Test
	public void evalAndFormatComputeTheirFormulaAndRefuseMalformedOnes() throws Exception {
		final GraphPresenter graph = new RootGraphPresenter("formulas");
		final EvalItem eval = add(graph, new EvalItem(graph, xml("Eval", 0, 2, 0, "max($0,$1)*2+1")));
		setParameters(eval, "3", "4.5");
		assertEquals(Status.EXECUTED, execute(graph, eval));
		assertEquals("10.0", eval.getOutputResultSlot().getValue());

		final FormatItem format = add(graph, new FormatItem(graph, xml("Format", 0, 2, 0, "\"img_\" + $0 + quote($1)")));
		setParameters(format, "7", "a b");
		eval.getOutputResultSlot().connectWith(format.getInputParameterSlots().get(0));
		assertEquals(Status.EXECUTED, execute(graph, format));
		assertEquals("img_10.0'a b'", format.getOutputResultSlot().getValue());

		// A malformed formula is refused and the previous one is kept.
		assertFalse(eval.changeFormula("max($0,"));
		assertEquals("max($0,$1)*2+1", eval.getFormula());
		assertFalse(format.changeFormula("\"img"));
		assertTrue(format.changeFormula("$1"));
		assertEquals("$1", format.getFormula());

		// A value that is not a number stops the execution with an error.
		setParameters(eval, "3", "x");
		assertEquals(Status.ERROR, execute(graph, eval));
	}

	@Test
	public void forRunsItsSubGraphOncePerCounterValue() throws Exception {
		final GraphPresenter graph = new RootGraphPresenter("for");
		final ForControlStructureItem loop = add(graph, new ForControlStructureItem(graph, xml("For", 1, 3, 1, null)));
		final SubGraphPresenter body = loop.getSubGraph();
		final VirtualItem ends = body.getVirtualItem();
		// The counter, times ten, is the result of a pass.
		final EvalItem eval = add(body, new EvalItem(body, xml("Eval", 0, 1, 0, "$0*10")));
		ends.getVirtualInputParameterSlots().get(0).connectWith(eval.getInputParameterSlots().get(0));
		eval.getOutputResultSlot().connectWith(ends.getVirtualOutputResultSlot());
		// The data go unchanged through each pass, and each pass feeds the next one.
		final MergeControlStructureItem through = add(body, new MergeControlStructureItem(body, xml("Merge", 1, 0, 1, null)));
		ends.getVirtualInputDataSlots().get(0).connectWith(through.getInputDataSlots().get(0));
		through.getOutputDataSlots().get(0).connectWith(ends.getVirtualIntermediateDataSlots(0));
		through.getOutputDataSlots().get(0).connectWith(ends.getVirtualOutputDataSlots().get(0));
		final LoaderItem data = loader(graph, "content");
		data.getOutputDataSlots().get(0).connectWith(loop.getInputDataSlots().get(0));

		setParameters(loop, "1", "7", "3");
		assertEquals(Status.EXECUTED, execute(graph, loop));
		assertEquals("70.0", loop.getOutputResultSlot().getValue());
		final String output = loop.getOutputDataSlots().get(0).getValue();
		assertNotEquals(data.getBinary(), output);
		assertEquals("content", new String(Files.readAllBytes(new File(output).toPath()), "UTF-8"));

		// Read back from its XML, the loop keeps its sub-graph and the links to its inside ends.
		final File saved = File.createTempFile("for", ".aws");
		final XMLElement file = new XMLElement("Ariane");
		file.addChildren(graph.getModel().convertToXMLTree(saved));
		final GraphPresenter copy = new RootGraphPresenter(saved);
		copy.getModel().createFromXMLTree(Collections.singletonList(file), copy);
		final GraphItemModel read = copy.getListOfGraphItems().get(0);
		assertEquals(3, read.getSubGraph().getListOfGraphItems().size());
		assertEquals(Status.EXECUTED, execute(copy, read));
		assertEquals("70.0", read.getOutputResultSlot().getValue());

		// No pass: the data go through and the result is SUCCESS, as in the scripts.
		setParameters(loop, "5", "1", "1");
		assertEquals(Status.EXECUTED, execute(graph, loop));
		assertEquals("SUCCESS", loop.getOutputResultSlot().getValue());
		assertEquals(data.getBinary(), loop.getOutputDataSlots().get(0).getValue());

		// A step that does not go forward is an error.
		setParameters(loop, "1", "5", "0");
		assertEquals(Status.ERROR, execute(graph, loop));
	}

	@Test
	public void whileFeedsEachPassIntoTheNextUntilItsConditionFails() throws Exception {
		final GraphPresenter graph = new RootGraphPresenter("while");
		final WhileControlStructureItem loop = add(graph, new WhileControlStructureItem(graph, xml("While", 0, 2, 0, "$0 < 5")));
		final SubGraphPresenter body = loop.getSubGraph();
		final VirtualItem ends = body.getVirtualItem();
		// Each pass adds 2 to $0 and counts itself in $1.
		final EvalItem add = add(body, new EvalItem(body, xml("Eval", 0, 1, 0, "$0+2")));
		final EvalItem count = add(body, new EvalItem(body, xml("Eval", 0, 1, 0, "$0+1")));
		ends.getVirtualInputParameterSlots().get(0).connectWith(add.getInputParameterSlots().get(0));
		ends.getVirtualInputParameterSlots().get(1).connectWith(count.getInputParameterSlots().get(0));
		add.getOutputResultSlot().connectWith(ends.getVirtualIntermediateResultSlot(0));
		count.getOutputResultSlot().connectWith(ends.getVirtualIntermediateResultSlot(1));
		count.getOutputResultSlot().connectWith(ends.getVirtualOutputResultSlot());

		setParameters(loop, "0", "0");
		assertEquals(Status.EXECUTED, execute(graph, loop));
		// $0 goes 0, 2, 4, 6: three passes.
		assertEquals("3.0", loop.getOutputResultSlot().getValue());

		// A malformed condition is refused.
		assertFalse(loop.changeFormula("$0 <"));
		assertEquals("$0 < 5", loop.getFormula());
	}
}
