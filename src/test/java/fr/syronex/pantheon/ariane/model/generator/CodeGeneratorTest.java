package fr.syronex.pantheon.ariane.model.generator;

import static fr.syronex.pantheon.ariane.ArianeStart.graph;
import static fr.syronex.pantheon.ariane.ArianeStart.image;
import static fr.syronex.pantheon.ariane.ArianeStart.item;
import static fr.syronex.pantheon.ariane.ArianeStart.mask;
import static fr.syronex.pantheon.ariane.ArianeStart.onEdt;
import static fr.syronex.pantheon.ariane.ArianeStart.result;
import static fr.syronex.pantheon.ariane.ArianeStart.value;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes the script of a graph in each language, as "-g script graph.aws" and the Graph menu do.
 * The graph: loader, operator, an If whose then branch is an operator and else branch a
 * subroutine (macro operator), a merge, a For loop around an operator, a saver, and a constant
 * given as an argument of the script.
 */
public class CodeGeneratorTest {

	/** The image link from the If's then branch to pthresholding. */
	private static final String THEN = image(3, 0, 4, 0);

	/**
	 * The constant 9 feeds pthresholding's first parameter, so the script expects three arguments:
	 * threshold, input and output. The If's values 1 and 2 make its condition "1<2".
	 */
	private static final String GRAPH = graph(item("Loader", 1, "image", "", 0, 0, 1)
			+ item("Operator", 2, "paddcst", "<Binary>paddcst</Binary>", 1, 1, 1)
			+ item("If", 3, "if", "<Formula>$0&lt;$1</Formula>", 1, 2, 2)
			+ item("Operator", 4, "pthresholding", "<Binary>pthresholding</Binary>", 1, 2, 1)
			+ item("MacroOperator", 5, "brighten", subGraph(40, ""), 1, 0, 1)
			+ item("Merge", 6, "merge", "", 2, 0, 1)
			+ item("For", 7, "repeat", subGraph(5, image(1, 0, 0, 1) + result(1, 0, 0)), 1, 3, 1)
			+ item("Saver", 8, "result", "", 1, 1, 1)
			+ item("Constant", 9, "threshold", "<Formula>50</Formula><Is-Argument>true</Is-Argument>", 0, 0, 0),
			image(1, 0, 2, 0) + value(2, 0, "10") + image(2, 0, 3, 0) + value(3, 0, "1") + value(3, 1, "2") + THEN
					+ result(9, 4, 0) + value(4, 1, "200") + image(3, 1, 5, 0) + image(4, 0, 6, 0)
					+ image(5, 0, 6, 1) + image(6, 0, 7, 0) + value(7, 0, "1") + value(7, 1, "3") + value(7, 2, "1")
					+ image(7, 0, 8, 0));

	/**
	 * A loader whose image is also the mask of paddcst, an eval, a For and a While loop whose
	 * sub-graphs give no result, a saver, and a system command.
	 */
	private static final String LOOPS = graph(item("Loader", 1, "image", "", 0, 0, 1)
			+ item("Operator", 2, "paddcst", "<Binary>paddcst</Binary>", 1, 1, 1)
			+ item("Eval", 3, "eval", "<Formula>atan($0)+1E3</Formula>", 0, 1, 0)
			+ item("For", 4, "repeat", subGraph(5, image(1, 0, 0, 1)), 1, 3, 1)
			+ item("While", 5, "again", "<Formula>$0&lt;$1</Formula>" + subGraph(5, image(1, 0, 0, 1)), 1, 2, 1)
			+ item("Saver", 6, "result", "", 1, 1, 1)
			+ item("System", 7, "system", "<Binary>pramp&amp;$p $o</Binary>", 0, 2, 1),
			image(1, 0, 2, 0) + mask(1, 2) + value(2, 0, "10") + value(3, 0, "1") + image(2, 0, 4, 0)
					+ value(4, 0, "1") + value(4, 1, "3") + value(4, 2, "1") + image(4, 0, 5, 0) + value(5, 0, "1")
					+ value(5, 1, "2") + image(5, 0, 6, 0) + value(7, 0, "4") + value(7, 1, "1"));

	/** A sub-graph where paddcst adds a constant to the input of the holding item (virtual item 0). */
	private static String subGraph(int constant, String moreConnections) {
		return ArianeStart.subGraph(item("Operator", 1, "paddcst", "<Binary>paddcst</Binary>", 1, 1, 1),
				image(0, 0, 1, 0) + value(1, 0, Integer.toString(constant)) + image(1, 0, 0, 0) + moreConnections);
	}

