package monitor.architecture.nios2.debugger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import monitor.Logger;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * The Nios II terminal: the tool kit's terminal program (nios2-terminal) connected to the
 * terminal device of the system configuration. Its output is read as the terminal's input, and
 * typed text is written to its input.
 */
public class NTerminal extends Terminal {

    // ============================== PRIVATE FIELDS ==============================

    private Process termProc;

    // ============================== CONSTRUCTORS ==============================

    public NTerminal(NDebugger debugger) {
        super(debugger);
    }

    // ============================== IMPLEMENTED METHODS ==============================

    /**
     * Starts nios2-terminal on the configured cable and terminal JTAG instance.
     * @return false when no terminal device is configured or the program can not be started.
     */
    @Override
    protected boolean launchBackend() {
        Nios2 arch = (Nios2)debugger.getArchitecture();
        SystemConfig sysConfig = arch.getSystemConfig();
        // Without a terminal device no process is started and termProc keeps its old value. The
        // stream getters and stopBackend use termProc, so they expect launchBackend to have
        // returned true.
        if (sysConfig.getTerminalDevice() == null)
            return false;

        try {
            // The cable and the terminal's JTAG instance number come from the system
            // configuration. start throws IOException when the program can not be run.
            termProc = arch.executeCommand(new String[] {
                    "nios2-terminal",
                    "-c",
                    sysConfig.getCable(),
                    "--instance",
                    String.valueOf(sysConfig.getTerminalDeviceID())
            }).start();
        } catch (IOException e) {
            Logger.error("ERROR: Could not start Nios II terminal. (" + e + ")");
            return false;
        }
        return true;
    }

    @Override
    protected BufferedInputStream getInputStream() {
        // The program's standard output is what the terminal displays.
        return new BufferedInputStream(termProc.getInputStream());
    }

    @Override
    protected OutputStream getOutputStream() {
        return termProc.getOutputStream();
    }

    @Override
    protected void stopBackend() {
        // The stream from getOutputStream belongs to this process and is not usable after this
        // call.
        termProc.destroy();
    }
}
