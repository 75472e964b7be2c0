/*
 * Drives a Nios II target through a GDB server process and a GDB remote connection. loadProgram
 * starts the server with the program's SREC file and waits for a verified download. startSession
 * then connects on the CPU's JTAG hub instance and initializes the debugger objects that the
 * create methods supply. continueExec sends continue packets, stepping over a breakpoint at the
 * current PC first, until a stop reply calls for a halt. resetSystem stops any run, restarts the
 * server without verification and repeats connect and init, while the init flags let symbols and
 * source code be reused rather than reloaded.
 */
package monitor.architecture.nios2.debugger;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.List;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.debugger.instruction.NInstructionFactory;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.architecture.nios2.debugger.trace.NTrace;
import monitor.misc.NumberFormat;
import monitor.misc.Tree;

public class NDebugger extends GDBDebugger {

    // ============================== PUBLIC STATIC CONSTANTS ==============================

    public static final Color PROG_OUTPUT_COLOR = new Color(9, 166, 134);

    /**
     * Start of the server output line that reports the reset-and-pause result; the status text
     * follows this prefix.
     */
    public static final String GDB_RESET_PAUSE_PREFIX = "Resetting and pausing target processor: ";

    // ============================== PRIVATE FIELDS ==============================

    private Nios2 arch;
    /**
     * Handle of the most recently started GDB server process, replaced each time loadProgram or
     * resetSystem starts a new one.
     */
    private Process gdbProc;

    /**
     * Set once symbols or source code have been initialized, so later sessions and resets reuse
     * them instead of initializing them again.
     */
    private boolean symbolsInitialized;
    private boolean sourceCodeInitialized;

    /**
     * True while resetSystem runs; it silences the "reusing" messages in initSymbols and
     * initSourceCode during the reinit that a reset performs.
     */
    private boolean resetting;

    // ============================== CONSTRUCTORS ==============================

    public NDebugger(Nios2 arch) {
        super(arch);
        // Keeps the Nios II-typed reference so system config, program config and command execution
        // are reachable without casting.
        this.arch = arch;
    }

    // ============================== IMPLEMENTED PUBLIC METHODS ==============================

    @Override
    public String getTitleString() {
        String srecFileName = arch.getProgramConfig().getSRECFileName();
        // Keeps only the part after the last separator: with '/' as separator, "build/app.srec"
        // gives "app.srec", and a name with no separator gives index -1 + 1 = 0, so the whole name
        // is kept.
        srecFileName = srecFileName.substring(srecFileName.lastIndexOf(File.separatorChar) + 1);
        return srecFileName + " [" + getStatus() + "]";
    }

    @Override
    public boolean startSession() {
        // The connection uses the CPU's JTAG hub instance ID, the same ID that sets the server's
        // port and --instance argument in the command builders.
        if (!createConnection(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID()))
            return false;
        // If init fails, the connection just opened is dropped so the session is not left half
        // started.
        if (!initDebuggerObjects()) {
            disconnectConnection();
            setStatus("Init error");
            return false;
        }
        setStatus("Paused");

        // The base-class session start runs only after both connection and init have succeeded.
        return super.startSession();
    }

    @Override
    public boolean endSession() {
        setStatus("Disconnected");
        return super.endSession();
    }

