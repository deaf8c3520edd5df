/*
 * Opens graphs of control items and loops through ArianeStart, runs them, and checks their rules.
 * Ariane is started once for the class, and each test stores its graph in _graph so that the
 * @After method closes it. The tests check that items which cannot run end in ERROR, that a For
 * with no pass forwards its input, that a step of 0 is an error, and that malformed formulas are
 * refused.
 */
package fr.syronex.pantheon.ariane.model.graph.element;

import static fr.syronex.pantheon.ariane.ArianeStart.image;
import static fr.syronex.pantheon.ariane.ArianeStart.item;
import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static fr.syronex.pantheon.ariane.ArianeStart.operator;
import static fr.syronex.pantheon.ariane.ArianeStart.result;
import static fr.syronex.pantheon.ariane.ArianeStart.setParameters;
import static fr.syronex.pantheon.ariane.ArianeStart.subGraph;
import static fr.syronex.pantheon.ariane.ArianeStart.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel.Status;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the control items and loops, in graphs opened and run as the Execute menu runs them.
 */
public class ControlItemsTest {

	/**
	 * Set by each test and closed after it by closeTheGraph.
	 */
	private GraphPresenter _graph;

	@BeforeClass
	public static void startAriane() throws Exception {
		ArianeStart.ensureStarted();
	}

	@After
	public void closeTheGraph() throws Exception {
		ArianeStart.close(_graph);
	}

	/** Runs the item (and those before it) and returns its status. */
	private Status execute(final GraphItemModel item) throws Exception {
		// The status is read only after this call returns, so it reflects this run.
		ArianeStart.execute(_graph, item);
		return item.getExecutionStatus();
	}

	@Test
	public void itemsThatCannotRunAreMarkedInError() throws Exception {
		_graph = ArianeStart.open(item("Script", 1, "script", "", 0, 0, 0)
				+ item("Select", 2, "select", "", 2, 1, 1) + item("Eval", 3, "eval", "<Formula>$0</Formula>", 0, 1, 0),
				value(2, 0, "2") + value(3, 0, "x"));
		final List<GraphItemModel> items = _graph.getListOfGraphItems();
		// An empty script, a rank out of the inputs, a value that is not a number.
		for (final GraphItemModel item : items) {
			// Each item runs on its own, and its name is the assertion message, so a failure names
			// the item that did not end in ERROR.
			assertEquals(item.getName(), Status.ERROR, execute(item));
		}
	}

	@Test
	public void aForWithoutPassLetsItsInputThroughAndABackwardStepIsAnError() throws Exception {
		_graph = ArianeStart.open(operator(1, "pramp", "Synthesis", 0, 2, 1)
				+ item("For", 2, "for", subGraph(operator(1, "paddcst", "Arithmetic", 1, 1, 1),
						image(0, 0, 1, 0) + result(0, 1, 0) + image(1, 0, 0, 0) + image(1, 0, 0, 1)), 1, 3, 1),
				value(1, 0, "4") + value(1, 1, "1") + image(1, 0, 2, 0) + value(2, 0, "5") + value(2, 1, "1")
						+ value(2, 2, "1"));
		// The list follows the item ids, so index 0 is the ramp (id 1) and index 1 is the For (id
		// 2).
		final GraphItemModel ramp = _graph.getListOfGraphItems().get(0);
		final GraphItemModel loop = _graph.getListOfGraphItems().get(1);
		// From 5 to 1: no pass; the result is SUCCESS, as in the scripts.
		assertEquals(Status.EXECUTED, execute(loop));
		assertEquals("SUCCESS", loop.getOutputResultSlot().getValue());
		// The loop's output holds the same value as the ramp's output, so the input went through
		// unchanged.
		assertEquals(ramp.getOutputDataSlots().get(0).getValue(), loop.getOutputDataSlots().get(0).getValue());

		// Begin 1, end 5 and step 0: the counter could never move from 1 to 5, and the run must
		// end in ERROR.
		setParameters(loop, "1", "5", "0");
		assertEquals(Status.ERROR, execute(loop));
	}

	@Test
	public void malformedFormulasAreRefusedAndThePreviousOnesKept() throws Exception {
		_graph = ArianeStart.open(item("Eval", 1, "eval", "<Formula>$0</Formula>", 0, 1, 0)
				+ item("Format", 2, "format", "<Formula>$0</Formula>", 0, 1, 0)
				+ item("While", 3, "while", "<Formula>$0 &lt; 5</Formula>" + subGraph("", ""), 0, 1, 0), "");
		// The formulas pair with the items by index: Eval gets an unclosed call, Format an
		// unclosed string, and While a comparison with no right operand.
		final String[] malformed = { "max($0,", "\"img", "$0 <" };
		// The edits run on the event dispatch thread; the lambda returns null only because onEdt
		// expects a value.
		onEdt(() -> {
			for (int i = 0; i < malformed.length; i++) {
				final GraphItemModel item = _graph.getListOfGraphItems().get(i);
				final String formula = item.getFormula();
				// changeFormula returns false when it refuses a formula, and getFormula must still
				// give the formula read before the change.
				assertFalse(malformed[i], item.changeFormula(malformed[i]));
				assertEquals(formula, item.getFormula());
			}
			return null;
		});
	}
}
