/*
 * Drives the Info & Errors and GDB server message windows of a live UI session, opened once before
 * the tests with start, configure and load. The helpers look up docked windows by component id,
 * click popup menu items on the event thread and read the system clipboard as text. infoAndErrors
 * closes the Info & Errors window, provokes an error from the Breakpoints table and checks that
 * the window comes back with it, stays scrolled to its end and copies and clears through its popup
 * menu. gdbServerLog reopens the GDB window from its menu item and checks that a single step shows
 * up in its log.
 */
package monitor.ui.view;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.components.TextPane;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.breakpoint.InstructionBreakpointSetPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageWindowJobsTest {
    @BeforeAll
    static void session() throws Exception {
        start();
        configure("/monitor/prog/test.srec");
        load();
    }

    /**
     * The cast relies on the component factory holding a DockableWindow under the id.
     */
    static DockableWindow window(String id) {
        return (DockableWindow)Globals.gUIManager.getComponentFactory().getComponent(id);
    }

    /**
     * The item is matched by its exact text among the descendants of menu, and invokeAndWait
     * returns only after the click's listeners have run, so the caller can check the effect right
     * away.
     */
    static void menu(Container menu, String item) throws Exception {
        JMenuItem menuItem = find(menu, JMenuItem.class, m -> item.equals(m.getText()));
        SwingUtilities.invokeAndWait(menuItem::doClick);
    }

    /**
     * getData throws if the clipboard holds nothing that can be read as a string.
     */
    static Object clipboard() throws Exception {
        return Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @Test
    void infoAndErrors() throws Exception {
        DockableWindow info = window(NUserInterface.COMP_INFO_ERRORS_NAME);
        TextPane text = find(info, TextPane.class, t -> true);
        // Closing the window first is what lets the test see it reappear by itself when the error
        // is logged; the Breakpoints window is displayed so that its table can be found and used.
        onEdt(() -> { info.close(); window(NUserInterface.COMP_BREAKPOINTS_NAME).display(); return null; });
        idle();
        assertFalse(info.isShowing());

        // An address outside the address space typed for a new breakpoint is an error.
        JTable table = find(find(window(NUserInterface.COMP_BREAKPOINTS_NAME), InstructionBreakpointSetPanel.class, p -> true),
                JTable.class, t -> true);
        menu(table.getComponentPopupMenu(), "Add");
        // Add starts editing a new row; waiting for isEditing makes sure the editor component
        // exists before it is cast and filled.
        waitFor(table::isEditing, "address editor");
        // postActionEvent commits the typed text as Enter would, which makes the table check the
        // address.
        onEdt(() -> { ((JTextField)table.getEditorComponent()).setText("123456789"); ((JTextField)table.getEditorComponent()).postActionEvent(); return null; });
        waitFor(() -> info.isShowing() && text.getText().contains("ERROR: Address '123456789' is not in the address space."), "error shown");
        // More messages than the window holds keep it at the last line.
        for (int i = 0; i < 50; i++) {
            Logger.info("line " + i);
            // Lets the message, then the scroll that it asks for, run.
            onEdt(() -> null);
            onEdt(() -> null);
        }
        JScrollBar bar = find(info, JScrollPane.class, p -> true).getVerticalScrollBar();
        // Maximum above the visible amount proves the text overflows the viewport; value plus
        // visible amount equal to maximum means it is scrolled to the very end.
        waitFor(() -> bar.getMaximum() > bar.getVisibleAmount() && bar.getValue() + bar.getVisibleAmount() == bar.getMaximum(), "last line shown");

        menu(text.getComponentPopupMenu(), "Copy all");
        assertEquals(text.getText(), clipboard());
        // Selects the first five characters, so Copy selection must put exactly text.substring(0,
        // 5) on the clipboard.
        onEdt(() -> { text.select(0, 5); return null; });
        menu(text.getComponentPopupMenu(), "Copy selection");
        assertEquals(text.getText().substring(0, 5), clipboard());
        menu(text.getComponentPopupMenu(), "Clear");
        assertEquals("", text.getText());
    }

    @Test
    void gdbServerLog() throws Exception {
        DockableWindow gdb = window(NUserInterface.COMP_GDB);
        // Closed first so that the menu item below is shown to open it again.
        onEdt(() -> { gdb.close(); return null; });
        idle();
        assertFalse(gdb.isShowing());
        // Windows > Message windows > GDB server
        SwingUtilities.invokeAndWait(gdb.getMenuItem()::doClick);
        idle();
        assertTrue(gdb.isShowing());

        TextPane text = find(gdb, TextPane.class, t -> true);
        action(UserInterface.EVENT_DBG_SINGLE_STEP);
        // In the GDB remote protocol $s#73 is the single-step packet with its checksum, 0x73 being
        // the byte s, and T05 is a stop reply with signal 5, a trap.
        waitFor(() -> text.getText().contains("<- $s#73") && text.getText().contains("-> T05"), "s and its stop reply");
    }
}
