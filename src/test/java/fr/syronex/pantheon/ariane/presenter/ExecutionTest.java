package fr.syronex.pantheon.ariane.presenter;

import static fr.syronex.pantheon.ariane.ArianeStart.LIBRARY;
import static fr.syronex.pantheon.ariane.ArianeStart.add;
import static fr.syronex.pantheon.ariane.ArianeStart.execute;
import static fr.syronex.pantheon.ariane.ArianeStart.image;
import static fr.syronex.pantheon.ariane.ArianeStart.item;
import static fr.syronex.pantheon.ariane.ArianeStart.link;
import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static fr.syronex.pantheon.ariane.ArianeStart.operator;
import static fr.syronex.pantheon.ariane.ArianeStart.result;
import static fr.syronex.pantheon.ariane.ArianeStart.setParameters;
import static fr.syronex.pantheon.ariane.ArianeStart.subGraph;
import static fr.syronex.pantheon.ariane.ArianeStart.value;
import static fr.syronex.pantheon.ariane.ArianeStart.waitForRuns;
import static fr.syronex.pantheon.ariane.ArianeStart.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.model.graph.element.CompositeItem;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel.Status;
import fr.syronex.pantheon.ariane.view.utils.ImageButton;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Graphs run from the program's start on the stand-in operator library of stubs/pandore, as the
 * Execute button runs them.
 */
public class ExecutionTest {

	/**
	 * Saved and generated files go to a folder removed after each test.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/** The graph of the test, closed after it. */
	private GraphPresenter _graph;

	@BeforeClass
	public static void start() throws Exception {
		ArianeStart.ensureStarted();
	}

	@After
	public void closeTheGraph() throws Exception {
		// Null when the test has already closed its graph itself.
		if (_graph != null) {
			ArianeStart.close(_graph);
		}
	}

	private GraphPresenter newGraph() throws Exception {
		return _graph = ArianeStart.newGraph();
	}

	private GraphPresenter open(final String items, final String connections) throws Exception {
		return _graph = ArianeStart.open(items, connections);
	}

	/** The pixels of a .pan grey image, after its 48-byte header. */
	private static String pixels(final String file) throws Exception {
		final byte[] bytes = Files.readAllBytes(new File(file).toPath());
		final StringBuilder text = new StringBuilder();
		// Bytes are read unsigned through & 0xFF, so 255 is not read as -1.
		for (int i = 48; i < bytes.length; i++) {
			text.append(i > 48 ? " " : "").append(bytes[i] & 0xFF);
		}
		return text.toString();
	}

	@Test
	public void aChainOfOperatorsRunsAndTheSaverWritesItsFile() throws Exception {
		final GraphPresenter graph = newGraph();
		final GraphItemModel ramp = add(graph, "pramp");
		final GraphItemModel addcst = add(graph, "paddcst");
		final GraphItemModel threshold = add(graph, "pthresholding");
		final GraphItemModel saver = add(graph, "saver");
		final GraphItemModel mean = add(graph, "pmeanvalue");
		link(ramp, 0, addcst, 0);
		link(addcst, 0, threshold, 0);
		link(threshold, 0, saver, 0);
		link(threshold, 0, mean, 0);
		// A 4-by-1 ramp gives the pixels 0 85 170 255.
		setParameters(ramp, "4", "1");
		setParameters(addcst, "10");
		setParameters(threshold, "100", "200");
		final File result = new File(_folder.getRoot(), "result.pan");
		saver.setBinary(result.getPath());

		// Running the last items runs those before them.
		execute(graph, saver, mean);
		for (final GraphItemModel item : graph.getListOfGraphItems()) {
			assertEquals(item.getName(), Status.EXECUTED, item.getExecutionStatus());
		}
		// The ramp 0 85 170 255, plus 10, kept between 100 and 200; its mean, read by pstatus.
		assertEquals("0 0 180 0", pixels(result.getPath()));
		// The mean of 0 0 180 0 is 180 / 4 = 45.
		assertEquals("45", mean.getOutputResultSlot().getValue());
		assertEquals("SUCCESS", addcst.getOutputResultSlot().getValue());
		// A new value resets the results after its item, not those before.
		onEdt(() -> {
			// This changes paddcst's parameter, so paddcst and the items after it run again.
			addcst.getInputParameterSlots().get(0).changeValue("20", false);
			return null;
		});
		assertEquals(Status.EXECUTED, ramp.getExecutionStatus());
		assertEquals(Status.UNEXECUTED, addcst.getExecutionStatus());
		assertEquals(Status.UNEXECUTED, mean.getExecutionStatus());
	}