    public boolean loadProgram() {
        try {
            setStatus("Loading");

            // The server is started through the architecture's executeCommand, with the argument
            // list built by composeGDBExecCommand.
            ProcessBuilder gdbProcBuilder =
                    arch.executeCommand(composeGDBExecCommand());
            gdbProc = gdbProcBuilder.start();

            // Server output is read line by line and collected in msgs so it can be shown as one
            // block, either as an error or as program output.
            BufferedReader gdbIn = new BufferedReader(
                    new InputStreamReader(gdbProc.getInputStream()));

            String msgs = "";
            String str;

            boolean verifyFailed = false;
            composeGDBExecCommand();
            while ((str = gdbIn.readLine()) != null) {
                if (msgs.length() > 0)
                    msgs += '\n';
                msgs += str;
                // A line starting "Verified OK" ends the read with str non-null, which marks
                // success; a "Verify failed" line only records the failure, and reading goes on
                // until the stream ends.
                if (str.startsWith("Verified OK")) {
                    break;
                } else if (str.startsWith("Verify failed")) {
                    verifyFailed = true;
                }
            }

            // str is null only when the stream ended before any "Verified OK" line, so this branch
            // covers every failed download, including one with no output at all.
            if (str == null) {
                gdbIn.close();
                Logger.error(msgs);
                // The extra hints are logged only when a verify-failure line was seen.
                if (verifyFailed) {
                    Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
                    Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
                    Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
                    Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
                }
                setStatus("Error");
                return false;
            } else {
                // On success the reader and the server process are left open; only the collected
                // messages are logged.
                Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
                setStatus("Loaded");

                return true;
            }
        } catch (Exception e) {
            // Any exception from starting the process or reading its output lands here, so
            // loadProgram reports failure with false instead of throwing.
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
            setStatus("Error");
            return false;
        }
    }

