/*
 * Checks LogicalExpression conditions on $0 and $1, and the "Formula error: " messages that
 * compile raises for bad formulas, each with a zero-based character position.
 */
package fr.syronex.pantheon.ariane.model.graph.element.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;

import org.junit.Test;

public class LogicalExpressionTest {

	private static boolean evaluate(final String formula, final double value0, final double value1) {
		return new LogicalExpression().compile(formula).evaluate(value0, value1);
	}

	@Test
	public void conditionsCombineComparisonsLogicAndArithmetic() {
		assertTrue(evaluate("$0 > $1", 3, 2));
		assertFalse(evaluate("$0 > $1", 2, 2));
		assertTrue(evaluate("$0 >= $1 & $1 != 0", 2, 2));
		assertTrue(evaluate("$0 == 1 | $1 <= -1", 0, -1));
		// '!' binds tighter than '&', parentheses group, arithmetic comes before comparisons.
		assertTrue(evaluate("!($0 < 1) & 2*$0+1 == 7", 3, 0));
		// The value 5 is not zero, so its negation is false.
		assertFalse(evaluate("!$0", 5, 0));
		// With $0 = 2: -(2^2) = -4 < 0, 7 % 4 = 3, and 1e1/4 = 10/4 = 2.5, so all three parts
		// hold.
		assertTrue(evaluate("-$0^2 < 0 & 7 % 4 == 3 & 1e1/4 == 2.5", 2, 0));
	}

	@Test
	public void malformedFormulasAreReportedWithTheirPosition() {
		final String[][] cases = {
				{ "$0 >", "the formula ends too early. (at character 4)" },
				{ "($0 > 1", "')' expected. (at character 7)" },
				{ "$0 > 1)", "unexpected ')'. (at character 6)" },
				{ "$2 > 1", "unknown parameter $2 (at character 1)" },
				{ "$0 = 1", "unexpected text after the end of the formula. (at character 3)" },
				{ "* 2", "operator '*' has no left operand. (at character 0)" },
				{ "1e > 0", "digit expected in the exponent. (at character 2)" } };
		for (final String[] c : cases) {
			try {
				// compile alone must throw; fail(c[0]) names the formula that was wrongly
				// accepted.
				new LogicalExpression().compile(c[0]);
				fail(c[0]);
			} catch (ArianeArithmeticException e) {
				// The whole message is compared, so the wording and the position must both match.
				assertEquals(c[0], "Formula error: " + c[1], e.getMessage());
			}
		}
	}
}
