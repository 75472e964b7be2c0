/*
 * Checks how the terminal's read loop splits incoming bytes into plain characters and
 * escape-sequence commands. A helper runs a terminal whose backend hooks are replaced by in-memory
 * streams. It waits until every byte is consumed, stops the terminal and returns, in order, what
 * the listener received.
 */
package monitor.architecture.generic.debugger.terminal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.NDebugger;

import org.junit.jupiter.api.Test;

class TerminalTest {
	/** Feeds fixed bytes to the terminal's read loop and records what it hands on. */
	private static List<String> parse(String input) throws Exception {
		Nios2 arch = new Nios2();
		arch.init(new String[0]);
		// ISO-8859-1 turns each character into exactly one byte, so the escape character arrives
		// as a single byte.
		ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes(StandardCharsets.ISO_8859_1));
		Terminal terminal = new Terminal(new NDebugger(arch)) {
			protected boolean launchBackend() { return true; }
			protected BufferedInputStream getInputStream() { return new BufferedInputStream(in); }
			protected OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
			protected void stopBackend() { }
		};
		List<String> received = new ArrayList<String>();
		terminal.addTerminalListener(new TerminalListener() {
			public void onTerminalChar(Terminal t, char ch) { received.add(String.valueOf(ch)); }
			public void onTerminalCommand(Terminal t, Command cmd) {
				// A command is recorded as its type name followed by its comma-joined parameters,
				// e.g. CURSOR_POSITION5,10.
				received.add(cmd.getType() + String.join(",", cmd.getParams()));
			}
		});
		assertTrue(terminal.launch());
		// Both the source stream and the terminal's own input buffer must be empty, so no byte is
		// still waiting when the loop is stopped.
		while (in.available() > 0 || terminal.termIn.available() > 0)
			Thread.sleep(10);
		// Ends the read loop once the last character has been handled.
		terminal.stop();
		// Listeners are called on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> { });
		return received;
	}

	@Test
	void escapeSequencesBecomeCommandsWithTheirParameters() throws Exception {
		// H with parameters gives CURSOR_HOME carrying them, while f gives CURSOR_POSITION; D
		// without a count gives CURSOR_LEFT with no parameters.
		assertEquals(List.of("a", "ERASE_SCREEN", "CURSOR_UP3", "CURSOR_LEFT", "CURSOR_POSITION5,10",
				"CURSOR_HOME5,10", "CURSOR_HOME", "ERASE_LINE", "ERASE_TO_LINE_START", "b"),
				parse("a\033[2J\033[3A\033[D\033[5;10f\033[5;10H\033[H\033[2K\033[1Kb"));
	}

	@Test
	void unknownSequencesArePassedOnAsCharacters() throws Exception {
		// The escape byte itself is dropped, and the rest of the unrecognised sequence arrives as
		// plain characters.
		assertEquals(List.of("[", "9", "z", "x"), parse("\033[9zx"));
	}
}