    @Override
    public void continueExec() throws DebuggerException {
        onContinueStart();
        // Starting PC, used to decide whether the first pass must step over a breakpoint.
        BigInteger curPC = registers.getValue(registers.getProgramCounter());

        /*
         * While running, the visible registers are replaced by a fresh copy so the original register object is
         * kept intact. A breakpoint at the current PC is first stepped over with a single-step before continuing.
         */
        NRegisters origRegisters = (NRegisters)registers;
        registers = (NRegisters)createRegisters();
        boolean done = false;

        try {
            do {
                // Checked on every pass, so after a breakpoint hit that does not halt, the next
                // pass steps off that address before continuing.
                if (breakpoints.hasBreakpoint(0, curPC)) {
                    String response = gdbConn.sendCommand("s");
                    // Only exit, termination and unknown replies are reported here; an ordinary
                    // stop after the step has no case, and the loop goes straight on to continue.
                    StopReplyPacketType type = parseStopReplyPacketType(response);
                    switch (type) {
                        case EXITED:
                            Logger.log(DebuggerOutput.WARNING, "GDB WARNING: Program has exited.");
                            break;
                        case TERMINATED:
                            Logger.log(DebuggerOutput.WARNING, "GDB WARNING: Program has terminated.");
                            break;
                        case UNKNOWN:
                            if (!forcedHalt)
                                Logger.log(DebuggerOutput.ERROR,
                                        "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
                            break;
                    }
                }

                String response = gdbConn.sendCommand("c");

                // A forced disconnect, set by resetSystem before stopping execution, ends the run
                // at once; the finally block still restores the original registers, but the
                // refresh and the forcedHalt reset below are skipped.
                if (forcedDisconnect) {
                    forcedDisconnect = false;
                    onContinueEnd(true);
                    return;
                }

                StopReplyPacketType type = parseStopReplyPacketType(response);
                switch (type) {
                    case STOP: {
                        // A null result means no usable register values could be taken from the
                        // packet, handled in the else branch below.
                        BigInteger[] regValues = extractStopReplyRegisterValues(response);
                        if (regValues != null) {
                            ((NRegisters)registers).updateAllValues(regValues);
                            expressionEvaluator.updateRegisterValues(registers);
                            expressionEvaluator.refreshValues();
                            curPC = registers.getValue(registers.getProgramCounter());
                            String curPCStr = arch.convertMemoryAddressValueToString(curPC,
                                    NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

                            // A forced halt always ends the run without checking breakpoints.
                            if (forcedHalt) {
                                Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
                                done = true;
                            } else {
                                Breakpoints.BreakpointTestResult breakpointTestResult =
                                        breakpoints.testBreakpoints();
                                // NO_HIT means no listed breakpoint caused the stop; the
                                // instruction at the PC is decoded to tell a BREAK instruction in
                                // the program apart from other stops.
                                if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
                                    Instruction instr;
                                    try {
                                        instr = disassembler.disassemble(curPC);
                                    } catch (InstructionAddressException e) {
                                        throw new RuntimeException(e); /* This is REALLY bad! Should only happen if giving
                                                             address not at instruction boundary, but we gave it the
                                                             PC register value so something must be very wrong! */
                                    } catch (MemoryAddressException e) {
                                        /* This should never happen. See msg above. */
                                        throw new RuntimeException(e);
                                    }
                                    // An R-type whose extended opcode is 0x34 is the BREAK marked
                                    // in the code; the break below leaves the switch with done
                                    // set, skipping the watchpoint message.
                                    if (instr instanceof RType) {
                                        RType rTypeInstr = (RType)instr;
                                        if (rTypeInstr.getOpCodeExtId() == 0x34 /* BREAK */) {
                                            Logger.log(DebuggerOutput.BREAKPOINT,
                                                    "BREAK: Software breakpoint @ " + curPCStr);
                                            done = true;
                                            break;
                                        }
                                    }
                                    // Any other stop without a listed breakpoint is reported as a
                                    // possible watchpoint.
                                    Logger.log(DebuggerOutput.BREAKPOINT,
                                            "BREAK: Program break @ " + curPCStr + " (possible watchpoint)");
                                    done = true;
                                } else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
                                    Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
                                    // An empty condition string leaves out the condition note,
                                    // giving just "BREAK: Program break @ " and the PC.
                                    String conditionStr = breakpointCondition.getSingleLineExpressionString();
                                    Logger.log(DebuggerOutput.BREAKPOINT,
                                            "BREAK: Program break @ " + curPCStr +
                                            (conditionStr.length() > 0
                                                    ? " (Condition '" + conditionStr + "' met.)"
                                                    : ""));
                                    done = true;
                                }
                            }
                        } else {
                            Logger.log(DebuggerOutput.ERROR,
                                    "GDB ERROR: Could not extract register values from stop reply packet. See " +
                                            "GDB log for more details.");
                            done = true;
                        }
                        break;
                    }
                    // Exit, termination and unknown replies all end the loop; an unknown reply is
                    // logged as an error only when no forced halt was requested.
                    case EXITED:
                        Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
                        done = true;
                        break;
                    case TERMINATED:
                        Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
                        done = true;
                        break;
                    case UNKNOWN:
                        if (!forcedHalt)
                            Logger.log(DebuggerOutput.ERROR,
                                    "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
                        done = true;
                        break;
                }
            } while (!done);
        } finally {
            // Restored in finally, so an exception from a command, a parse or the disassembly
            // checks above never leaves the temporary register set in place.
            this.registers = origRegisters;
        }
        // The original set was not updated while running, so it is refreshed from the target here.
        registers.refreshAllValues();
        // forcedHalt is cleared before onContinueEnd runs, and its prior value is passed so
        // onContinueEnd still learns whether the halt was forced.
        boolean cachedForcedHalt = forcedHalt;
        forcedHalt = false;
        onContinueEnd(cachedForcedHalt);
    }

    /* Resetting stops any running execution, drops the connection, resets the processor by restarting the GDB
     * server and then connects and initializes the debugger objects again. */
    @Override
    public boolean resetSystem() {
        // Set first so the init steps at the end skip the reuse messages; it is cleared again on
        // the success path and when the server output ends early.
        resetting = true;
        if (areDebugActionsInProgress()) {
            try {
                // Set before stopExec so that continueExec, on its next continue reply, returns
                // without its normal end-of-run handling.
                forcedDisconnect = true;
                stopExec();
            } catch (DebuggerException e) {
                Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop execution.");
                /* Keep going anyway. */
            }

            /* Stopping execution is asynchronous, so poll until all debug actions have finished. */
            while (areDebugActionsInProgress()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    /* Ignore. */
                }
            }
        }

        // The old connection is dropped before the reset server starts; a new one is created only
        // after the server reports a download.
        disconnectConnection();

        try {
            setStatus("Resetting");

            // The reset command differs from the load command by --no-verify and by having no
            // system ID arguments.
            ProcessBuilder gdbProcBuilder =
                    arch.executeCommand(composeGDBResetExecCommand());
            gdbProc = gdbProcBuilder.start();

            BufferedReader gdbIn = new BufferedReader(
                    new InputStreamReader(gdbProc.getInputStream()));

            String msgs = "";
            String str;

            boolean resetFailed = false;
            // Output is read until a line starting "Downloaded"; that line leaves str non-null,
            // marking success.
            while ((str = gdbIn.readLine()) != null) {
                if (msgs.length() > 0)
                    msgs += '\n';
                msgs += str;
                if (str.startsWith(GDB_RESET_PAUSE_PREFIX)) {
                    String status = str.substring(GDB_RESET_PAUSE_PREFIX.length());
                    resetFailed = !status.startsWith("OK");
                } else if (str.startsWith("Downloaded")) {
                    break;
                }
            }

            // Stream end without a "Downloaded" line means the reset failed.
            if (str == null) {
                gdbIn.close();
                Logger.error(msgs);
                setStatus("Error");
                resetting = false;
                return false;
            } else {
                Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
            }
        } catch (Exception e) {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
            setStatus("Error");
            return false;
        }

        // From here the steps match startSession: connect, init the debugger objects, then Paused;
        // with resetting still true, initSymbols and initSourceCode reuse earlier results without
        // logging.
        if (!createConnection(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID()))
            return false;
        if (!initDebuggerObjects()) {
            disconnectConnection();
            setStatus("Init error");
            return false;
        }
        resetting = false;
        setStatus("Paused");
        // onSystemReset runs only after the reconnect and init have succeeded.
        onSystemReset();
        Logger.log(DebuggerOutput.INFO, "System reset complete.");

        return true;
    }