	@BeforeClass
	public static void startAriane() throws Exception {
		ArianeStart.ensureStarted();
	}

	/** Writes the graph, then its script as "-g" does; returns whether it was written. */
	private static boolean write(String graph, File script) throws Exception {
		// Every call overwrites the same graph file.
		final File graphFile = new File(ArianeStart.HOME, "generator.aws");
		Files.writeString(graphFile.toPath(), graph);
		// Deleted first so that an older script cannot stand in for one this call failed to write.
		script.delete();
		return onEdt(() -> Ariane.getPresenter().generatesScriptCodeFromCurrentGraph(script.getPath(),
				Arrays.asList(graphFile.getPath())));
	}

	/** Writes the script of the graph; returns it. */
	private static String generate(String graph, String suffix) throws Exception {
		final File script = new File(ArianeStart.HOME, "generator." + suffix);
		assertTrue(write(graph, script));
		return Files.readString(script.toPath());
	}

	/** Checks that the parts stand in the script in that order. */
	private static void assertInOrder(String script, String... parts) {
		// Each search starts after the end of the last part found, so a part listed twice must
		// occur twice. For example, "paddcst(" in the C++ test must appear once in macro5_ and
		// again in the main program.
		int from = 0;
		for (String part : parts) {
			final int index = script.indexOf(part, from);
			assertTrue("missing after " + from + ": " + part + "\n" + script, index >= 0);
			from = index + part.length();
		}
	}

	/** Name of the temporary image of an output of an item of the main program. */
	private static String temporary(int itemId, int rank) {
		return UserPreferences.createTemporaryName(1, itemId, rank);
	}

	@Test
	public void pythonScriptRunsTheGraphWithItsBranchesLoopAndSubroutine() throws Exception {
		// Both subroutines are defined before main. The argument count of 3 is the threshold, the
		// input and the output.
		assertInOrder(generate(GRAPH, "py"), "def macro5_", "execute(\"paddcst\", \"40\"",
				"def macro7_", "for i in range(begin, end+1, step):", "\n        var", " = execute(\"paddcst\", \"5\"",
				"def main( args ):", "if (len(args) != 3 ):", "var1_9_0 = args[argc]; argc += 1",
				"link(args[argc], \"" + temporary(1, 0) + "\")",
				"execute(\"paddcst\", \"10\"", "\n    if (float(\"1\")<float(\"2\")):",
				"\n        var1_4_0 = execute(\"pthresholding\", var1_9_0, \"200\"", "\n    else:", "\n        var1_5_0 = macro5_",
				"# Merge", "try: var1_4_0", "macro7_", "\"1\", \"3\", \"1\", \"" + temporary(6, 0) + "\"",
				"shutil.copy(\"" + temporary(7, 0) + "\", args[argc])", "main(args)");
	}

	@Test
	public void perlScriptRunsTheGraphWithItsBranchesLoopAndSubroutine() throws Exception {
		assertInOrder(generate(GRAPH, "pl"), "Usage: $0 [-vh] threshold input-file0 output-file0", "if ($#ARGV + 1 != 3)", "sub execute_with_status", "sub macro5_",
				"&execute(\"paddcst 40 ", "sub macro7_", "for ($i=$begin ; $i <= $end ; $i += $step) {",
				"&execute_with_status(\"paddcst 5 ", "sub main {", "$result1[9][0]= shift(@ARGV);", "symlink(shift(@ARGV), \"" + temporary(1, 0) + "\")",
				"&execute(\"paddcst 10 ", "\n    if (1<2) {",
				"\n        $result1[4][0] = &execute_with_status(\"pthresholding $result1[9][0] 200 ", "} else {", "\n        $result1[5][0] = &macro5_",
				"if (defined($result1[4][0])", "&macro7_", "copy(\"" + temporary(7, 0) + "\", shift(@ARGV));");
	}

