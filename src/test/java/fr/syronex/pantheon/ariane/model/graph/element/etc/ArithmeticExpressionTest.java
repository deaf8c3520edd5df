/*
 * Checks operator precedence and blank formulas: evaluate builds an ArithmeticExpression for as
 * many parameters as the values given.
 */
package fr.syronex.pantheon.ariane.model.graph.element.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.syronex.pantheon.ariane.model.exception.ArianeMissingFormulaException;

import org.junit.Test;

/** The formulas of the Eval and Format items. */
public class ArithmeticExpressionTest {

	private static double evaluate(final String formula, final double... values) {
		return new ArithmeticExpression(formula, values.length).evaluate(values);
	}

	@Test
	public void powersComeBeforeProductsAndGroupToTheRight() {
		assertEquals(18, evaluate("2*3^2"), 0);
		// The powers group to the right: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
		assertEquals(512, evaluate("2^3^2"), 0);
		// The minus applies after the power: -(2^2) = -4.
		assertEquals(-4, evaluate("-$0^2", 2), 0);
		assertEquals(8, evaluate("2*sqrt(4)^2"), 0);
	}

	@Test
	public void aBlankFormulaIsAMissingFormula() {
		try {
			evaluate("  ");
			fail();
		} catch (final ArianeMissingFormulaException e) {
			// expected
		}
		try {
			// StringExpression must refuse a blank formula with the same exception.
			new StringExpression(" ", 0).evaluate(new String[0]);
			fail();
		} catch (final ArianeMissingFormulaException e) {
			// expected
		}
	}
}
