package fr.syronex.pantheon.ariane.view.graph;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * Where the layout of a graph puts the items and the ends of a sub-graph.
 */
public class XYLayoutTest {

	@Test
	public void slotsFollowTheirEdgeAndRankAndItemsKeepTheirPlace() {
		final JPanel graph = new JPanel(new XYLayout());
		final JLabel item = new JLabel("item");
		final JLabel parameter = new JLabel();
		final JLabel mask = new JLabel();
		final JLabel input = new JLabel();
		final JLabel output = new JLabel();
		final JLabel result = new JLabel();
		graph.add(item, new XYConstraint(new Point(100, 40)));
		// Slots are 12 × 12 and placed by edge and rank, not by point.
		graph.add(parameter, new XYConstraint(XYLayout.Orientation.NORTHWEST, 0));
		// The mask takes the rank after the parameters, on the same edge.
		graph.add(mask, new XYConstraint(XYLayout.Orientation.NORTHEAST, 1));
		graph.add(input, new XYConstraint(XYLayout.Orientation.WEST, 2));
		graph.add(output, new XYConstraint(XYLayout.Orientation.EAST, 0));
		graph.add(result, new XYConstraint(XYLayout.Orientation.SOUTH, 0));
		graph.setSize(500, 400);
		graph.doLayout();

		assertEquals(new Rectangle(80, 0, 12, 12), parameter.getBounds());
		assertEquals(new Rectangle(100, 0, 12, 12), mask.getBounds());
		// On the sides rank 0 is at y 80 and rank 2 at 120; on top rank 0 is at x 80 and rank 1 at
		// 100.
		assertEquals(new Rectangle(0, 120, 12, 12), input.getBounds());
		// The east edge puts the slot at 500 − 12 = 488, the south edge at 400 − 12 = 388.
		assertEquals(new Rectangle(488, 80, 12, 12), output.getBounds());
		assertEquals(new Rectangle(280, 388, 12, 12), result.getBounds());
		// An item keeps its point and its preferred size.
		assertEquals(new Rectangle(new Point(100, 40), item.getPreferredSize()), item.getBounds());
		// Only the items count in the size of the graph, with a margin of 50.
		final Dimension size = graph.getPreferredSize();
		// The output slot at x 488 does not widen it: 100 + item width + 50.
		assertEquals(100 + item.getPreferredSize().width + 50, size.width);
	}
}