	@Test
	public void ifSelectAndMergeRouteTheImages() throws Exception {
		final File result = new File(_folder.getRoot(), "routed.pan");
		// With 3 > 2 the If sends the ramp to paddcst (+50); otherwise to pthresholding (100 to
		// 255). The merge takes paddcst as input 0 and pthresholding as input 1. The selector's
		// value 1 takes the merge, not the ramp.
		final GraphPresenter graph = open(operator(1, "pramp", "Synthesis", 0, 2, 1)
				+ item("If", 2, "if", "<Formula>$0 &gt; $1</Formula>", 1, 2, 2)
				+ operator(3, "paddcst", "Arithmetic", 1, 1, 1)
				+ operator(4, "pthresholding", "Thresholding", 1, 2, 1)
				+ item("Merge", 5, "merge", "", 2, 0, 1)
				+ item("Select", 6, "select", "", 2, 1, 1)
				+ item("Saver", 7, "saver", "<Binary>" + result + "</Binary>", 1, 1, 1),
				value(1, 0, "4") + value(1, 1, "1") + image(1, 0, 2, 0) + value(2, 0, "3") + value(2, 1, "2")
						+ image(2, 0, 3, 0) + value(3, 0, "50") + image(2, 1, 4, 0) + value(4, 0, "100")
						+ value(4, 1, "255") + image(3, 0, 5, 0) + image(4, 0, 5, 1) + image(1, 0, 6, 0)
						+ image(5, 0, 6, 1) + value(6, 0, "1") + image(6, 0, 7, 0));
		final List<GraphItemModel> items = graph.getListOfGraphItems();

		// 3 > 2: the ramp goes through paddcst only (the If's result is the output taken); the merge
		// (whose result is the rank of the input taken) and the selector pass it on.
		execute(graph);
		// 0 85 170 255 plus 50 gives 50 135 220, and 255 stays at 255.
		assertEquals("50 135 220 255", pixels(result.getPath()));
		assertEquals(Status.UNEXECUTED, items.get(3).getExecutionStatus());
		assertEquals("0", items.get(1).getOutputResultSlot().getValue());
		// The merge's rank comes out as a decimal number, "0.0".
		assertEquals("0.0", items.get(4).getOutputResultSlot().getValue());
		// 1 > 2 is false: it goes through pthresholding.
		setParameters(items.get(1), "1", "2");
		execute(graph);
		// Thresholding at 100 to 255 zeroes 0 and 85, and keeps 170 and 255.
		assertEquals("0 0 170 255", pixels(result.getPath()));
		assertEquals(Status.UNEXECUTED, items.get(2).getExecutionStatus());
		assertEquals("1", items.get(1).getOutputResultSlot().getValue());
		assertEquals("1.0", items.get(4).getOutputResultSlot().getValue());
		// The selector's first input is the ramp itself.
		setParameters(items.get(5), "0");
		execute(graph);
		assertEquals("0 85 170 255", pixels(result.getPath()));
	}

	@Test
	public void evalFormatConstantFileNameScriptAndSystemFeedParameters() throws Exception {
		// The system command runs pramp with $p = 4 1 into $o. The constant 30 goes to paddcst and
		// to the eval's $0, and the command's exit value goes to $1.
		final GraphPresenter graph = open(
				item("System", 1, "system", "<Binary>pramp&amp;$p $o</Binary>", 0, 2, 1)
						+ item("Constant", 2, "constant", "<Formula>30</Formula>", 0, 0, 0)
						+ operator(3, "paddcst", "Arithmetic", 1, 1, 1)
						+ item("Eval", 4, "eval", "<Formula>max($0,$1)*4</Formula>", 0, 2, 0)
						+ item("Script", 5, "script", "<Formula>200</Formula>", 0, 0, 0)
						+ operator(6, "pthresholding", "Thresholding", 1, 2, 1)
						+ item("Filename", 7, "filename", "<Formula>" + _folder.getRoot() + "</Formula>", 0, 0, 0)
						+ item("Format", 8, "format", "<Formula>$0 + \"/t\" + $1 + \".pan\"</Formula>", 0, 2, 0)
						+ item("Saver", 9, "saver", "", 1, 1, 1),
				value(1, 0, "4") + value(1, 1, "1") + image(1, 0, 3, 0) + result(2, 3, 0) + result(2, 4, 0)
						+ result(1, 4, 1) + image(3, 0, 6, 0) + result(4, 6, 0) + result(5, 6, 1) + result(7, 8, 0)
						+ result(4, 8, 1) + image(6, 0, 9, 0) + result(8, 9, 0));

		execute(graph);
		// The system command's exit value 0 and the constant 30 give the low threshold 120, the
		// script the high one; the file name and the format name the saved file.
		assertEquals("0", graph.getListOfGraphItems().get(0).getOutputResultSlot().getValue());
		// max(30, 0) * 4 = 120 is the low threshold. The ramp plus 30 is 30 115 200 255, so only
		// 200 lies within 120 to 200. The eval's 120.0 names the file t120.0.pan.
		assertEquals("0 0 200 0", pixels(new File(_folder.getRoot(), "t120.0.pan").getPath()));
	}

