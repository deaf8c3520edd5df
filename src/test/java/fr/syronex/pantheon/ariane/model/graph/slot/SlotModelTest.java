/*
 * Checks parameter values and the links between slots on a graph of a Script item and three
 * paddcst operators, which is opened before each test and closed after it. The four fields hold
 * the items in list order: the script, a source, a target and one other operator. Slot changes and
 * their checks run on the event dispatch thread through onEdt, and they include the text field
 * that edits a parameter in its view.
 */
package fr.syronex.pantheon.ariane.model.graph.slot;

import static fr.syronex.pantheon.ariane.ArianeStart.item;
import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static fr.syronex.pantheon.ariane.ArianeStart.operator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.util.List;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of values and links, on a script and three operators of a graph opened in the program.
 */
public class SlotModelTest {

	private GraphPresenter _graph;
	private GraphItemModel _script;
	private GraphItemModel _source;
	private GraphItemModel _target;
	private GraphItemModel _other;

	@Before
	public void openTheGraph() throws Exception {
		ArianeStart.ensureStarted();
		final String paddcst = "paddcst";
		_graph = ArianeStart.open(item("Script", 1, "script", "<Formula>42</Formula>", 0, 0, 0)
				+ operator(2, paddcst, "Arithmetic", 1, 1, 1) + operator(3, paddcst, "Arithmetic", 1, 1, 1)
				+ operator(4, paddcst, "Arithmetic", 1, 1, 1), "");
		// The list follows the item ids, so indexes 0 to 3 are the script and operators 2, 3 and
		// 4.
		final List<GraphItemModel> items = _graph.getListOfGraphItems();
		_script = items.get(0);
		_source = items.get(1);
		_target = items.get(2);
		_other = items.get(3);
	}

	@After
	public void closeTheGraph() throws Exception {
		ArianeStart.close(_graph);
	}

	@Test
	public void parameterValuesAreTrimmedAndEmptyMeansNone() throws Exception {
		final ParameterSlot parameter = _target.getInputParameterSlots().get(0);
		onEdt(() -> {
			parameter.setValue(" 2.5 ");
			assertEquals("2.5", parameter.getValue());
			// The view's editor shows the trimmed text, not the text as typed.
			assertEquals("2.5", ((JTextField) parameter.getView().getValueEditor()).getText());
			assertTrue(parameter.hasNumericalValue(false));
			assertEquals(2.5f, parameter.getNumericalValue(), 0f);
			// A word still counts as a value, though not as a numerical one.
			parameter.setValue("threshold");
			assertTrue(parameter.hasValue(false));
			assertFalse(parameter.hasNumericalValue(false));
			parameter.setValue("");
			// An empty string is stored as null rather than as "".
			assertNull(parameter.getValue());
			assertFalse(parameter.hasValue(false));
			return null;
		});
	}

	@Test
	public void linksJoinMatchingKindsOfOtherItemsAndAnInputHasOneSource() throws Exception {
		onEdt(() -> {
			final OutputDataSlot data = _source.getOutputDataSlots().get(0);
			final OutputResultSlot result = _script.getOutputResultSlot();
			final InputDataSlot input = _target.getInputDataSlots().get(0);
			final ParameterSlot parameter = _target.getInputParameterSlots().get(0);
			// A data output fits both a data input and a mask input, but not a parameter.
			assertTrue(data.isAcceptableDropSite(input));
			assertTrue(data.isAcceptableDropSite(_target.getInputMaskSlot()));
			assertFalse(data.isAcceptableDropSite(parameter));
			// A result output fits only a parameter, and the check also holds when asked from the
			// parameter's side but not from the data input's.
			assertTrue(result.isAcceptableDropSite(parameter));
			assertFalse(result.isAcceptableDropSite(input));
			assertTrue(parameter.isAcceptableDropSite(result));
			assertFalse(input.isAcceptableDropSite(result));
			// No item feeds itself.
			assertFalse(data.isAcceptableDropSite(_source.getInputDataSlots().get(0)));

			// An output feeds many inputs; a new source of an input replaces the previous one.
			data.connectWith(input);
			data.connectWith(_other.getInputDataSlots().get(0));
			assertEquals(2, data.getConnectedSlots().size());
			_other.getOutputDataSlots().get(0).connectWith(input);
			// The input now has _other's output as its only source, and the first output drops
			// from 2 connections to 1.
			assertSame(_other.getOutputDataSlots().get(0), input.getConnectedSlot());
			assertEquals(1, data.getConnectedSlots().size());
			input.disconnect();
			assertFalse(input.isConnected());
			// After the disconnect the input has an empty list of connected slots, not null.
			assertTrue(input.getConnectedSlots().isEmpty());

			// A linked parameter is not typed in, and takes no value while no execution runs;
			// unlinked, it loses its value and is typed in again.
			final JTextField editor = (JTextField) parameter.getView().getValueEditor();
			parameter.setValue("7");
			result.connectWith(parameter);
			// Once the result output is linked, the editor can no longer be edited.
			assertFalse(editor.isEditable());
			_graph.stopExecution();
			assertFalse(parameter.hasValue(false));
			parameter.disconnect();
			assertNull(parameter.getValue());
			assertTrue(editor.isEditable());
			return null;
		});
	}
}
