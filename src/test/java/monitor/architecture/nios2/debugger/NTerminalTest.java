/*
 * Launches the terminal of an NDebugger for a configured cable and terminal device, types text and
 * collects the characters that the TerminalListener reports. With no terminal device configured,
 * launch returns false.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.debugger.terminal.Command;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.SystemConfig;

import org.junit.jupiter.api.Test;

class NTerminalTest {

    /**
     * Only the cable and the terminal device are set, and no debugging session is started.
     */
    private static Terminal terminal(String terminalDevice) {
        Nios2 arch = new Nios2();
        arch.init(new String[0]);
        SystemConfig config = new SystemConfig();
        config.setCable("USB-Blaster [USB-0]");
        config.setTerminalDevice(terminalDevice);
        arch.setSystemConfig(config);
        return new NDebugger(arch).getTerminal();
    }

    @Test
    void typedTextReachesTheTerminalProgramAndItsOutputComesBack() throws Exception {
        Terminal terminal = terminal("jtag_uart");
        // StringBuffer's appends are synchronized, and the test thread reads the buffer while
        // output may still be arriving.
        StringBuffer shown = new StringBuffer();
        terminal.addTerminalListener(new TerminalListener() {
            public void onTerminalChar(Terminal t, char ch) { shown.append(ch); }
            public void onTerminalCommand(Terminal t, Command cmd) { }
        });
        assertTrue(terminal.launch());
        terminal.sendText("hi\n");
        // Polls up to 100 times at 50 ms, about five seconds, until the three characters of "hi\n"
        // have come back.
        for (int i = 0; i < 100 && shown.length() < 3; i++)
            Thread.sleep(50);
        // Stopped before the assertion, so the terminal is shut down even when the text is wrong.
        terminal.stop();
        assertEquals("hi\n", shown.toString());
    }

    @Test
    void noTerminalDeviceConfiguredLaunchesNothing() {
        assertFalse(terminal(null).launch());
    }
}
