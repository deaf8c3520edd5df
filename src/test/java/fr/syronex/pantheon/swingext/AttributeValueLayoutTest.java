/*
 * Checks that AttributeValueLayout pairs its children in order as attribute and value on each row,
 * with a lone last attribute on a row of its own. The attribute column is as wide as the widest
 * attribute, the values start 5 further right and take the rest of the width, and the rows, each
 * as tall as the taller of its pair, are 2 apart.
 */
package fr.syronex.pantheon.swingext;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class AttributeValueLayoutTest {

	@Test
	public void attributesAndValuesArePairedInRowsAndValuesTakeTheRestOfTheWidth() {
		final JPanel panel = new JPanel(new AttributeValueLayout());
		final JComponent shortAttribute = sized(40, 10);
		final JComponent firstValue = sized(0, 15);
		final JComponent longAttribute = sized(80, 20);
		final JComponent secondValue = sized(30, 12);
		final JComponent loneAttribute = sized(20, 10);
		panel.add(shortAttribute);
		panel.add(firstValue);
		panel.add(longAttribute);
		panel.add(secondValue);
		panel.add(loneAttribute);

		// Width: widest attribute 80, gap 5, widest value 30. Height: the row heights max(10, 15)
		// = 15, max(20, 12) = 20 and 10, with two gaps of 2.
		assertEquals(new Dimension(80 + 5 + 30, 15 + 2 + 20 + 2 + 10), panel.getPreferredSize());
		panel.setSize(300, 200);
		panel.doLayout();
		assertEquals(new Rectangle(0, 0, 80, 15), shortAttribute.getBounds());
		// The value starts at 80 + 5 = 85 and fills the remaining 300 − 85 = 215.
		assertEquals(new Rectangle(85, 0, 215, 15), firstValue.getBounds());
		// The second row starts at 15 + 2 = 17 and takes the long attribute's height of 20.
		assertEquals(new Rectangle(85, 17, 215, 20), secondValue.getBounds());
		// The third row starts at 17 + 20 + 2 = 39.
		assertEquals(new Rectangle(0, 39, 80, 10), loneAttribute.getBounds());
	}

	/**
	 * Preferred and minimum sizes are set to the same value, so the layout gets these sizes
	 * whichever of the two it reads.
	 */
	private static JComponent sized(final int width, final int height) {
		final JLabel label = new JLabel();
		label.setPreferredSize(new Dimension(width, height));
		label.setMinimumSize(new Dimension(width, height));
		return label;
	}
}
