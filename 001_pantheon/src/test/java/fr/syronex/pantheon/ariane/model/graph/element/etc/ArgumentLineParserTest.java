package fr.syronex.pantheon.ariane.model.graph.element.etc;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ArgumentLineParserTest {

	private static final String FORMAT = "[$p] [-m $m] [$i] [$o]";

	@Test
	public void emptyBracketedGroupsDisappear() {
		final List<String> none = Collections.emptyList();
		assertEquals(Arrays.asList("pblur", "2", "5", "a.pan", "b.pan"),
				ArgumentLineParser.parse("pblur", FORMAT, none, Arrays.asList("2", "5"), Arrays.asList("a.pan"),
						Arrays.asList("b.pan")));
		assertEquals(Arrays.asList("pblur", "-m", "m.pan", "a.pan", "b.pan"),
				ArgumentLineParser.parse("pblur", FORMAT, Arrays.asList("m.pan"), none, Arrays.asList("a.pan"),
						Arrays.asList("b.pan")));
	}

	@Test
	public void wordsOutsideGroupsAreKeptInFormatOrder() {
		final List<String> none = Collections.emptyList();
		assertEquals(Arrays.asList("/bin/cp", "b.pan", "-o", "a.pan", "c.pan"),
				ArgumentLineParser.parse("/bin/cp", "$o -o $i", none, none, Arrays.asList("a.pan", "c.pan"),
						Arrays.asList("b.pan")));
	}
}
