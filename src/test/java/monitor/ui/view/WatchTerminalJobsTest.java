/*
 * Tests the Watches and Terminal windows in a live session whose terminal device is set to
 * jtag_uart, id 0, before the program is loaded. show displays a docked window and waits for the
 * event thread to settle, menu clicks an item only after asserting it is enabled, expression fills
 * and confirms the watch dialog, and cell reads a table cell as its renderer draws it. watches
 * adds a watch, switches it to hexadecimal, edits it, steps once and deletes it; terminal types
 * into the terminal and checks the board's echo, cursor control, local echo, line wrap, copy and
 * clear.
 */
package monitor.ui.view;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.components.TextPane;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.terminal.TerminalView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WatchTerminalJobsTest {
    static Debugger dbg;

    @BeforeAll
    static void session() throws Exception {
        start();
        configure("/monitor/prog/test.srec");
        // Set on the system configuration before load, so the session starts with this terminal
        // device.
        arch.getSystemConfig().setTerminalDevice("jtag_uart");
        arch.getSystemConfig().setTerminalDeviceID(0);
        load();
        dbg = arch.getDebugger();
    }

    /**
     * Returned as a Container so callers can search inside the window for its table or pane.
     */
    static Container show(String id) throws Exception {
        DockableWindow window = (DockableWindow)Globals.gUIManager.getComponentFactory().getComponent(id);
        onEdt(() -> { window.display(); return null; });
        idle();
        return window;
    }

    static void menu(Container menu, String item) throws Exception {
        JMenuItem menuItem = find(menu, JMenuItem.class, m -> item.equals(m.getText()));
        // The item text is the failure message, so a disabled item is named in the report.
        assertTrue(menuItem.isEnabled(), item);
        SwingUtilities.invokeAndWait(menuItem::doClick);
    }

    /** Types the expression into the open watch expression dialog and presses Ok. */
    static void expression(String text) throws Exception {
        // The watch dialog must already be open, from Add or from the edit button, before this is
        // called.
        JDialog dlg = dialog("Edit watch expression");
        onEdt(() -> { find(dlg, TextPane.class, t -> true).setText(text); return null; });
        click(dlg, "Ok");
        idle();
    }

    static String cell(JTable table, int row, int col) throws Exception {
        // Going through the renderer gives the text as shown, with the chosen number format, not
        // the raw model value; the cast assumes a label-based renderer.
        return onEdt(() -> ((JLabel)table.prepareRenderer(table.getCellRenderer(row, col), row, col)).getText());
    }

    @Test
    void watches() throws Exception {
        JTable table = find(show(NUserInterface.COMP_WATCHES_NAME), JTable.class, t -> true);
        menu(table.getTableHeader().getComponentPopupMenu(), "Add");
        expression("mem32(0x10000000)");
        assertEquals("mem32(0x10000000)", cell(table, 0, 0));
        // Decimal is the default format: 0x00800144 is 8388932, the word of addi r2,r0,5 at the
        // start address.
        assertEquals(String.valueOf(0x00800144), cell(table, 0, 1));

        // Format > Hexadecimal on the row under the pointer.
        Point p = table.getCellRect(0, 1, true).getLocation();
        // The cell's corner is turned into screen coordinates so Robot can move the real pointer
        // two pixels inside row 0 before the popup is opened.
        SwingUtilities.convertPointToScreen(p, table);
        new Robot().mouseMove(p.x + 2, p.y + 2);
        onEdt(() -> { table.getComponentPopupMenu().show(table, 2, 2); return null; });
        // Format is a submenu, so Hexadecimal is searched among the items of its own popup menu.
        menu(find(table.getComponentPopupMenu(), javax.swing.JMenu.class, m -> "Format".equals(m.getText())).getPopupMenu(), "Hexadecimal");
        assertEquals("0x00800144", cell(table, 0, 1));

        // Edit... the expression; a single step changes its value. The word's bytes are 44 01 80 00
        // (little-endian), so mem8 of its second byte is 1.
        onEdt(() -> table.editCellAt(0, 0));
        // The click opens the modal watch dialog, so it is queued with invokeLater instead of
        // waited on; expression then finds and fills the dialog.
        SwingUtilities.invokeLater(((JButton)table.getEditorComponent())::doClick);
        expression("mem8(0x10000001) + r2 * 2");
        action(UserInterface.EVENT_DBG_SINGLE_STEP);
        // Waiting until r2 is 5 makes sure the step has finished and the watch can be recomputed
        // from the new register value.
        waitFor(() -> !dbg.areDebugActionsInProgress() && dbg.getRegisters().getValue(2).intValue() == 5, "step");
        idle();
        // mem8(0x10000001) is 1 and r2 is 5 after the step, so 1 + 5 * 2 = 11, shown as 0x0000000b
        // because row 0 is still in hexadecimal.
        assertEquals("0x0000000b", cell(table, 0, 1));

        // Delete removes it.
        onEdt(() -> {
            // The popup left open by the format change is hidden, row 0 is selected and Delete is
            // sent straight to the table's key listeners, so keyboard focus is not needed.
            table.getComponentPopupMenu().setVisible(false);
            table.setRowSelectionInterval(0, 0);
            for (KeyListener l : table.getKeyListeners())
                l.keyPressed(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertEquals(0, table.getRowCount());
    }

    /**
     * Each character goes, in order, as a KEY_TYPED event directly to the pane's key listeners on
     * the event thread, bypassing focus.
     */
    static void type(TextPane text, String chars) throws Exception {
        onEdt(() -> {
            for (char c : chars.toCharArray())
                for (KeyListener l : text.getKeyListeners())
                    l.keyTyped(new KeyEvent(text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            return null;
        });
    }

    @Test
    void terminal() throws Exception {
        Container window = show(NUserInterface.COMP_TERMINAL_NAME);
        TextPane text = find(find(window, TerminalView.class, v -> true), TextPane.class, t -> true);
        // The board's terminal sends back what is typed; ESC[2D moves the cursor two to the left,
        // so X and then e (typed and echoed) overwrite.
        type(text, "abc\u001b[2DX");
        // Trace: abc is echoed with the cursor after c, ESC[2D moves it back to b, and the echoed
        // X replaces b, giving aXc with the cursor on c.
        waitFor(() -> text.getText().equals("aXc"), "aXc");

        menu(text.getComponentPopupMenu(), "Echo input");
        type(text, "e");
        // With local echo on, e is written once locally over c and once more when the board echoes
        // it, giving aXe and then aXee.
        waitFor(() -> text.getText().equals("aXee"), "local and board echo");

        menu(text.getComponentPopupMenu(), "Line wrap");
        // Line wrap was on before this toggle; once the pane no longer tracks the viewport width,
        // long lines scroll instead of wrapping.
        assertFalse(text.getScrollableTracksViewportWidth());
        menu(text.getComponentPopupMenu(), "Copy all");
        assertEquals("aXee", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        menu(text.getComponentPopupMenu(), "Clear");
        assertEquals("", text.getText());
    }
}