	@Test
	public void aMacroOperatorAForAndAWhileLoopRunTheirSubGraphs() throws Exception {
		final File result = new File(_folder.getRoot(), "loops.pan");
		// Inside each: paddcst on the input of the holding item (virtual item 0).
		final String addcst = operator(1, "paddcst", "Arithmetic", 1, 1, 1);
		final GraphPresenter graph = open(operator(1, "pramp", "Synthesis", 0, 2, 1)
				+ item("MacroOperator", 2, "macro", subGraph(addcst,
						image(0, 0, 1, 0) + value(1, 0, "40") + image(1, 0, 0, 0)), 1, 0, 1)
				// paddcst adds the counter 1, 2, 3, each pass working on the result of the last.
				+ item("For", 3, "for", subGraph(addcst, image(0, 0, 1, 0) + result(0, 1, 0)
						+ image(1, 0, 0, 0) + image(1, 0, 0, 1)), 1, 3, 1)
				// paddcst adds 40 while the mean, measured by pmeanvalue as $0, stays below 200.
				+ item("While", 4, "while", "<Formula>$0 &lt; 200</Formula>" + subGraph(addcst
						+ operator(2, "pmeanvalue", "Measurement", 1, 0, 0), image(0, 0, 1, 0) + value(1, 0, "40")
						+ image(1, 0, 2, 0) + image(1, 0, 0, 0) + image(1, 0, 0, 1) + result(2, 0, 1)
						+ result(2, 0, 0)), 1, 2, 1)
				+ item("Saver", 5, "saver", "<Binary>" + result + "</Binary>", 1, 1, 1),
				value(1, 0, "4") + value(1, 1, "1") + image(1, 0, 2, 0) + image(2, 0, 3, 0) + value(3, 0, "1")
						+ value(3, 1, "3") + value(3, 2, "1") + image(3, 0, 4, 0) + value(4, 0, "0")
						+ value(4, 1, "0") + image(4, 0, 5, 0));

		execute(graph);
		// 0 85 170 255, +40: 40 125 210 255, +1+2+3: 46 131 216 255 (mean 162), +40 twice.
		assertEquals("126 211 255 255", pixels(result.getPath()));
		// The first pass gives 86 171 255 255, mean 191.75, so the loop goes on. The second pass
		// gives mean 211.75 and ends the loop.
		assertEquals("211.75", graph.getListOfGraphItems().get(3).getOutputResultSlot().getValue());
		// The macro's sub-graph opens in its own tab, which closes with its graph.
		final CompositeItem macro = (CompositeItem) graph.getListOfGraphItems().get(1);
		final SubGraphPresenter sub = macro.getSubGraph();
		onEdt(() -> {
			macro.viewSubgraph();
			return null;
		});
		assertSame(sub, workspace().getCurrentGraph());
		assertEquals(graph.getName() + "::macro", sub.getName());
		// Closing the main graph also closes the sub-graph's tab. _graph is cleared so @After does
		// not close it twice.
		ArianeStart.close(graph);
		_graph = null;
		assertFalse(workspace().getGraphEditor().isOpen(sub));
	}

	@Test
	public void stopEndsTheRunningOperator() throws Exception {
		final GraphPresenter graph = newGraph();
		final GraphItemModel ramp = add(graph, "pramp");
		final GraphItemModel addcst = add(graph, "paddcst");
		link(ramp, 0, addcst, 0);
		// paddcst takes many seconds on so large an image.
		setParameters(ramp, "4000", "4000");
		onEdt(() -> {
			graph.selectAll();
			graph.startExecution();
			return null;
		});
		final long start = System.currentTimeMillis();
		// Polls every 20 ms for up to 20 s until paddcst has started.
		while (addcst.getExecutionStatus() != Status.RUNNING && System.currentTimeMillis() - start < 20000) {
			Thread.sleep(20);
		}
		assertEquals(Status.RUNNING, addcst.getExecutionStatus());
		final long stop = System.currentTimeMillis();
		onEdt(() -> {
			ArianeStart.menuItem("Menu.graph.stop").doClick();
			return null;
		});
		waitForRuns();
		// Stop must end the operator within 3 s of the click.
		assertTrue(System.currentTimeMillis() - stop < 3000);
		assertFalse(GraphPresenter.isExecutionRunning());
		assertEquals(Status.UNEXECUTED, addcst.getExecutionStatus());
		// A stopped operator leaves its output invalid.
		assertFalse(addcst.getOutputDataSlots().get(0).isValidate());
	}

