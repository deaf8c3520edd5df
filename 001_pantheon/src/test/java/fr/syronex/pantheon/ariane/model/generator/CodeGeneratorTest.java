package fr.syronex.pantheon.ariane.model.generator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.ArianeStart;
import fr.syronex.pantheon.ariane.UserPreferences;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Writes the script of a graph in each language, as "-g script graph.aws" and the Graph menu do.
 * The graph: loader, operator, an If whose then branch is an operator and else branch a
 * subroutine (macro operator), a merge, a For loop around an operator, a saver, and a constant
 * given as an argument of the script.
 */
public class CodeGeneratorTest {

	private static final String GRAPH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Ariane><Graph><ItemList>"
			+ item("Loader", 1, "image", "", 0, 0, 1)
			+ item("Operator", 2, "paddcst", "<Binary>paddcst</Binary>", 1, 1, 1)
			+ item("If", 3, "if", "<Formula>$0&lt;$1</Formula>", 1, 2, 2)
			+ item("Operator", 4, "pthresholding", "<Binary>pthresholding</Binary>", 1, 2, 1)
			+ item("MacroOperator", 5, "brighten", subGraph(40, ""), 1, 0, 1)
			+ item("Merge", 6, "merge", "", 2, 0, 1)
			+ item("For", 7, "repeat", subGraph(5, link(0, "InSlotImage", 1, 1, "OutSlotImage", 0)
					+ link(0, "InSlotParameter", 0, 1, "OutSlotResult", 0)), 1, 3, 1)
			+ item("Saver", 8, "result", "", 1, 1, 1)
			+ item("Constant", 9, "threshold", "<Formula>50</Formula><Is-Argument>true</Is-Argument>", 0, 0, 0)
			+ "</ItemList><ConnectionList>"
			+ link(2, "InSlotImage", 0, 1, "OutSlotImage", 0) + value(2, 0, "10")
			+ link(3, "InSlotImage", 0, 2, "OutSlotImage", 0) + value(3, 0, "1") + value(3, 1, "2")
			+ link(4, "InSlotImage", 0, 3, "OutSlotImage", 0) + link(4, "InSlotParameter", 0, 9, "OutSlotResult", 0)
			+ value(4, 1, "200")
			+ link(5, "InSlotImage", 0, 3, "OutSlotImage", 1)
			+ link(6, "InSlotImage", 0, 4, "OutSlotImage", 0) + link(6, "InSlotImage", 1, 5, "OutSlotImage", 0)
			+ link(7, "InSlotImage", 0, 6, "OutSlotImage", 0) + value(7, 0, "1") + value(7, 1, "3") + value(7, 2, "1")
			+ link(8, "InSlotImage", 0, 7, "OutSlotImage", 0)
			+ "</ConnectionList></Graph></Ariane>\n";

	private static String item(String tag, int id, String nickName, String more, int inputs, int parameters,
			int outputs) {
		return "<" + tag + "><NickName>" + nickName + "</NickName><Name>" + nickName + "</Name><Identifier>"
				+ id + "</Identifier><X-coordinate>10</X-coordinate><Y-coordinate>" + (100 * id) + "</Y-coordinate>"
				+ (inputs > 0 ? "<InputImages>" + inputs + "</InputImages>" : "")
				+ (parameters > 0 ? "<Parameters>" + parameters + "</Parameters>" : "")
				+ "<OutputImages>" + outputs + "</OutputImages>" + more + "</" + tag + ">";
	}

	/** A sub-graph where paddcst adds a constant to the input of the holding item (virtual item 0). */
	private static String subGraph(int constant, String moreConnections) {
		return "<SubGraph><ItemList>" + item("Operator", 1, "paddcst", "<Binary>paddcst</Binary>", 1, 1, 1)
				+ "</ItemList><ConnectionList>" + link(1, "InSlotImage", 0, 0, "OutSlotImage", 0)
				+ value(1, 0, Integer.toString(constant)) + link(0, "InSlotImage", 0, 1, "OutSlotImage", 0)
				+ moreConnections + "</ConnectionList></SubGraph>";
	}

	private static String link(int endId, String endType, int endIndex, int startId, String startType, int startIndex) {
		return "<Connection><EndItemId>" + endId + "</EndItemId><EndSlotType>" + endType + "</EndSlotType><EndSlotIndex>"
				+ endIndex + "</EndSlotIndex><StartItemId>" + startId + "</StartItemId><StartSlotType>" + startType
				+ "</StartSlotType><StartSlotIndex>" + startIndex + "</StartSlotIndex></Connection>";
	}

	private static String value(int endId, int endIndex, String value) {
		return "<Connection><EndItemId>" + endId + "</EndItemId><EndSlotType>InSlotParameter</EndSlotType>"
				+ "<EndSlotIndex>" + endIndex + "</EndSlotIndex><ParameterValue>" + value + "</ParameterValue></Connection>";
	}

	/** Writes the graph, then its script through the presenter; returns the script. */
	private static String generate(String graph, String suffix) throws Exception {
		ArianeStart.ensureStarted();
		final File graphFile = new File(ArianeStart.HOME, "generator.aws");
		Files.writeString(graphFile.toPath(), graph);
		final File script = new File(ArianeStart.HOME, "generator." + suffix);
		script.delete();
		assertTrue(ArianeStart.onEdt(() -> Ariane.getPresenter().generatesScriptCodeFromCurrentGraph(script.getPath(),
				Arrays.asList(graphFile.getPath()))));
		return Files.readString(script.toPath());
	}

	/** Checks that the parts stand in the script in that order. */
	private static void assertInOrder(String script, String... parts) {
		int from = 0;
		for (String part : parts) {
			final int index = script.indexOf(part, from);
			assertTrue("missing after " + from + ": " + part + "\n" + script, index >= 0);
			from = index + part.length();
		}
	}

