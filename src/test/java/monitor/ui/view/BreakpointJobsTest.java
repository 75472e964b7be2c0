/*
 * Drives the Breakpoints window of the full user interface against one session that all tests
 * share, opened once in BeforeAll with watch.srec loaded. Helpers find the window's panels and
 * tables, click popup menu items, type addresses into cell editors, edit expressions in their
 * dialog and press Delete, all on the event thread. continueTo and stopAt then wait until the
 * debugger has stopped at the expected pc. The tests cover instruction breakpoints, write, read
 * and access watchpoints, a breakpoint condition and Run Until.
 */
package monitor.ui.view;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.components.TextPane;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.breakpoint.BreakpointSetPanel;
import monitor.ui.view.breakpoint.RunUntilPanel;
import monitor.ui.view.disassembly.DisassemblyView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BreakpointJobsTest {
    /**
     * The session's debugger, shared by every test; each test starts wherever the previous one
     * left the program.
     */
    static Debugger dbg;

    @BeforeAll
    static void session() throws Exception {
        start();
        configure("/monitor/prog/watch.srec");
        load();
        dbg = arch.getDebugger();
    }

    static Container window() {
        return (Container)Globals.gUIManager.getComponentFactory().getComponent(NUserInterface.COMP_BREAKPOINTS_NAME);
    }

    /** Brings the Breakpoints window forward and returns the table of its panel with the description. */
    static JTable table(String description) throws Exception {
        // display brings the docked window forward, so its panels are laid out before they are
        // searched.
        onEdt(() -> { ((DockableWindow)window()).display(); return null; });
        idle();
        // Picks the BreakpointSetPanel that holds a JLabel whose text equals the description, for
        // example "Write watchpoint:", then takes that panel's table.
        BreakpointSetPanel panel = find(window(), BreakpointSetPanel.class,
                p -> find(p, JLabel.class, l -> description.equals(l.getText())) != null);
        return find(panel, JTable.class, t -> true);
    }

    static void menu(JTable table, String item) throws Exception {
        JMenuItem menuItem = find(table.getComponentPopupMenu(), JMenuItem.class, m -> item.equals(m.getText()));
        // The item's text is the assertion message, so a failure names the disabled item.
        assertTrue(menuItem.isEnabled(), item);
        SwingUtilities.invokeAndWait(menuItem::doClick);
    }

    /** Types an address into the cell editor that is open and presses Enter. */
    static void typeAddress(JTable table, String hex) throws Exception {
        waitFor(table::isEditing, "address editor");
        onEdt(() -> {
            JTextField field = (JTextField)table.getEditorComponent();
            field.setText(hex);
            // postActionEvent fires the field's action as Enter would, which commits the edit.
            field.postActionEvent();
            return null;
        });
        idle();
    }

    static BigInteger pc() {
        return dbg.getRegisters().getValue(dbg.getRegisters().getProgramCounter());
    }

    static void continueTo(long address) throws Exception {
        action(UserInterface.EVENT_DBG_CONTINUE);
        stopAt(address);
    }

    static void stopAt(long address) throws Exception {
        // Waits until no debug action is in progress, the pc equals the address and the GDB
        // connection is not busy.
        waitFor(() -> !dbg.areDebugActionsInProgress() && pc().longValue() == address
                && !((GDBDebugger)dbg).getConnection().isBusy(), "stop at " + Long.toHexString(address));
        idle();
    }

    static String cell(JTable table, int row, int col) throws Exception {
        // Reads the text the cell renderer shows, such as "0x10000008", so the test checks the
        // formatting rather than the model value.
        return onEdt(() -> ((JLabel)table.prepareRenderer(table.getCellRenderer(row, col), row, col)).getText());
    }

    @Test
    void instructionBreakpointTable() throws Exception {
        JTable table = table("Instruction breakpoint:");
        menu(table, "Add");
        typeAddress(table, "10000008");
        assertEquals(1, table.getRowCount());
        assertEquals("0x10000008", cell(table, 0, 1));
        continueTo(0x10000008);

        // Edit the address: the breakpoint moves.
        onEdt(() -> table.editCellAt(0, 1));
        typeAddress(table, "10000010");
        assertEquals("0x10000010", cell(table, 0, 1));
        // The edit moved the breakpoint, so nothing is left at the old address.
        assertNull(dbg.getBreakpoints().getBreakpoint(0, BigInteger.valueOf(0x10000008)));
        continueTo(0x10000010);

        // Untick Enabled: the board drops it (z1), so only the flag changes.
        onEdt(() -> table.editCellAt(0, 0));
        onEdt(() -> { ((JCheckBox)table.getEditorComponent()).doClick(); return null; });
        // Unticking keeps the breakpoint in the list; only isEnabled changes.
        assertFalse(dbg.getBreakpoints().getBreakpoint(0, BigInteger.valueOf(0x10000010)).isEnabled());

        // Goto instruction from the row's context menu shows it in the disassembly.
        Point p = table.getCellRect(0, 1, true).getLocation();
        SwingUtilities.convertPointToScreen(p, table);
        // Puts the real mouse pointer on row 0's address cell, the same spot where the popup is
        // then shown.
        new Robot().mouseMove(p.x + 2, p.y + 2);
        onEdt(() -> { table.getComponentPopupMenu().show(table, 2, 2); return null; });
        menu(table, "Goto instruction");
        DisassemblyView disassembly = (DisassemblyView)arch.getUserInterface().getInstructionDisplay();
        // getTopVisibleInstructionAddress is private, so the test calls it through reflection.
        java.lang.reflect.Method top = DisassemblyView.class.getDeclaredMethod("getTopVisibleInstructionAddress");
        top.setAccessible(true);
        assertEquals(BigInteger.valueOf(0x10000010), top.invoke(disassembly));

        // Delete key on the selected row removes it.
        onEdt(() -> { table.getComponentPopupMenu().setVisible(false); return null; });
        delete(table);
        assertTrue(dbg.getBreakpoints().getBreakpoints(0).isEmpty());
    }

    @Test
    void watchpoints() throws Exception {
        JTable write = table("Write watchpoint:"), read = table("Read watchpoint:"), access = table("Access watchpoint:");
        menu(write, "Add");
        typeAddress(write, "10000100");
        continueTo(0x10000010);
        // The write watchpoint stopped at 0x10000010 with the word at 0x10000100 equal to r2.
        assertEquals(dbg.getRegisters().getValue(2), dbg.readMemoryValues(BigInteger.valueOf(0x10000100), 1, 4)[0]);

        // A read watchpoint, with the write one unticked, stops after the load instead.
        menu(read, "Add");
        typeAddress(read, "10000100");
        onEdt(() -> write.editCellAt(0, 0));
        onEdt(() -> { ((JCheckBox)write.getEditorComponent()).doClick(); return null; });
        // With the write watchpoint disabled, only the read watchpoint stops the run, at
        // 0x10000014.
        continueTo(0x10000014);

        delete(read);
        delete(write);
        menu(access, "Add");
        typeAddress(access, "10000100");
        continueTo(0x10000010);
        delete(access);
    }

    @Test
    void breakpointCondition() throws Exception {
        JTable table = table("Instruction breakpoint:");
        menu(table, "Add");
        typeAddress(table, "10000008");
        // The expected r2 is three loop rounds ahead of now, so the condition is first met on a
        // later visit to the breakpoint.
        long r2 = r2After(3);
        editExpression(table, 3, "Edit breakpoint condition", "r2 == 0x" + Long.toHexString(r2));
        assertEquals("r2 == 0x" + Long.toHexString(r2), cell(table, 0, 3));
        continueTo(0x10000008);
        // r2 matches the condition, so the stop came when the condition held and not at the first
        // hit.
        assertEquals(r2, dbg.getRegisters().getValue(2).longValue());
        delete(table);
    }

    @Test
    void runUntil() throws Exception {
        table("Instruction breakpoint:");
        JTable table = find(find(window(), RunUntilPanel.class, p -> true), JTable.class, t -> true);
        long r2 = r2After(4);
        editExpression(table, 0, "Run Until Expression", "r2 == " + r2);
        onEdt(() -> table.editCellAt(0, 1));
        // The button in column 1 starts the run, and stopAt then waits for the stop at 0x1000000c.
        onEdt(() -> { ((JButton)table.getEditorComponent()).doClick(); return null; });
        stopAt(0x1000000c);
        assertEquals(r2, dbg.getRegisters().getValue(2).longValue());
    }

    /** r2 some loop rounds on (the program sets it to 5, then adds 1 per round). */
    static long r2After(int rounds) {
        // Math.max covers a program that has not yet set r2: r2 = 0 with 3 rounds gives 5 + 3 = 8,
        // while r2 = 12 gives 15.
        return Math.max(5, dbg.getRegisters().getValue(2).longValue()) + rounds;
    }

    /** Edit... on the cell, types the expression into the dialog and presses Ok. */
    static void editExpression(JTable table, int col, String title, String text) throws Exception {
        onEdt(() -> table.editCellAt(0, col));
        // Posted with invokeLater because the button opens a modal dialog, which dialog(title)
        // then finds.
        SwingUtilities.invokeLater(((JButton)table.getEditorComponent())::doClick);
        JDialog dlg = dialog(title);
        onEdt(() -> { find(dlg, TextPane.class, t -> true).setText(text); return null; });
        click(dlg, "Ok");
        idle();
    }

    /** Selects the first row and presses Delete. */
    static void delete(JTable table) throws Exception {
        onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            // Calls the table's key listeners directly with a Delete key press instead of posting
            // an event.
            for (KeyListener l : table.getKeyListeners())
                l.keyPressed(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        idle();
        // Checked after idle, once the removal has reached the table.
        assertEquals(0, table.getRowCount());
    }
}
