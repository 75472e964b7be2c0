/*
 * Runs the started program's compile, load, reset and session actions against a board reached
 * through a GDB server. It checks board memory, the program counter, the status, the log windows
 * and the server processes. Each test sets its own configuration through the fixture; program()
 * copies a test program into a temporary folder, so built files land there. Actions work on
 * background threads, so tests wait on conditions and call settle until the compile or load thread
 * has finished.
 */
package monitor.architecture.nios2;

import static monitor.ProgramFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.ui.NUserInterface;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// From the Actions menu: compile, load and sessions on the stand-in board.
// A session left over by a failed test would make the next Load ask on the event thread, so each
// test is given a time limit rather than blocking the run.
@Timeout(60)
class SessionJobsTest {
    /**
     * START is where the test memory begins and where the program counter is expected after a
     * load; FIRST is the word expected there once the program is downloaded.
     */
    static final BigInteger START = BigInteger.valueOf(0x10000000), FIRST = BigInteger.valueOf(0x00800144);

    @TempDir
    Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    // Waits for the compile/load thread's end and the program's updates after it.
    static void settle() throws Exception {
        // Waits first for the compile/load flag to drop, then idles so event-thread updates queued
        // after it are done.
        waitFor(() -> !arch.getUserInterface().isCompilingLoading(), "compile/load end");
        idle();
    }

    @AfterEach
    void disconnect() throws Exception {
        settle();
        // The debugger can stay non-null after its session has ended, so both conditions are
        // checked.
        if (arch.getDebugger() != null && arch.getDebugger().isInSession())
            action(UserInterface.EVENT_DBG_END_SESSION);
    }

    static String infoText() {
        return text(NUserInterface.COMP_INFO_ERRORS_NAME);
    }