	@Test
	public void aLoaderRunsTheGraphOnEachFileOfItsFolder() throws Exception {
		final File in = _folder.newFolder("in");
		final File out = _folder.newFolder("out");
		// The first character gives the ramp's width: 2, 3, then 4 for the .dat file.
		for (final String name : new String[] { "2.pan", "3.pan", "4.dat" }) {
			new ProcessBuilder(new File(LIBRARY, "bin/pramp").getPath(), name.substring(0, 1), "1",
					new File(in, name).getPath()).start().waitFor();
		}
		final GraphPresenter graph = newGraph();
		final GraphItemModel loader = add(graph, "loader");
		final GraphItemModel addcst = add(graph, "paddcst");
		final GraphItemModel saver = add(graph, "saver");
		link(loader, 0, addcst, 0);
		link(addcst, 0, saver, 0);
		loader.setBinary(new File(in, "2.pan").getPath());
		setParameters(addcst, "10");
		saver.setBinary(new File(out, "result.pan").getPath());

		// The loader's popup menu runs the graph on each file of the folder.
		onEdt(() -> {
			// A right-button press flagged as a popup trigger opens the loader's menu. The first
			// element of the selected path is that popup.
			loader.getView().mousePressed(
					new MouseEvent(loader.getView(), MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			final JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			for (final Component entry : popup.getComponents()) {
				if (entry instanceof JMenuItem && ((JMenuItem) entry).getText()
						.equals(ArianeSettings.getString("PopupMenu.executeFolder"))) {
					((JMenuItem) entry).doClick();
				}
			}
			return null;
		});
		waitForRuns();
		// Each result takes the name of its input, in the saver's folder; 4.dat, of another
		// suffix than the loader's, is left out.
		assertEquals("10 255", pixels(new File(out, "2.pan").getPath()));
		assertEquals("10 137 255", pixels(new File(out, "3.pan").getPath()));
		assertEquals(2, out.list().length);
		// After the folder run, the loader points at its first file again.
		assertEquals(new File(in, "2.pan").getPath(), loader.getBinary());
	}

	@Test
	public void anOutputShowsItsThumbnailAndTheViewerItsImage() throws Exception {
		final GraphPresenter graph = newGraph();
		final GraphItemModel ramp = add(graph, "pramp");
		final GraphItemModel addcst = add(graph, "paddcst");
		final GraphItemModel viewer = add(graph, "viewer");
		link(ramp, 0, addcst, 0);
		link(addcst, 0, viewer, 0);
		// A 256-by-64 ramp, so the thumbnail keeps a width of 4 times its height.
		setParameters(ramp, "256", "64");
		execute(graph);

		// The viewer runs the visualisation command, pvisu, which writes a PNG beside the file.
		final String shown = addcst.getOutputDataSlots().get(0).getValue();
		assertEquals(Status.EXECUTED, viewer.getExecutionStatus());
		assertTrue(new File(shown.replace(".pan", ".png")).exists());
		// A click shows the ramp's panel and output thumbnail, 80 pixels wide at most; key 0 runs pvisu on it.
		final ImageButton button = onEdt(() -> {
			ramp.getView().mouseReleased(new MouseEvent(ramp.getView(), MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false));
			graph.selectItem(ramp);
			graph.displayOutputs(0);
			return ArianeStart.find(workspace(), ImageButton.class);
		});
		// The icon arrives later; polls for up to 5 s.
		for (int i = 0; i < 100 && button.getIcon() == null; i++) {
			Thread.sleep(50);
		}
		final int width = button.getIcon().getIconWidth();
		assertTrue(width <= 80);
		assertEquals(width, 4 * button.getIcon().getIconHeight());
		// The .pan ramp is decoded: black on the left, white on the right.
		final BufferedImage thumbnail = new BufferedImage(width, width / 4, BufferedImage.TYPE_INT_RGB);
		button.getIcon().paintIcon(button, thumbnail.getGraphics(), 0, 0);
		// The low byte is blue: near 0 on the left and near 255 on the right.
		assertTrue((thumbnail.getRGB(0, 0) & 0xFF) < 8 && (thumbnail.getRGB(width - 1, 0) & 0xFF) > 240);
		// Disabled again before its thumbnail is read, the button keeps its text.
		onEdt(() -> {
			button.setEnabled(true);
			button.setEnabled(false);
			return null;
		});
		// Leaves time for a late thumbnail to arrive, so the null below shows it was dropped.
		Thread.sleep(500);
		assertNull(onEdt(button::getIcon));
		final File png = new File(ramp.getOutputDataSlots().get(0).getValue().replace(".pan", ".png"));
		// pvisu writes its PNG later; polls for up to 5 s.
		for (int i = 0; i < 100 && !png.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue(png.exists());
	}
}
