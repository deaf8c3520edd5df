package fr.syronex.pantheon.swingext.multivieweditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.Workspace;
import fr.syronex.pantheon.ariane.view.graph.GraphEditor;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Graph tabs moved between the two panes of the workspace's graph editor, as a tab drop does.
 */
public class DnDTabbedPaneTest {

	@BeforeClass
	public static void startAriane() throws Exception {
		ArianeStart.ensureStarted();
	}

	@Test
	public void aTabDroppedInTheOtherPaneSelectsItsGraphAndClosingItMergesThePanes()
			throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(() -> {
			final Workspace workspace = Ariane.getPresenter().getWorkspace();
			final GraphEditor editor = workspace.getGraphEditor();
			// Both sides of the graph editor are DnDTabbedPanes, and new graphs open in the right
			// one.
			final DnDTabbedPane left = (DnDTabbedPane) editor.getLeftComponent();
			final DnDTabbedPane right = (DnDTabbedPane) editor.getRightComponent();
			// Counted first, since other tests may leave graphs open.
			final int tabs = right.getTabCount();
			workspace.createNewGraph();
			final GraphPresenter first = workspace.getCurrentGraph();
			workspace.createNewGraph();
			final GraphPresenter second = workspace.getCurrentGraph();
			assertEquals(tabs + 2, right.getTabCount());

			((GMultiviewEditor) editor).splitVertically();
			// The first graph's tab, dropped in the empty left pane.
			right.exportTab(right.getTabCount() - 2, left, 0);
			assertEquals(1, left.getTabCount());
			assertEquals(tabs + 1, right.getTabCount());
			assertSame(first, workspace.getCurrentGraph());
			// The title keeps its close button and name.
			assertEquals(first.getName(), ((TabTitle) left.getTabComponentAt(0)).getTitle());

			// Dropped back before the second graph's tab.
			left.exportTab(0, right, right.getTabCount() - 1);
			assertEquals(0, left.getTabCount());
			// Moving the current graph's tab keeps it current.
			assertSame(first, Ariane.getPresenter().getWorkspace().getCurrentGraph());

			right.exportTab(right.getTabCount() - 2, left, 0);
			// Closing the only graph of the left pane merges the panes, the divider going to 0.
			first.close();
			// The emptied left pane is merged back: every tab is in the right pane.
			assertEquals(0, left.getTabCount());
			assertEquals(0, editor.getDividerLocation());
			assertSame(second, workspace.getCurrentGraph());
			// Closing the second graph brings the right pane back to the count it had before.
			second.close();
			assertEquals(tabs, right.getTabCount());
		});
	}
}