    // The text a message window shows.
    static String text(String window) {
        try {
            idle();
            // Runs on the event thread; checked exceptions become RuntimeException, so text can be
            // used inside waitFor's BooleanSupplier, which cannot throw them.
            return onEdt(() -> find((Container)Globals.gUIManager.getComponentFactory().getComponent(
                    window), JTextComponent.class, t -> true).getText());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The message of the error dialog whose title holds the text, closed with OK.
    static String errorDialog(String title) throws Exception {
        JOptionPane pane = find(dialog(title), JOptionPane.class, p -> true);
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
        idle(); // shown from a worker thread, which must be waiting in it before it closes
        // Setting the option pane's value closes its dialog as if OK had been pressed.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return pane.getMessage().toString();
    }

    // The test program of the given type, copied from the resources into the temporary folder.
    File program(ProgramType type, String resource) throws Exception {
        // configure sets the system and an SREC program first; only the type and the file are
        // changed afterwards.
        configure("/monitor/prog/test.srec");
        // The copy keeps the resource's file name, so outputs such as test.o or test.srec are
        // created beside it in the temporary folder.
        File file = Files.copy(resource(resource).toPath(), dir.resolve(new File(resource).getName())).toFile();
        ProgramConfig prog = arch.getProgramConfig();
        prog.setProgramType(type);
        if (type == ProgramType.ELF)
            prog.setELFFileName(file.getPath());
        else
            prog.setSourceFiles(new String[] { file.getPath() });
        return file;
    }

    // Board reads go on the event thread, as the program's own windows read it.
    static BigInteger word(long address) throws Exception {
        return onEdt(() -> arch.getDebugger().readMemoryValues(BigInteger.valueOf(address), 1, 4)[0]);
    }

    static BigInteger pc() throws Exception {
        return onEdt(() -> arch.getDebugger().readRegisterValue(32));
    }

    static long gdbServers() {
        return ProcessHandle.current().descendants().filter(p -> p.isAlive()
                && p.info().commandLine().orElse("").contains("nios2-gdb-server")).count();
    }

    @Test
    void compileSourcesReportsToolFailureAndConvertsELF() throws Exception {
        File source = program(ProgramType.ASSEMBLY, "/monitor/prog/test.s");
        action(UserInterface.EVENT_PROG_COMPILE);
        // The assembler fails here, so the error dialog refers to the Info & Errors window, which
        // shows the command line followed by the tool's message.
        assertTrue(errorDialog("Compilation errors").contains("Info & Errors"));
        // For /tmp/x/test.s, base is /tmp/x/test, which gives the object file /tmp/x/test.o.
        String base = source.getPath().replace(".s", "");
        assertTrue(infoText().contains("nios2-elf-as -g -o " + base + ".o " + source.getPath() + "\n"
                + "nios2-elf-as: no Nios II assembler is available here"));

        File elf = program(ProgramType.ELF, "/monitor/prog/test.elf");
        // Compiling an ELF program only converts it, writing test.srec beside test.elf and setting
        // it as the SREC name.
        action(UserInterface.EVENT_PROG_COMPILE);
        settle();
        File srec = new File(elf.getPath().replace(".elf", ".srec"));
        assertTrue(srec.isFile());
        assertEquals(srec.getPath(), arch.getProgramConfig().getSRECFileName());
    }

    @Test
    void loadDownloadsAndStartsSession() throws Exception {
        configure("/monitor/prog/test.srec");
        load();
        assertEquals(FIRST, word(0x10000000));
        assertEquals(BigInteger.valueOf(0x10800044), word(0x10000004));
        assertEquals(START, pc());
        assertTrue(infoText().contains("Verified OK"));
        assertTrue(Globals.gUIManager.getMainWindow().getFrame().getTitle().endsWith("test.srec [Paused]"));

        // Loading again during a session asks first, then ends it and starts a new one.
        Debugger first = arch.getDebugger();
        actionLater(UserInterface.EVENT_PROG_LOAD);
        click(dialog("Disconnect current debugging session?"), "Yes");
        // A new debugger object replaces the first one, which must end up out of its session.
        waitFor(() -> arch.getDebugger() != first && arch.getDebugger() != null
                && "Paused".equals(arch.getDebugger().getStatus()), "new session");
        settle();
        assertFalse(first.isInSession());
        assertEquals(START, pc());
    }

    @Test
    void loadOutsideMemoryReportsVerifyFailure() throws Exception {
        configure("/monitor/prog/outside.srec");
        action(UserInterface.EVENT_PROG_LOAD);
        assertTrue(errorDialog("Loading errors").contains("Info & Errors"));
        // The message shows data at 0x20000000, outside the configured memory, so the download's
        // verify step fails and no debugger is left.
        assertTrue(infoText().contains("Verify failed between address 0x20000000"));
        assertTrue(infoText().contains("2. The locations in your SREC file do not correspond to a memory device."));
        assertNull(arch.getDebugger());
    }

    @Test
    void compileAndLoadELF() throws Exception {
        File elf = program(ProgramType.ELF, "/monitor/prog/test.elf");
        action(UserInterface.EVENT_PROG_COMPILE_LOAD);
        waitFor(() -> arch.getDebugger() != null && "Paused".equals(arch.getDebugger().getStatus()), "session");
        settle();
        assertTrue(new File(elf.getPath().replace(".elf", ".srec")).isFile());
        assertEquals(FIRST, word(0x10000000));
        assertEquals(START, pc());
    }

    @Test
    void resetSystemStopsProgramDownloadsAgainAndPauses() throws Exception {
        configure("/monitor/prog/test.srec");
        load();
        Debugger dbg = arch.getDebugger();
        // Zeroing the first word lets the check below show that the reset downloads the program
        // again.
        onEdt(() -> { dbg.writeMemoryValues(START, new BigInteger[] { BigInteger.ZERO }, 4); return null; });
        action(UserInterface.EVENT_DBG_CONTINUE);
        // The GDB window logs the continue packet, $c with checksum 63, before the reset is sent.
        waitFor(() -> text(NUserInterface.COMP_GDB).trim().endsWith("<- $c#63"), "continue sent");
        action(UserInterface.EVENT_DBG_RESET_SYSTEM);
        waitFor(() -> infoText().contains("System reset complete."), "reset");
        settle();
        // After the reset no debug action is still running, and the target is paused at START with
        // FIRST back in place.
        assertFalse(dbg.areDebugActionsInProgress());
        assertEquals("Paused", dbg.getStatus());
        assertEquals(FIRST, word(0x10000000));
        assertEquals(START, pc());
    }

    @Test
    void disconnectEndsSessionAndServer() throws Exception {
        configure("/monitor/prog/test.srec");
        load();
        action(UserInterface.EVENT_DBG_END_SESSION);
        assertFalse(arch.getDebugger().isInSession());
        assertEquals("Disconnected", arch.getDebugger().getStatus());
        // Ending the session is expected to stop the server process; waitFor gives it time to
        // exit.
        waitFor(() -> gdbServers() == 0, "GDB server end");
        assertTrue(Globals.gUIManager.getEventAction(UserInterface.EVENT_DBG_RESTART_SESSION).isEnabled());
    }

    @Test
    void reconnectLoadsAgainWithSameDebugger() throws Exception {
        configure("/monitor/prog/test.srec");
        load();
        Debugger dbg = arch.getDebugger();
        action(UserInterface.EVENT_DBG_END_SESSION);
        action(UserInterface.EVENT_DBG_RESTART_SESSION);
        waitFor(() -> dbg.isInSession() && "Paused".equals(dbg.getStatus()), "reconnect");
        settle();
        // Restarting reuses the same debugger object and downloads the program again.
        assertSame(dbg, arch.getDebugger());
        assertEquals(FIRST, word(0x10000000));
        assertEquals(START, pc());
    }
}
