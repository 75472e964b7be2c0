/*
 * Drives the running Nios II debug client the way a user does, through menus, dialogs, the file
 * chooser and the real mouse, and checks what it shows: start-up windows and menus, the main
 * title, new, load and save of configuration files, docking windows, the remembered chooser
 * folder, About and the Help tutorial. One setup step gives the program an empty home folder and a
 * properties file beside its classes, records every window event, and starts it through
 * ProgramFixture. All tests share this one running program and its static fields, and run in the
 * order of their Order annotations, so state left by one test is what the next one starts from.
 */
package monitor;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.SplashWindow;
import monitor.ui.docking.DockableWindow;
import monitor.ui.docking.TitleBar;

import org.flexdock.dockbar.DockbarLabel;
import org.flexdock.docking.DockingManager;
import org.flexdock.util.DockingUtility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Start, title, configuration files, windows, file chooser and help, as a user reaches them
// from the program's menus and windows.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramJobsTest {
    /**
     * Architecture object returned by ProgramFixture.start; tests read and change its system and
     * program configuration directly as well as through actions.
     */
    static Nios2 arch;
    static JFrame frame;
    /**
     * dir is the temporary root used as home folder and for saved files; startDir is the folder
     * written as the last chooser folder before start; chooserDirAtStart keeps what the program
     * reported right after start, because test 7 runs after earlier tests have already moved the
     * chooser elsewhere.
     */
    static File dir, startDir, chooserDirAtStart;
    /**
     * Title with no configuration file; tests expect " - name.ncf", a trailing "*" for unsaved
     * changes and " : program [state]" appended to it.
     */
    static final String BASE = "Altera Debug Client [Nios II]";
    /**
     * Every window named in any window event, kept even after it closes, so test 1 can still find
     * the splash; one window appears once per event, not once overall.
     */
    static final List<Window> opened = new ArrayList<Window>();

    @BeforeAll
    static void start() throws Exception {
        // No layout or properties from earlier runs: FlexDock's layout lives under the home folder,
        // the properties beside the classes; these start with a known last chooser folder.
        dir = Files.createTempDirectory("jobs").toFile();
        // The folder exists before start, so the stored chooser folder points at a real directory.
        startDir = new File(dir, "start");
        startDir.mkdir();
        System.setProperty("user.home", dir.getPath());
        Properties props = new Properties();
        props.setProperty("file-chooser-directory", startDir.getPath());
        // Resolves the class folder that UserInterface was loaded from; the properties file is
        // written there, not under the temporary home.
        File propsFile = new File(new File(UserInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "monitor.properties");
        // XML form; try-with-resources closes the file before the program starts and reads it.
        try (FileOutputStream out = new FileOutputStream(propsFile)) { props.storeToXML(out, null); }
        // Registered before ProgramFixture.start so the splash window's events are caught too.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> opened.add(((WindowEvent)e).getWindow()), AWTEvent.WINDOW_EVENT_MASK);
        arch = ProgramFixture.start();
        frame = Globals.gUIManager.getMainWindow().getFrame();
        // Read immediately after start, before any test uses the chooser.
        chooserDirAtStart = Globals.gUIManager.getFileChooserCurrentDirectory();
    }

    /**
     * Looks a window up by its component name; a component that is not a DockableWindow makes the
     * cast throw.
     */
    static DockableWindow window(String name) {
        return (DockableWindow)Globals.gUIManager.getComponentFactory().getComponent(name);
    }

    static String title() throws Exception {
        return onEdt(frame::getTitle);
    }

    // Answers the shown file chooser with the file, or cancels it when file is null; returns the
    // folder it opened in.
    static File choose(File file) throws Exception {
        // The chooser is the one found inside the dialog that dialog("") returns, with a predicate
        // accepting any chooser.
        JFileChooser chooser = find(dialog(""), JFileChooser.class, c -> true);
        return onEdt(() -> {
            // Read before answering, since this is the folder the chooser opened in; test 7
            // compares it with the last folder used.
            File opensIn = chooser.getCurrentDirectory();
            if (file == null) chooser.cancelSelection();
            else { chooser.setSelectedFile(file); chooser.approveSelection(); }
            return opensIn;
        });
    }

    @Test
    @Order(1)
    void startShowsSplashMainWindowMenusToolbarAndDefaultLayout() throws Exception {
        // The splash must appear among the recorded window events and must no longer be showing.
        assertTrue(opened.stream().anyMatch(w -> w instanceof SplashWindow), "splash shown");
        assertTrue(opened.stream().noneMatch(w -> w instanceof SplashWindow && w.isShowing()), "splash gone");
        assertEquals("com.jgoodies.looks.plastic.Plastic3DLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
        JMenuBar bar = frame.getJMenuBar();
        StringBuilder menus = new StringBuilder();
        // Joins the menu titles with a trailing bar, so four menus give "A|B|C|D|".
        for (int i = 0; i < bar.getMenuCount(); i++) menus.append(bar.getMenu(i).getText()).append('|');
        assertEquals("Monitor|Nios II|Actions|Windows|Help|", menus.toString());
        // Counts only buttons on the main toolbar; separators and other components are filtered
        // out.
        assertEquals(11, Arrays.stream(Globals.gUIManager.getMainWindow().getMainToolBar().getComponents())
                .filter(c -> c instanceof AbstractButton).count());
        // Each registered window starts docked, checked in the Windows menu and inside the main
        // frame.
        for (DockableWindow w : Globals.gUIManager.getRegisteredDockableWindows()) {
            assertTrue(DockingManager.isDocked(w) && w.getMenuItem().isSelected(), w.getTitle());
            assertSame(frame, SwingUtilities.getWindowAncestor(w), w.getTitle());
        }
        assertEquals(9, Globals.gUIManager.getRegisteredDockableWindows().size());
        // Four of the nine windows must be visible in the default layout; the rest may be docked
        // behind tabs.
        assertTrue(window(NUserInterface.COMP_DISASSEMBLY_NAME).isShowing() && window(NUserInterface.COMP_REGISTERS_NAME).isShowing()
                && window(NUserInterface.COMP_TERMINAL_NAME).isShowing() && window(NUserInterface.COMP_INFO_ERRORS_NAME).isShowing());
    }

    @Test
    @Order(2)
    void titleShowsConfigFileChangedMarkAndDebuggerStatus() throws Exception {
        action(UserInterface.EVENT_CONFIG_NEW);
        assertEquals(BASE, title());
        // Save As opens a modal chooser, so it is started with actionLater and answered by choose.
        configure("/monitor/prog/test.srec");
        actionLater(UserInterface.EVENT_CONFIG_SAVE_AS);
        choose(new File(dir, "title.ncf"));
        idle();
        assertEquals(BASE + " - title.ncf", title());
        // Changing an offset and setting the configuration again marks it changed; the title is
        // refreshed by hand so the "*" can be checked.
        onEdt(() -> { arch.getSystemConfig().setTextMemoryStartOffset(0x100); arch.setSystemConfig(arch.getSystemConfig()); arch.getUserInterface().updateMainTitle(); return null; });
        assertEquals(BASE + " - title.ncf*", title());
        load();
        assertEquals(BASE + " - title.ncf* : test.srec [Paused]", title());
        // The title loses "[Paused]" only after the debugger reports it has left the session and
        // the event queue is idle.
        action(UserInterface.EVENT_DBG_END_SESSION);
        waitFor(() -> !arch.getDebugger().isInSession(), "disconnected");
        idle();
        assertFalse(title().contains("Paused"), title());
    }

    @Test
    @Order(3)
    void newConfigurationForgetsSystemProgramAndFile() throws Exception {
        configure("/monitor/prog/test.srec");
        // Cancel in the save prompt must leave the configuration and its changed flag untouched.
        actionLater(UserInterface.EVENT_CONFIG_NEW);
        click(dialog("Save configuration changes before new configuration?"), "Cancel");
        idle();
        assertNotNull(arch.getSystemConfig());
        assertTrue(arch.hasConfigChanged());
        actionLater(UserInterface.EVENT_CONFIG_NEW);
        // No discards without saving: both configurations become null, and Save As and program
        // configuration are disabled.
        click(dialog("Save configuration changes before new configuration?"), "No");
        idle();
        assertNull(arch.getSystemConfig());
        assertNull(arch.getProgramConfig());
        assertFalse(arch.hasConfigChanged());
        assertEquals(BASE, title());
        assertFalse(Globals.gUIManager.getEventAction(UserInterface.EVENT_CONFIG_SAVE_AS).isEnabled());
        assertFalse(Globals.gUIManager.getEventAction(NUserInterface.EVENT_CONFIG_PROGRAM).isEnabled());
    }

    @Test
    @Order(4)
    void loadConfigurationTypedWithoutExtension() throws Exception {
        configure("/monitor/prog/test.srec");
        File file = new File(dir, "loaded.ncf");
        // Saved directly through the architecture, so no chooser is involved in writing the file.
        onEdt(() -> { arch.saveConfig(file.getPath()); return null; });
        action(UserInterface.EVENT_CONFIG_NEW);
        actionLater(UserInterface.EVENT_CONFIG_LOAD);
        // The name is typed without extension; the program must find loaded.ncf and restore cable,
        // data offset and SREC path from it.
        choose(new File(dir, "loaded"));
        idle();
        assertEquals("QEMU Nios II board [loopback-0]", arch.getSystemConfig().getCable());
        assertEquals(0x1000, arch.getSystemConfig().getDataMemoryStartOffset());
        assertEquals(resource("/monitor/prog/test.srec").getPath(), arch.getProgramConfig().getSRECFileName());
        assertEquals(BASE + " - loaded.ncf", title());
        assertTrue(Globals.gUIManager.getEventAction(UserInterface.EVENT_PROG_LOAD).isEnabled());
    }

    @Test
    @Order(5)
    void saveAsThenSaveConfiguration() throws Exception {
        configure("/monitor/prog/test.srec");
        actionLater(UserInterface.EVENT_CONFIG_SAVE_AS);
        // Saving as "saved" must write saved.ncf, which the next lines read back.
        choose(new File(dir, "saved"));
        idle();
        File file = new File(dir, "saved.ncf");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("QEMU Nios II board [loopback-0]"));
        assertEquals(BASE + " - saved.ncf", title());
        onEdt(() -> { arch.getSystemConfig().setCable("USB-Blaster [USB-0]"); arch.setSystemConfig(arch.getSystemConfig()); return null; });
        assertTrue(arch.hasConfigChanged());
        // Save runs with action rather than actionLater since no chooser is answered; it must
        // rewrite the same file and clear the changed flag.
        action(UserInterface.EVENT_CONFIG_SAVE);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("USB-Blaster [USB-0]"));
        assertFalse(arch.hasConfigChanged());
        assertEquals(BASE + " - saved.ncf", title());
    }

    @Test
    @Order(6)
    void windowsCloseReopenMinimizeFloatDock() throws Exception {
        DockableWindow mem = window(NUserInterface.COMP_MEMORY_NAME);
        TitleBar bar = find(mem, TitleBar.class, t -> true);
        // Index 3 is Windows, following the menu order checked in test 1.
        JMenu windows = frame.getJMenuBar().getMenu(3);
        JMenuItem item = find(windows.getPopupMenu(), JMenuItem.class, i -> "Memory".equals(i.getText()));
        // The title bar's close button undocks the window and unchecks its menu item; clicking the
        // item docks it back into the main frame.
        onEdt(() -> { bar.getCloseButton().doClick(); return null; });
        assertFalse(DockingManager.isDocked(mem));
        assertFalse(item.isSelected());
        onEdt(() -> { item.doClick(); return null; });
        assertTrue(DockingManager.isDocked(mem) && item.isSelected() && SwingUtilities.getWindowAncestor(mem) == frame);
        // Minimize Registers to the side bar; click it there to slide it out, and restore it.
        DockableWindow regs = window(NUserInterface.COMP_REGISTERS_NAME);
        TitleBar regsBar = find(regs, TitleBar.class, t -> true);
        press(regsBar.getMinimizeButton());
        waitFor(() -> DockingUtility.isMinimized(DockingManager.getDockable(regs)) && !regs.isShowing(), "minimized");
        // While minimized, the only dockbar label in the frame belongs to Registers; pressing it
        // slides the window out.
        press(find(frame, DockbarLabel.class, l -> true));
        waitFor(regs::isShowing, "slid out");
        press(regsBar.getMinimizeButton());
        waitFor(() -> !DockingUtility.isMinimized(DockingManager.getDockable(regs))
                && SwingUtilities.getWindowAncestor(regs) == frame, "restored");
        // Drag the Registers title bar off the main window: it floats, without a minimize button;
        // drag its tab back onto the main window: it docks there again.
        drag(regsBar, 20, regsBar.getHeight() / 2, null, 0, 0);
        waitFor(() -> DockingUtility.isFloating(DockingManager.getDockable(regs))
                && !regsBar.getMinimizeButton().isVisible(), "floating without a minimize button");
        // The floating window holds Registers in a tab pane; its first tab is dragged.
        JTabbedPane tab = find(SwingUtilities.getWindowAncestor(regs), JTabbedPane.class, t -> true);
        Rectangle at = tab.getBoundsAt(0);
        // Dropped 30 pixels inside the frame's right edge at half its height.
        drag(tab, at.x + at.width / 2, at.y + at.height / 2, frame, frame.getWidth() - 30, frame.getHeight() / 2);
        waitFor(() -> SwingUtilities.getWindowAncestor(regs) == frame && regsBar.getMinimizeButton().isVisible(), "docked again");
    }

    // Minimizing and restoring act on the active window, so this clicks with the mouse as a user does.
    static void press(Component c) throws Exception {
        // A drag that starts and ends on the same point is a press and release there, a real mouse
        // click.
        drag(c, c.getWidth() / 2, c.getHeight() / 2, c, c.getWidth() / 2, c.getHeight() / 2);
    }

    // Drags with the mouse from a point of one component to a point of another (null: the screen).
    static void drag(Component from, int x, int y, Component to, int tx, int ty) throws Exception {
        // A null target gives the fixed screen point (40, 40).
        Point p = onEdt(from::getLocationOnScreen), q = to == null ? new Point(40, 40) : onEdt(to::getLocationOnScreen);
        Robot robot = new Robot();
        robot.mouseMove(p.x + x, p.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Twenty steps 30 ms apart, each at i/20 of the way; moving x from 100 to 300, step 10 is
        // at 100 + 200 * 10 / 20 = 200. Multiplying before dividing keeps integer steps from
        // rounding to zero.
        for (int i = 1; i <= 20; i++, robot.delay(30))
            robot.mouseMove(p.x + x + (q.x + tx - p.x - x) * i / 20, p.y + y + (q.y + ty - p.y - y) * i / 20);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits for the queue and then 300 ms more so docking finishes before the caller checks
        // the result.
        idle();
        robot.delay(300);
    }

    @Test
    @Order(7)
    void lastFileChooserFolderIsKept() throws Exception {
        // The program's start folder is compared with the canonical form of the folder written
        // into the properties.
        assertEquals(startDir.getCanonicalFile(), chooserDirAtStart);
        File other = new File(dir, "other");
        other.mkdir();
        configure("/monitor/prog/test.srec");
        actionLater(UserInterface.EVENT_CONFIG_SAVE_AS);
        // Saving into another folder makes it the chooser's last folder.
        choose(new File(other, "kept.ncf"));
        idle();
        actionLater(UserInterface.EVENT_CONFIG_SAVE_AS);
        // The second Save As is cancelled; only the folder it opened in matters.
        assertEquals(other.getCanonicalFile(), choose(null).getCanonicalFile());
    }

    @Test
    @Order(8)
    void about() throws Exception {
        actionLater(UserInterface.EVENT_ABOUT);
        JDialog about = dialog("Debug Client");
        assertTrue(about.isModal());
        // The label must carry the program name with its version; the text area must have content.
        assertNotNull(find(about, JLabel.class, l -> l.getText().contains("Debug Client 2.2")));
        assertFalse(find(about, JTextComponent.class, t -> true).getText().isEmpty());
        click(about, "Close");
        assertFalse(about.isShowing());
    }

    // The document viewer is Windows' rundll32; its stand-in only names the document and succeeds.
    // The program does not wait for it, so its command line is read from /proc while it runs
    // (a few milliseconds, so the menu item is tried a few times).
    @Test
    @Order(9)
    void tutorialOpensTheTutorialDocument() throws Exception {
        // Index 4 is Help, following the menu order checked in test 1.
        JMenu help = frame.getJMenuBar().getMenu(4);
        assertEquals("Tutorial", help.getItem(0).getText());
        File children = null;
        // Among this process's threads, the one named AWT-EventQueue runs the menu action; its
        // children file lists the process ids it started.
        for (File task : new File("/proc/self/task").listFiles())
            if (new String(Files.readAllBytes(new File(task, "comm").toPath())).startsWith("AWT-EventQueue")) children = new File(task, "children");
        String seen = null;
        for (int i = 0; i < 10 && seen == null; i++) {
            // Clicked through invokeLater so this thread keeps polling while the child process
            // runs.
            SwingUtilities.invokeLater(help.getItem(0)::doClick);
            // Each click is watched for up to half a second, and up to ten clicks are tried.
            for (long end = System.nanoTime() + 500_000_000L; System.nanoTime() < end && seen == null; )
                for (String pid : new String(Files.readAllBytes(children.toPath())).trim().split(" ")) {
                    // Arguments in cmdline end in NUL bytes, so after replacement the string ends
                    // in a space, as the expected text does; a process that exits first throws and
                    // is skipped.
                    try { String cmd = new String(Files.readAllBytes(new File("/proc/" + pid + "/cmdline").toPath())).replace('\0', ' ');
                        if (cmd.contains("rundll32")) seen = cmd; }
                    catch (IOException e) { }
                }
        }
        // Expects the viewer from stubs/bin, given url.dll,FileProtocolHandler and the tutorial
        // under the SOPC_KIT_NIOS2 folder.
        assertTrue(seen != null && seen.endsWith(new File("stubs/bin/rundll32").getAbsolutePath() + " url.dll,FileProtocolHandler "
                + System.getenv("SOPC_KIT_NIOS2") + "/bin/monitor/help/tutorial.pdf "), seen);
        idle();
        // No dialog may be showing afterwards, so the program reported no error opening the
        // document.
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()), "no error shown");
    }
}
