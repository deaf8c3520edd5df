/*
 * Checks that ArgumentLineParser.parse expands a pattern into a word list, taking the words from
 * the lists given in order for $m, $p, $i and $o.
 */
package fr.syronex.pantheon.ariane.model.graph.element.etc;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ArgumentLineParserTest {

	@Test
	public void aGroupIsKeptWithItsWordsWhenItsVariableHasAValueAndWordsOutsideStayInOrder() {
		final List<String> none = Collections.emptyList();
		// $p has an empty list, so its bracket group "[$p]" disappears, while "[-m $m]" keeps its
		// "-m".
		assertEquals(Arrays.asList("pblur", "-m", "m.pan", "a.pan", "b.pan"),
				ArgumentLineParser.parse("pblur", "[$p] [-m $m] [$i] [$o]", Arrays.asList("m.pan"), none,
						Arrays.asList("a.pan"), Arrays.asList("b.pan")));
		// $i expands to both of its files in order, and the words stay in the pattern's order,
		// with the output first.
		assertEquals(Arrays.asList("/bin/cp", "b.pan", "-o", "a.pan", "c.pan"),
				ArgumentLineParser.parse("/bin/cp", "$o -o $i", none, none, Arrays.asList("a.pan", "c.pan"),
						Arrays.asList("b.pan")));
	}
}
