package fr.syronex.pantheon.ariane.model.graph.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.RootGraph;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.OperatorElementView;

import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlotModelTest {

	/** A graph that needs no main window. */
	private static final class Graph extends GraphPresenter {
		Graph() {
			super(new RootGraph());
		}
		@Override public boolean close() { return true; }
		@Override public GraphItemModel getSuperGraphItem() { return null; }
		@Override public void setModified(boolean value) { }
		@Override public boolean isRoot() { return true; }
		@Override public GraphPresenter getRoot() { return this; }
		@Override public boolean isModified() { return false; }
		@Override public void save() { }
		@Override public void saveAs() { }
	}

	/** An item with one slot of each kind, whose execution gives a fixed result. */
	private static final class Item extends GraphItemModel {
		private final String _result;
		Item(GraphPresenter graph, String result) {
			super(new OperatorElementView(), graph);
			_result = result;
			createSlots(1, 1, 1, 1, 1);
		}
		@Override
		protected boolean primitiveExecute() {
			getOutputResultSlot().setValue(_result);
			getOutputDataSlots().get(0).setValue();
			changeStatus(Status.EXECUTED);
			return true;
		}
		@Override
		public String getTagName() { return "Test"; }
	}

	@BeforeClass
	public static void setUpPreferences() {
		UserPreferences.initializePreferencesWithDefaultValues();
	}

	private final Graph _graph = new Graph();
	private final Item _source = new Item(_graph, "42");
	private final Item _target = new Item(_graph, null);

	@Test
	public void parameterValuesAreTrimmedAndEmptyMeansNone() {
		final ParameterSlot parameter = _target.getInputParameterSlots().get(0);
		parameter.setValue(" 2.5 ");
		assertEquals("2.5", parameter.getValue());
		assertEquals("2.5", ((JTextField) parameter.getView().getValueEditor()).getText());
		assertTrue(parameter.hasNumericalValue(false));
		assertEquals(2.5f, parameter.getNumericalValue(), 0f);
		parameter.setValue("threshold");
		assertTrue(parameter.hasValue(false));
		assertFalse(parameter.hasNumericalValue(false));
		parameter.setValue("");
		assertNull(parameter.getValue());
		assertFalse(parameter.hasValue(false));
	}

	@Test
	public void onlyMatchingKindsOfAnotherItemMayLink() {
		final OutputDataSlot data = _source.getOutputDataSlots().get(0);
		final OutputResultSlot result = _source.getOutputResultSlot();
		assertTrue(data.isAcceptableDropSite(_target.getInputDataSlots().get(0)));
		assertTrue(data.isAcceptableDropSite(_target.getInputMaskSlot()));
		assertFalse(data.isAcceptableDropSite(_target.getInputParameterSlots().get(0)));
		assertTrue(result.isAcceptableDropSite(_target.getInputParameterSlots().get(0)));
		assertFalse(result.isAcceptableDropSite(_target.getInputDataSlots().get(0)));
		assertTrue(_target.getInputParameterSlots().get(0).isAcceptableDropSite(result));
		assertFalse(_target.getInputDataSlots().get(0).isAcceptableDropSite(result));
		// No item feeds itself.
		assertFalse(data.isAcceptableDropSite(_source.getInputDataSlots().get(0)));
	}

	@Test
	public void anInputHasOneSourceAndAnOutputManyInputs() {
		final Item other = new Item(_graph, null);
		final InputDataSlot input = _target.getInputDataSlots().get(0);
		final OutputDataSlot data = _source.getOutputDataSlots().get(0);
		data.connectTo(input, null, false);
		data.connectTo(other.getInputDataSlots().get(0), null, false);
		assertEquals(2, data.getConnectedSlots().size());
		assertSame(data, input.getConnectedSlots().get(0));
		// A new source replaces the previous one.
		other.getOutputDataSlots().get(0).connectTo(input, null, false);
		assertSame(other.getOutputDataSlots().get(0), input.getConnectedSlot());
		assertEquals(1, data.getConnectedSlots().size());
		input.disconnect();
		assertFalse(input.isConnected());
		assertTrue(input.getConnectedSlots().isEmpty());
	}

	@Test
	public void aConnectedParameterPullsItsSourceResult() throws Exception {
		final ParameterSlot parameter = _target.getInputParameterSlots().get(0);
		final JTextField editor = (JTextField) parameter.getView().getValueEditor();
		_source.getOutputResultSlot().connectTo(parameter, null, false);
		assertFalse(editor.isEditable());
		// Nothing runs while no execution is going on.
		setExecutionRunning(false);
		assertFalse(parameter.hasValue(false));
		setExecutionRunning(true);
		try {
			assertTrue(parameter.hasNumericalValue(true));
			assertEquals(42f, parameter.getNumericalValue(), 0f);
			assertEquals("42", editor.getText());
		} finally {
			setExecutionRunning(false);
		}
		parameter.disconnect();
		assertNull(parameter.getValue());
		assertTrue(editor.isEditable());
	}

	@Test
	public void connectionsAreSavedFromTheirInputEnd() throws Exception {
		final ParameterSlot parameter = _target.getInputParameterSlots().get(0);
		parameter.setValue("7");
		XMLElement element = parameter.save();
		assertEquals("7", child(element, "ParameterValue").getValue());
		assertNull(_target.getInputDataSlots().get(0).save());
		_source.getOutputDataSlots().get(0).connectTo(_target.getInputMaskSlot(), null, false);
		element = _target.getInputMaskSlot().save();
		assertEquals("InSlotMask", child(element, "EndSlotType").getValue());
		assertEquals("OutSlotImage", child(element, "StartSlotType").getValue());
		assertEquals(Integer.toString(_source.getId()), child(element, "StartItemId").getValue());
	}

	private static XMLElement child(XMLElement element, String name) {
		final List<XMLElement> children = element.getChildren();
		for (XMLElement child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/** Items execute only while the graphs run; no public switch exists outside a whole run. */
	private static void setExecutionRunning(boolean running) throws Exception {
		final Field field = GraphPresenter.class.getDeclaredField("_isRunning");
		field.setAccessible(true);
		field.setBoolean(null, running);
	}
}