	/** Name of the temporary image of an output of an item of the main program. */
	private static String image(int itemId, int rank) {
		return UserPreferences.createTemporaryName(1, itemId, rank);
	}

	@Test
	public void pythonScriptRunsTheGraphWithItsBranchesLoopAndSubroutine() throws Exception {
		assertInOrder(generate(GRAPH, "py"), "def macro5_", "execute(\"paddcst\", \"40\"",
				"def macro7_", "for i in range(begin, end+1, step):", "\n        var", " = execute(\"paddcst\", \"5\"",
				"def main( args ):", "if (len(args) != 3 ):", "var1_9_0 = args[argc]; argc += 1",
				"link(args[argc], \"" + image(1, 0) + "\")",
				"execute(\"paddcst\", \"10\"", "\n    if (float(\"1\")<float(\"2\")):",
				"\n        var1_4_0 = execute(\"pthresholding\", var1_9_0, \"200\"", "\n    else:", "\n        var1_5_0 = macro5_",
				"# Merge", "try: var1_4_0", "macro7_", "\"1\", \"3\", \"1\", \"" + image(6, 0) + "\"",
				"shutil.copy(\"" + image(7, 0) + "\", args[argc])", "main(args)");
	}

	@Test
	public void perlScriptRunsTheGraphWithItsBranchesLoopAndSubroutine() throws Exception {
		assertInOrder(generate(GRAPH, "pl"), "Usage: $0 [-vh] threshold input-file0 output-file0", "if ($#ARGV + 1 != 3)", "sub execute_with_status", "sub macro5_",
				"&execute(\"paddcst 40 ", "sub macro7_", "for ($i=$begin ; $i <= $end ; $i += $step) {",
				"&execute_with_status(\"paddcst 5 ", "sub main {", "$result1[9][0]= shift(@ARGV);", "symlink(shift(@ARGV), \"" + image(1, 0) + "\")",
				"&execute(\"paddcst 10 ", "\n    if (1<2) {",
				"\n        $result1[4][0] = &execute_with_status(\"pthresholding $result1[9][0] 200 ", "} else {", "\n        &macro5_",
				"if (defined($result1[4][0])", "&macro7_", "copy(\"" + image(7, 0) + "\", shift(@ARGV));");
	}

	@Test
	public void msdosScriptRunsTheGraphWithItsBranchesLoopAndSubroutine() throws Exception {
		assertInOrder(generate(GRAPH, "bat"), "@echo off", "example: $0 50 image result", ":SCRIPT", "function macro5_", "paddcst 40 ",
				"function macro7_", "for ((i=%begin%; i<=%end%; i+=%step% ))", "paddcst 5 ", "done",
				"rem The main program", "set var1_9_0=%1", "copy %1 " + image(1, 0), "paddcst 10 ",
				"\n    if [ $( echo \"1 < 2\" |bc -l) -gt 0 ]", "\n    then", "\n        pthresholding %var1_9_0% 200 ",
				"\n    else", "macro5_", "\n    fi", "if [ -n \"%var1_4_0%\"", "macro7_", "copy " + image(7, 0) + " %1",
				":END");
	}

	@Test
	public void cppScriptRunsTheGraphWithItsBranchesLoopAndSubroutine() throws Exception {
		assertInOrder(generate(GRAPH, "cpp"), "#include <pandore.h>", "Errc macro5_", "paddcst(", "\"40\");",
				"Errc macro7_", "for i in range(begin, end+1, step):", "\"5\");", "Errc Script( Img2duc &", "var1_9_0, ) {",
				"paddcst(", "\"10\");", "\n    if float(\"1\")<float(\"2\"):", "\n        var1_4_0 = pthresholding(", "var1_9_0, \"200\");",
				"\n    else:", "\n        macro5_", "# Merge", "macro7_", "return SUCCESS;", "#define PARC\t1", "#define FINC\t1",
				"#define FOUTC\t1", "int main( int argc, char *argv[] )");
	}

	@Test
	public void languageOfTheDialogAndSuffixOfTheCommandLinePickTheSameGenerator() {
		final File script = new File(ArianeStart.HOME, "any");
		for (String[] language : CodeGenerator.getAvailable_Languages()) {
			final CodeGenerator generator = CodeGenerator.createCodeGeneratorFromLanguage(script, language[1]);
			assertNotNull(language[0], generator);
			assertSame(language[0], generator.getClass(),
					CodeGenerator.createCodeGeneratorFromSuffix(script, language[2]).getClass());
		}
	}

	@Test
	public void graphWithAnUnlinkedInputIsReportedInTheConsole() throws Exception {
		generate(GRAPH.replace(link(4, "InSlotImage", 0, 3, "OutSlotImage", 0), ""), "py");
		final String expected = "pthresholding: " + ArianeSettings.getString("Generator.error.incomplete");
		final JTextComponent console = findConsole(Ariane.getPresenter().getWorkspace());
		String text = "";
		for (int i = 0; i < 100 && !text.contains(expected); i++) {
			Thread.sleep(50);
			text = ArianeStart.onEdt(() -> console.getDocument().getText(0, console.getDocument().getLength()));
		}
		assertTrue(text, text.contains(ArianeSettings.getString("error") + expected));
	}

	private static JTextComponent findConsole(Container container) {
		for (Component component : container.getComponents()) {
			if ("Console".equals(component.getClass().getSimpleName()))
				return (JTextComponent) component;
			if (component instanceof Container) {
				final JTextComponent console = findConsole((Container) component);
				if (console != null)
					return console;
			}
		}
		return null;
	}
}
