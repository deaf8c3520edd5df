/*
 * Prints a new graph holding one loader item into a 600 × 800 image, as a printer job would ask
 * for its pages, and checks that page 0 exists, page 1 does not, and some pixel is no longer
 * black.
 */
package fr.syronex.pantheon.ariane.view.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.view.Workspace;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The current graph printed as the print command's printer job asks for its pages.
 */
public class GraphViewTest {

	@BeforeClass
	public static void startAriane() throws Exception {
		ArianeStart.ensureStarted();
	}

	@Test
	public void theGraphIsPrintedOnOnePage() throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(() -> {
			final Workspace workspace = Ariane.getPresenter().getWorkspace();
			final GraphView view = workspace.createNewGraph();
			Ariane.getPresenter().addNewItemInGraphAtRelativePosition(
					Ariane.getPresenter().getTreeItemWithName("loader"), new Point(10, 10));
			// Lays out the view so the new item has bounds before it is printed.
			view.validate();
			final BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
			final Graphics2D graphics = page.createGraphics();
			assertEquals(Printable.PAGE_EXISTS, view.print(graphics, new PageFormat(), 0));
			assertEquals(Printable.NO_SUCH_PAGE, view.print(graphics, new PageFormat(), 1));
			graphics.dispose();
			// The item is drawn on the black page.
			boolean drawn = false;
			for (int x = 0; x < page.getWidth() && !drawn; x++) {
				for (int y = 0; y < page.getHeight() && !drawn; y++) {
					// A new TYPE_INT_RGB image reads back as opaque black, 0xFF000000, so any
					// other value means something was drawn.
					drawn = page.getRGB(x, y) != 0xFF000000;
				}
			}
			assertTrue(drawn);
			// The graph is marked unmodified first, so it is closed as a saved graph would be,
			// leaving the workspace as it was.
			workspace.getCurrentGraph().setModified(false);
			workspace.getCurrentGraph().close();
		});
	}
}
