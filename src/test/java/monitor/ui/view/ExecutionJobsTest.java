package monitor.ui.view;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Single step, continue, stop and restart through the Actions (F2, F3, F4, Ctrl+R) on test.srec:
// 0x10000000 addi r2,r0,5 / 0x10000004 loop: addi r2,r2,1 / 0x10000008 br loop.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExecutionJobsTest {
	/**
	 * The tests run in order, each from the state the previous one left: r2 = 5 after step 1, the
	 * loop for stop().
	 */
	static Debugger dbg;

	@BeforeAll
	static void session() throws Exception {
		start();
		configure("/monitor/prog/test.srec");
		load();
		dbg = arch.getDebugger();
	}

	// A register's value as the Registers window shows it.
	static String shown(int row) throws Exception {
		return onEdt(() -> {
			// The Registers table is the two-column one headed "Reg". Its row is the register
			// number, and row 32 is the PC.
			JTable t = find(Globals.gUIManager.getMainWindow().getFrame(), JTable.class,
					x -> x.getColumnCount() == 2 && "Reg".equals(x.getColumnName(0)));
			return ((javax.swing.JLabel)t.prepareRenderer(t.getCellRenderer(row, 1), row, 1)).getText();
		});
	}

	// The text of the message windows (Info & Errors, GDB server).
	static String messages() throws Exception {
		idle();
		return onEdt(() -> {
			StringBuilder s = new StringBuilder();
			// Returning false keeps the search going, so every message view's text is collected.
			find(Globals.gUIManager.getMainWindow().getFrame(), MessageView.class, v -> {
				s.append(find(v, JTextComponent.class, t -> true).getText());
				return false;
			});
			return s.toString();
		});
	}

	static void waitPaused() throws Exception {
		// The status alone can read Paused while actions are still pending, so both are checked.
		waitFor(() -> !dbg.areDebugActionsInProgress() && "Paused".equals(dbg.getStatus()), "paused");
		idle();
	}

	@Test
	@Order(1)
	void singleStep() throws Exception {
		// F2 runs addi r2,r0,5; the Registers window and the title follow.
		action(UserInterface.EVENT_DBG_SINGLE_STEP);
		waitPaused();
		assertEquals("0x00000005", shown(2));
		assertEquals("0x10000004", shown(32));
		assertTrue(Globals.gUIManager.getMainWindow().getFrame().getTitle().endsWith("[Paused]"));
	}

	@Test
	@Order(2)
	void continueToBreakpoint() throws Exception {
		// F3 runs to an instruction breakpoint at the br.
		BigInteger br = BigInteger.valueOf(0x10000008L);
		// Breakpoints are changed on the EDT.
		onEdt(() -> dbg.getBreakpoints().addBreakpoint(0, br));
		action(UserInterface.EVENT_DBG_CONTINUE);
		waitPaused();
		assertEquals("0x10000008", shown(32));
		assertTrue(messages().contains("BREAK: Program break @ 0x10000008"));

		// A `break` word (test-break.srec: addi r2,r0,5 / break at 0x10000004 / loop) stops it too.
		reload("/monitor/prog/test-break.srec");
		action(UserInterface.EVENT_DBG_CONTINUE);
		waitPaused();
		assertEquals("0x10000004", shown(32));
		assertTrue(messages().contains("BREAK: Software breakpoint @ 0x10000004"));
		// Back to test.srec, so the stop and restart tests run the loop.
		reload("/monitor/prog/test.srec");
	}

	static void reload(String srec) throws Exception {
		// The session is ended before configuring a new program.
		action(UserInterface.EVENT_DBG_END_SESSION);
		configure(srec);
		load();
		dbg = arch.getDebugger();
	}

	@Test
	@Order(3)
	void stop() throws Exception {
		// F4 stops the free-running loop.
		action(UserInterface.EVENT_DBG_CONTINUE);
		waitFor(() -> "Running".equals(dbg.getStatus()), "running");
		// Lets the loop run for a while before it is stopped.
		Thread.sleep(300);
		action(UserInterface.EVENT_DBG_STOP);
		waitPaused();
		// The prefix matches any stop address from 0x10000000 to 0x1000000f, since the loop can
		// stop at either of its words.
		assertTrue(messages().contains("Program stopped @ 0x1000000"));
		// r2 starts at 5 and gains 1 per round, so > 6 means the loop ran at least two rounds.
		assertTrue(Long.parseLong(shown(2).substring(2), 16) > 6);
	}

	@Test
	@Order(4)
	void restart() throws Exception {
		// Ctrl+R puts the PC back to the start address, on the board too.
		action(UserInterface.EVENT_DBG_SINGLE_STEP);
		waitPaused();
		action(UserInterface.EVENT_DBG_RESTART);
		waitPaused();
		assertEquals("0x10000000", shown(32));
		// Read from the board, not just from the window.
		assertEquals(BigInteger.valueOf(0x10000000L), dbg.readRegisterValue(32));
	}
}
