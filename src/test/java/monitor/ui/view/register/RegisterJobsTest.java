/*
 * Checks what the Registers window shows while a loaded program is stepped, and edits a register
 * through it. One session is opened in the @BeforeAll method, and the debugger and view are kept
 * in static fields shared by both tests. The tests must run in @Order, because the second expects
 * the register state left by the first test's step. Row text is read through the table's own
 * renderers on the event thread, so a test sees the same text and colour as the user.
 */
package monitor.ui.view.register;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.math.BigInteger;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The Registers window on test.srec: addi r2,r0,5 / loop: addi r2,r2,1 / br loop.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegisterJobsTest {
	static RegisterView view;
	static Debugger dbg;

	@BeforeAll
	static void session() throws Exception {
		start();
		configure("/monitor/prog/test.srec");
		load();
		dbg = arch.getDebugger();
		// The predicate accepts any RegisterView, so the first one found in the main frame is
		// used.
		view = find(Globals.gUIManager.getMainWindow().getFrame(), RegisterView.class, v -> true);
	}

	// A register's row as the window shows it: name, value, and "!" when marked changed.
	static String shown(int row) throws Exception {
		return onEdt(() -> {
			JLabel name = (JLabel)view.table.prepareRenderer(view.table.getCellRenderer(row, 0), row, 0);
			String n = name.getText();
			JLabel value = (JLabel)view.table.prepareRenderer(view.table.getCellRenderer(row, 1), row, 1);
			// Only a red foreground counts as the changed mark; any other colour adds no "!".
			return n + " " + value.getText() + (Color.RED.equals(value.getForeground()) ? "!" : "");
		});
	}

	static void menu(String item) throws Exception {
		onEdt(() -> { find(view.mnuNumberFormat, JMenuItem.class, i -> item.equals(i.getText())).doClick(); return null; });
	}

	@Test
	@Order(1)
	void registersWindow() throws Exception {
		assertEquals("zero 0x00000000", shown(0));
		assertEquals("pc 0x10000000", shown(32));
		action(UserInterface.EVENT_DBG_SINGLE_STEP);
		// Waits until the step has finished and the debugger reports Paused, then idles so the
		// table has refreshed before any row is read.
		waitFor(() -> !dbg.areDebugActionsInProgress() && "Paused".equals(dbg.getStatus()), "paused");
		idle();
		// The first instruction sets r2 to 5 and moves pc on by 4; r3 is untouched, so it carries
		// no mark.
		assertEquals("r2 0x00000005!", shown(2));
		assertEquals("pc 0x10000004!", shown(32));
		assertEquals("r3 0x00000000", shown(3));
		menu("Decimal");
		assertEquals("r2 5!", shown(2));
		// 0x10000004 in decimal is 268435460.
		assertEquals("pc 268435460!", shown(32));
	}

	@Test
	@Order(2)
	void editRegister() throws Exception {
		// Under signed representation the text "-3" is accepted as a value.
		menu("Signed representation");
		onEdt(() -> {
			assertTrue(view.table.editCellAt(3, 1));
			((JTextComponent)view.table.getEditorComponent()).setText("-3");
			return view.table.getCellEditor().stopCellEditing();
		});
		idle();
		// In 32-bit two's complement, -3 is stored as 0xFFFFFFFD.
		assertEquals(BigInteger.valueOf(0xFFFFFFFDL), dbg.readRegisterValue(3));
		assertEquals("r3 -3!", shown(3));
	}
}
