/*
 * Checks the program as a whole in two ways. One test starts it with ArianeStart.ensureStarted and
 * inspects the shown frame: its content pane, its first menu, a JTree inside the workspace and the
 * loaded ArianeStart.GRAPH. The other runs Ariane's main class in a separate JVM with "-g script
 * graph", first with a valid script and then with a failing one, and checks the exit value and the
 * error output.
 */
package fr.syronex.pantheon.ariane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.syronex.pantheon.ariane.view.Workspace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.swing.JTree;

import org.junit.Test;

public class ArianeTest {

	@Test
	public void startShowsTheMainWindowWithTheGraphsNamed() throws Exception {
		ArianeStart.ensureStarted();
		final Workspace workspace = Ariane.getPresenter().getWorkspace();
		assertTrue(Ariane.getFrame().isShowing());
		// assertSame checks identity: the presenter's workspace must be the very object set as the
		// frame's content pane.
		assertSame(workspace, Ariane.getFrame().getContentPane());
		assertEquals(ArianeSettings.getString("Menu.file.title"), Ariane.getFrame().getJMenuBar().getMenu(0).getText());
		assertNotNull(ArianeStart.find(workspace, JTree.class));
		assertTrue(workspace.isGraphAlreadyLoaded(ArianeStart.GRAPH.getPath()));
	}

	@Test
	public void scriptIsWrittenWithoutWindowAndAFailureExitsWithOne() throws Exception {
		ArianeStart.writeGraph(ArianeStart.GRAPH);
		final File script = new File(ArianeStart.HOME, "start.py");
		// The old script is deleted first so that isFile below proves this run wrote it; the
		// result of delete is ignored because the file may not exist yet.
		script.delete();
		assertEquals(0, generate(script).exitValue());
		assertTrue(script.isFile());

		final Process failure = generate(new File(ArianeStart.HOME, "start.unknown"));
		assertEquals(1, failure.exitValue());
		// The error output of the failed run must name the script file it could not write.
		assertTrue(new String(failure.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("start.unknown"));
	}

	private static Process generate(final File script) throws Exception {
		// The child uses the running JVM's java binary and class path, and sets user.home to
		// ArianeStart.HOME.
		final Process process = new ProcessBuilder(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Duser.home=" + ArianeStart.HOME.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
				Ariane.class.getName(), "-g", script.getPath(), ArianeStart.GRAPH.getPath()).start();
		// waitFor with a timeout returns false if the child is still running after 60 seconds, so
		// a hung run fails here instead of blocking; a finished process also lets callers read
		// exitValue without an IllegalThreadStateException.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process;
	}
}
