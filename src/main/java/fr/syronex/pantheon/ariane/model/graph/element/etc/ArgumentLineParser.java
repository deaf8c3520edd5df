package fr.syronex.pantheon.ariane.model.graph.element.etc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds the argument list of an operator process from its command and the
 * format of its arguments, such as <code>[$p] [-m $m] [$i] [$o]</code>:
 * <ul>
 * <li><code>$p</code> stands for the parameters, <code>$m</code> for the
 * mask, <code>$i</code> for the inputs and <code>$o</code> for the outputs,
 * each in the order of their slots;</li>
 * <li>any other word is copied as is;</li>
 * <li>a bracketed group with nothing in it (its variables give no value)
 * disappears, words included.</li>
 * </ul>
 * For example <code>pblur</code> with the format above, the parameter 2, no
 * mask, the input a.pan and the output b.pan gives
 * <code>pblur 2 a.pan b.pan</code>.
 */
public final class ArgumentLineParser {

	private ArgumentLineParser() {
	}

	/**
	 * Builds the argument list of a process.
	 * @param command The command, first element of the list.
	 * @param format The format of the arguments.
	 * @param maskLine The mask list ($m).
	 * @param parameterLine The parameter list ($p).
	 * @param inputLine The input list ($i).
	 * @param outputLine The output list ($o).
	 * @return The command followed by its arguments.
	 */
	public static List<String> parse(String command, String format, List<String> maskLine,
			List<String> parameterLine, List<String> inputLine, List<String> outputLine) {
		// The command is always the first element, even when the format is null or empty.
		final List<String> arguments = new LinkedList<String>();
		arguments.add(command);
		if (format == null)
			return arguments;

		// Words of the current bracketed group, or null outside of a group.
		List<String> group = null;
		// True when a variable of the current group gave at least one value.
		boolean groupHasValue = false;
		int index = 0;
		while (index < format.length()) {
			final char character = format.charAt(index);
			if (Character.isWhitespace(character)) {
				index++;
			} else if (character == '[') {
				// Groups do not nest: a '[' inside an open group drops the words gathered so far
				// and starts a new group.
				group = new ArrayList<String>();
				groupHasValue = false;
				index++;
			} else if (character == ']') {
				// The group is kept only if one of its variables gave a value.
				if (group != null && groupHasValue)
					arguments.addAll(group);
				// A ']' with no open group is ignored.
				group = null;
				index++;
			} else {
				// A word ends at a space or a bracket.
				int end = index;
				while (end < format.length() && !Character.isWhitespace(format.charAt(end))
						&& format.charAt(end) != '[' && format.charAt(end) != ']')
					end++;
				final String word = format.substring(index, end);
				index = end;
				final List<String> values = expand(word, maskLine, parameterLine, inputLine, outputLine);
				// Only a whole word equal to $p, $m, $i or $o is a variable, so "x$p" is copied
				// literally. A variable whose list is null also comes back null here, so its word
				// is copied literally.
				if (values == null) {
					// Not a variable: copied as is.
					if (group == null)
						arguments.add(word);
					else
						group.add(word);
				} else if (group == null) {
					arguments.addAll(values);
				} else {
					group.addAll(values);
					// Literal words never keep a group, so "[-m $m]" with an empty mask list
					// disappears entirely.
					groupHasValue |= !values.isEmpty();
				}
			}
		}
		// An unclosed group is kept as if it were closed at the end of the format.
		if (group != null && groupHasValue)
			arguments.addAll(group);
		return arguments;
	}

	/**
	 * @return The values of the variable, or null when the word is not a
	 * variable.
	 */
	private static List<String> expand(String word, List<String> maskLine, List<String> parameterLine,
			List<String> inputLine, List<String> outputLine) {
		switch (word) {
		case "$p":
			return parameterLine;
		case "$m":
			return maskLine;
		case "$i":
			return inputLine;
		case "$o":
			return outputLine;
		default:
			return null;
		}
	}
}