    // ============================== METHODS ==============================

    protected String[] composeGDBExecCommand() {
        // These stay null and false unless a system ID module is found and all three of its
        // properties are read.
        BigInteger sysIdBaseAddress = null;
        String sysIdId = null;
        String sysIdTimestamp = null;
        boolean hasSysId = false;
        PTFFile sysPTF = arch.getSystemConfig().getSystemPTF();
        // The labeled block lets both a match and any exception jump past the search; through the
        // catch, a malformed or missing entry just drops the system ID arguments.
        search_module_list:
        {
            PTFFile.NodeInfo sysNodeInfo = sysPTF.getSystemNode().value;
            try {
                List<Tree.Node<PTFFile.NodeInfo>> moduleNodes =
                        sysNodeInfo.getChildNodesOfType("MODULE");
                for (Tree.Node<PTFFile.NodeInfo> moduleNode : moduleNodes) {
                    PTFFile.NodeInfo moduleNodeInfo = moduleNode.value;
                    String moduleClass = moduleNodeInfo.getPropertyValue("class");
                    // Only the first module with this class is used.
                    if (moduleClass.equals("altera_avalon_sysid")) {
                        String baseAddressStr =
                                moduleNodeInfo.getPropertyAt("SLAVE control_slave\\SYSTEM_BUILDER_INFO\\Base_Address");
                        // substring(2) drops a two-character prefix before hex parsing, so
                        // "0x00021000" becomes 0x21000.
                        sysIdBaseAddress = new BigInteger(baseAddressStr.substring(2), 16);
                        String idStr =
                                moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\id");
                        // A trailing "u" is removed, so "123u" becomes "123"; values without it
                        // pass unchanged.
                        sysIdId = idStr.endsWith("u") ? idStr.substring(0, idStr.length() - 1) : idStr;
                        String timestampStr =
                                moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\timestamp");
                        sysIdTimestamp = timestampStr.endsWith("u") ? timestampStr.substring(0, timestampStr.length() - 1) : timestampStr;
                        hasSysId = true;
                        break search_module_list;
                    }
                }
            } catch (Exception e) {
                break search_module_list;
            }
        }

        // Nine fixed entries (eight options and values plus the SREC file) and three more for the
        // system ID, so the array is 9 or 12 long, matching the writes below.
        String[] args = new String[9 + (hasSysId ? 3 : 0)];
        int index = 0;
        args[index++] = "nios2-gdb-server";
        args[index++] = "-r";
        args[index++] = "-c";
        args[index++] = arch.getSystemConfig().getCable();
        args[index++] = "--tcpport";
        // The port is 2399 minus the instance ID, so instance 0 gets port 2399 and instance 1 gets
        // 2398.
        args[index++] = String.valueOf(2399 - arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID());
        args[index++] = "--instance";
        args[index++] = String.valueOf(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID());
        if (hasSysId) {
            args[index++] = "--sidp=" + arch.convertMemoryAddressValueToString(sysIdBaseAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
            args[index++] = "--id" + "=" + sysIdId;
            args[index++] = "--timestamp" + "=" + sysIdTimestamp;
        }
        // The SREC file path comes last, after all options.
        args[index++] = arch.getProgramConfig().getSRECFileName();

        return args;
    }

    protected String[] composeGDBResetExecCommand() {
        // Uses the same port rule as composeGDBExecCommand, adds --no-verify and leaves out the
        // system ID checks.
        return new String[] {
                "nios2-gdb-server",
                "-r",
                "-c",
                arch.getSystemConfig().getCable(),
                "--tcpport",
                String.valueOf(2399 - arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID()),
                "--no-verify",
                "--instance",
                String.valueOf(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID()),
                arch.getProgramConfig().getSRECFileName()
        };
    }

    /**
     * The base class obtains its debugger objects through these factories; memory, disassembler
     * and breakpoints use generic classes (the disassembler with the Nios II instruction factory),
     * and the rest use Nios II-specific ones.
     */
    @Override
    public Symbols createSymbols() {
        return new NSymbols(this);
    }

    @Override
    public SourceCode createSourceCode() {
        return new NSourceCode(this);
    }

    @Override
    public Registers createRegisters() {
        return new NRegisters(this);
    }

    @Override
    public Memory createMemory() {
        return new Memory(this, 512, 65536);
    }

    @Override
    public Disassembler createDisassembler() {
        return new Disassembler(this, new NInstructionFactory());
    }

    @Override
    public ExpressionEvaluator createExpressionEvaluator() {
        return new NExpressionEvaluator(this);
    }

    @Override
    public Breakpoints createBreakpoints() {
        return new Breakpoints(this);
    }

    @Override
    public Terminal createTerminal() {
        return new NTerminal(this);
    }

    @Override
    public Trace createTrace() {
        return new NTrace(this);
    }

    @Override
    protected boolean initSymbols() {
        // Only a successful init is cached; a failed one leaves the flag false, so the next
        // session tries again.
        if (!symbolsInitialized) {
            symbolsInitialized = super.initSymbols();
            return symbolsInitialized;
        } else if (!resetting) {
            Logger.log(DebuggerOutput.INFO, "Reusing symbols from last session.");
            return true;
        } else {
            return true;
        }
    }

    @Override
    protected boolean initSourceCode() {
        if (!sourceCodeInitialized) {
            sourceCodeInitialized = true;
            return super.initSourceCode();
        } else if (!resetting) {
            Logger.log(DebuggerOutput.INFO, "Reusing source code from last session.");
            return true;
        } else {
            return true;
        }
    }

    @Override
    protected boolean initRegisters() {
        // Base init runs first; the zeroing below writes through the register set it has just set
        // up.
        if (!super.initRegisters())
            return false;
        /* Zero the general-purpose registers r0 to r31, except bt (r25) and ba (r30). */
        try {
            for (int regId = 0; regId <= 31; ++regId) {
                if (regId != 25 && regId != 30)
                    registers.setValue(regId, BigInteger.ZERO);
            }
        } catch (DebuggerException e) {
            Logger.log(DebuggerOutput.ERROR,
                    "GDB ERROR: Could not write zero to general-purpose registers. See GDB log for more details.");
            return false;
        }
        // Changed flags are cleared so the zeroing does not show up as register changes.
        registers.clearChangedFlags();

        return true;
    }
}
