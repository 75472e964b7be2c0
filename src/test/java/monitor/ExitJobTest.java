package monitor;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.ui.UserInterface;

import org.flexdock.docking.DockingManager;
import org.junit.jupiter.api.Test;

// Exit asks to save a changed configuration, then stores the properties and the layout.
// The exit itself is refused here so the test can look at what the program left.
class ExitJobTest {
    @Test
    void exitAsksToSaveThenStoresPropertiesAndLayout() throws Exception {
        // Canonical, because this path is later compared as text with what the properties file
        // holds.
        File home = Files.createTempDirectory("exit").toFile().getCanonicalFile();
        System.setProperty("user.home", home.getPath());
        File props = new File(new File(UserInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "monitor.properties");
        // Removing it means the check at the end sees only what this exit wrote.
        props.delete();
        AtomicInteger exit = new AtomicInteger(-1);
        // Every permission is granted. Only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) {
                // Only the program's exit (from its event thread) is refused, not the test runner's.
                if (!SwingUtilities.isEventDispatchThread()) return;
                // The status is recorded before refusing, so the test can tell that the program
                // reached exit and with which status.
                exit.set(status);
                throw new SecurityException("exit refused by the test");
            }
        });
        start();
        configure("/monitor/prog/test.srec");
        JFrame frame = Globals.gUIManager.getMainWindow().getFrame();
        // Queued and not waited for, because the question dialog is modal and would block the test
        // thread.
        actionLater(UserInterface.EVENT_EXIT);
        click(dialog("Save configuration changes before exit?"), "Cancel");
        idle();
        assertTrue(frame.isShowing());
        // The window's close box asks too; Yes with the file chooser cancelled saves nothing, so
        // the program stays.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        click(dialog("Save configuration changes before exit?"), "Yes");
        JFileChooser cancelled = find(dialog(""), JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(cancelled::cancelSelection);
        idle();
        assertTrue(frame.isShowing());
        // -1 is the initial value, so no exit was attempted.
        assertEquals(-1, exit.get());
        // Yes saves through the file chooser, then exits.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        click(dialog("Save configuration changes before exit?"), "Yes");
        JFileChooser chooser = find(dialog(""), JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> { chooser.setSelectedFile(new File(home, "exit.ncf")); chooser.approveSelection(); });
        // The JVM keeps running because the exit was refused, so the test waits for the recorded
        // status instead.
        waitFor(() -> exit.get() == 0, "exit");
        assertFalse(frame.isDisplayable());
        assertTrue(new File(home, "exit.ncf").isFile());
        // Stored as XML, so the folder appears as the whole text of an element. The chooser was
        // last in home.
        assertTrue(new String(Files.readAllBytes(props.toPath())).contains(">" + home.getPath() + "<"));
        // FlexDock stores the layout from its exit hook, which the program switches on.
        DockingManager.storeLayoutModel();
        // storeLayoutModel writes the perspective now, so its file can be read. It must name the
        // disassembly window.
        assertTrue(new String(Files.readAllBytes(new File(home, "flexdock/perspectives/altera-nios-monitor").toPath())).contains("disassembly#1"));
    }
}
