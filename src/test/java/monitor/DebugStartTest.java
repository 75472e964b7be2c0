/*
 * Starts the program with the -debug argument and checks that a Debug message window exists, is
 * docked in the main frame with its menu item ticked, and shows text sent through Logger.debug.
 */
package monitor;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import monitor.architecture.generic.ui.UserInterface;
import monitor.ui.MessageWindow;

import org.flexdock.docking.DockingManager;
import org.junit.jupiter.api.Test;

// Started with -debug, the program has a Debug message window showing the debug messages.
class DebugStartTest {
    @Test
    void debugArgumentAddsDebugMessageWindow() throws Exception {
        // A fresh temporary home keeps settings stored under the user's home folder out of this
        // run.
        System.setProperty("user.home", Files.createTempDirectory("debug").toString());
        start("-debug");
        MessageWindow debug = (MessageWindow)Globals.gUIManager.getComponentFactory().getComponent(UserInterface.COMP_DEBUG_MSGS_NAME);
        assertTrue(DockingManager.isDocked(debug) && debug.getMenuItem().isSelected());
        assertSame(Globals.gUIManager.getMainWindow().getFrame(), SwingUtilities.getWindowAncestor(debug));
        assertEquals("Debug", debug.getTitle());
        Logger.debug("a debug message");
        // Lets the logged message reach the window's text component before the text is read.
        idle();
        assertTrue(find(debug, JTextComponent.class, t -> true).getText().contains("a debug message"));
    }
}
