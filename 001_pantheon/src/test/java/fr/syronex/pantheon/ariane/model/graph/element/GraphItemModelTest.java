package fr.syronex.pantheon.ariane.model.graph.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel.Status;
import fr.syronex.pantheon.ariane.model.tree.OperatorTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.Presenter;
import fr.syronex.pantheon.ariane.presenter.RootGraphPresenter;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeModel;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphItemModelTest {

	@BeforeClass
	public static void startPresenter() throws Exception {
		UserPreferences.initializePreferencesWithDefaultValues();
		// The items report to the presenter of the program, as when Ariane runs.
		if (Ariane.getPresenter() == null) {
			final Field presenter = Ariane.class.getDeclaredField("_presenter");
			presenter.setAccessible(true);
			presenter.set(null, new Presenter(new ItemTreeModel()));
		}
	}

	private static TreeItem treeItem(final TreeItem.Item kind, final String name, final String binary,
			final int parameters, final int inputs, final int outputs) {
		return new OperatorTreeItem(kind, "Tests", name, binary, null, null, parameters, inputs, outputs);
	}

	/** Runs the item as the Execute menu does, and waits until its status is the expected one. */
	private static void execute(final GraphPresenter graph, final GraphItemModel item, final Status expected)
			throws InterruptedException {
		graph.addInSelection(item, false);
		graph.startExecution();
		for (int i = 0; i < 200 && item.getExecutionStatus() != expected; i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, item.getExecutionStatus());
	}

	@Test
	public void executionSetsStatusesAndResetGoesDownstreamOnly() throws Exception {
		final GraphPresenter graph = new RootGraphPresenter("statuses");
		final File data = File.createTempFile("image", ".pan");
		data.deleteOnExit();
		final LoaderItem loader = new LoaderItem(treeItem(TreeItem.Item.LOADER, "Loader", null, 1, 0, 1), graph);
		loader.setBinary(data.getAbsolutePath());
		final ScriptItem selector = new ScriptItem(treeItem(TreeItem.Item.SCRIPT, "Script", null, 0, 0, 0), graph);
		selector.setFormula("0");
		final SelectControlStructureItem select = new SelectControlStructureItem(
				treeItem(TreeItem.Item.CONTROLSELECT, "Select", null, 1, 1, 1), graph, 1, 1, 1);
		for (final GraphItemModel item : new GraphItemModel[] { loader, selector, select }) {
			graph.addItemAtAbsolutePosition(item, new Point(10, 10), false);
		}
		loader.getOutputDataSlots().get(0).connectWith(select.getInputDataSlots().get(0));
		selector.getOutputResultSlot().connectWith(select.getInputParameterSlots().get(0));

		// Executing the select pulls the values of the items before it.
		execute(graph, select, Status.EXECUTED);
		assertEquals(Status.EXECUTED, loader.getExecutionStatus());
		assertEquals(Status.EXECUTED, selector.getExecutionStatus());
		assertEquals(data.getCanonicalPath(), select.getOutputDataSlots().get(0).getValue());

		// A reset goes down the links, not up.
		loader.resetAll();
		assertEquals(Status.UNEXECUTED, loader.getExecutionStatus());
		assertEquals(Status.UNEXECUTED, select.getExecutionStatus());
		assertEquals(Status.EXECUTED, selector.getExecutionStatus());
	}

	@Test
	public void failingItemIsMarkedInError() throws Exception {
		final GraphPresenter graph = new RootGraphPresenter("error");
		// An empty script cannot be executed.
		final ScriptItem script = new ScriptItem(treeItem(TreeItem.Item.SCRIPT, "Script", null, 0, 0, 0), graph);
		graph.addItemAtAbsolutePosition(script, new Point(10, 10), false);
		execute(graph, script, Status.ERROR);
	}

	@Test
	public void itemIsReadBackFromItsXML() throws Exception {
		final GraphPresenter graph = new RootGraphPresenter("xml");
		final OperatorItem operator = new OperatorItem(
				treeItem(TreeItem.Item.OPERATOR, "pblur", "pblur&[$p] [$i] [$o]", 2, 1, 1), graph);
		operator.setNickName("blur");
		operator.setLocation(new Point(40, 50));
		final File file = new File(Files.createTempDirectory("graph").toFile(), "g.aws");
		final XMLElement element = operator.convertToXML(file);
		assertEquals(OperatorItem.TAGNAME, element.getName());

		final OperatorItem read = new OperatorItem(new RootGraphPresenter("read"), element.getChildren());
		assertEquals("pblur", read.getName());
		assertEquals("blur", read.getNickName());
		assertEquals("Tests", read.getCategory());
		assertEquals(new Point(40, 50), read.getLocation());
		assertEquals(operator.getId(), read.getInternalId());
		assertEquals(1, read.getInputDataSlots().size());
		assertEquals(2, read.getInputParameterSlots().size());
		assertEquals(1, read.getOutputDataSlots().size());
		assertNull(read.getFormula());
	}
}