	@Test
	public void msdosScriptRunsTheGraphWithItsBranchesLoopAndSubroutine() throws Exception {
		assertInOrder(generate(GRAPH, "bat"), "@echo off", "example: $0 50 image result", ":SCRIPT", "function macro5_", "paddcst 40 ",
				"function macro7_", "for ((i=%begin%; i<=%end%; i+=%step% ))", "paddcst 5 ", "done",
				"rem The main program", "set var1_9_0=%1", "copy %1 " + temporary(1, 0), "paddcst 10 ",
				"\n    if [ $( echo \"1 < 2\" |bc -l) -gt 0 ]", "\n    then", "\n        pthresholding %var1_9_0% 200 ",
				"\n    else", "macro5_", "\n    fi", "if [ -n \"%var1_4_0%\"", "macro7_", "copy " + temporary(7, 0) + " %1",
				":END");
	}

	@Test
	public void cppScriptRunsTheGraphWithItsBranchesLoopAndSubroutine() throws Exception {
		assertInOrder(generate(GRAPH, "cpp"), "#include <pandore.h>", "Errc macro5_", "paddcst(", "\"40\");",
				"Errc macro7_", "for i in range(begin, end+1, step):", "\"5\");", "Errc Script( Img2duc &", "var1_9_0, ) {",
				"paddcst(", "\"10\");", "\n    if float(\"1\")<float(\"2\"):", "\n        var1_4_0 = pthresholding(", "var1_9_0, \"200\");",
				"\n    else:", "\n        var1_5_0 = macro5_", "# Merge", "macro7_", "return SUCCESS;", "#define PARC\t1", "#define FINC\t1",
				"#define FOUTC\t1", "int main( int argc, char *argv[] )");
	}

	@Test
	public void formulasMasksSystemCommandsAndLoopsWithoutResultAreWrittenInEachLanguage() throws Exception {
		// The loader's image reaches paddcst as a mask, passed through "-m" under its temporary
		// name.
		assertInOrder(generate(LOOPS, "py"), "execute(\"paddcst\", \"10\", \"-m\", \"" + temporary(1, 0) + "\"",
				"str(atan(float(\"1\"))+1E3)", "macro4_", "macro5_", "execute(\"pramp\", \"4\", \"1\", \"");
		// Perl's ^ is an exclusive or, and an inner loop must not change the bounds of the outer one.
		assertInOrder(generate(LOOPS, "pl"), "sub macro4_", "local ($i, $begin, $end, $step);", "return 0;",
				"atan(1)+1*10**3");
		assertInOrder(generate(LOOPS, "cpp"), "Errc macro4_", "return 0;", "atan(float(\"1\"))+1E3");
		// Each expected argument is checked: the input, then the output.
		assertInOrder(generate(LOOPS, "bat"), "if \"%1\"==\"\" goto USAGE", "if \"%2\"==\"\" goto USAGE",
				"function macro4_", "psetstatus SUCCESS", "a(1)+1*10^3");
	}

	@Test
	public void theGraphMenuWritesTheScriptInTheLanguageChosen() throws Exception {
		// The smallest graph the menu can write: a loader linked to a saver.
		final GraphPresenter graph = ArianeStart.open(item("Loader", 1, "image", "", 0, 0, 1)
				+ item("Saver", 2, "result", "", 1, 1, 1), image(1, 0, 2, 0));
		final File script = new File(ArianeStart.HOME, "menu.pl");
		script.delete();
		ArianeStart.clickLater("Menu.graph.generate");
		final JFileChooser chooser = ArianeStart.waitForFileChooser();
		// The filter is chosen on the event thread. If no description starts with "Perl", the
		// chooser keeps its current filter.
		onEdt(() -> {
			for (final FileFilter filter : chooser.getChoosableFileFilters()) {
				if (filter.getDescription().startsWith("Perl")) {
					chooser.setFileFilter(filter);
				}
			}
			return null;
		});
		ArianeStart.approve(chooser, script);
		ArianeStart.close(graph);
		assertInOrder(Files.readString(script.toPath()), "sub main {", "copy(\"" + temporary(1, 0) + "\", shift(@ARGV));");
	}

	@Test
	public void graphWithAnUnlinkedInputIsRefusedWithAMessageInTheConsole() throws Exception {
		// Without THEN, pthresholding's image input is left unlinked.
		assertFalse(write(GRAPH.replace(THEN, ""), new File(ArianeStart.HOME, "generator.py")));
		final String expected = "pthresholding: " + ArianeSettings.getString("Generator.error.incomplete");
		final String text = ArianeStart.console(expected);
		// The console line carries the "error" prefix before the item's name.
		assertTrue(text, text.contains(ArianeSettings.getString("error") + expected));
	}
}
