/*
 * Runs the Nios II debugger against a QEMU board through a real session. start builds the
 * architecture, the system and program configuration, starts the session and returns the debugger,
 * or null when the session fails to start; end closes any session still open after each test. The
 * tests cover the loaded words and the starting pc, register and memory round trips, a single
 * step, a breakpoint that is hit and then stepped over, and the refusal of a program placed where
 * the board has no memory.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import monitor.Globals;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sessions with the GDB server stand-in (QEMU) on test.srec at 0x10000000:
 * addi r2, r0, 5 / loop: addi r2, r2, 1 / br loop.
 */
class NDebuggerTest {

    private static final BigInteger START = BigInteger.valueOf(0x10000000L);
    /**
     * One 4-byte instruction after START: the address of the loop label, 0x10000004.
     */
    private static final BigInteger LOOP = START.add(BigInteger.valueOf(4));

    private Nios2 arch;

    private static String resource(String name) throws Exception {
        return Paths.get(NDebuggerTest.class.getResource(name).toURI()).toString();
    }

    /**
     * The architecture is published through Globals.gArch before init. The configuration must be
     * complete before startSession, which loads the program. A false result from startSession
     * gives null, which programOutsideTheBoardsMemoryFailsToLoad relies on.
     */
    private NDebugger start(String srecFileName) throws Exception {
        Globals.gArch = arch = new Nios2();
        arch.init(new String[0]);
        // The debugger alone, without the user interface's windows.
        arch.removeSessionListener(arch.getUserInterface());
        SystemConfig system = new SystemConfig();
        system.setSystemPTF(new PTFFile(resource("/monitor/architecture/nios2/system.ptf")));
        system.setCable("QEMU Nios II board [loopback-0]");
        system.setCPUDevice("cpu");
        // GDB server port 2399 - 6.
        system.setCPUDeviceJTAGHubInstanceID(6);
        arch.setSystemConfig(system);
        ProgramConfig program = new ProgramConfig();
        program.setProgramType(ProgramType.SREC);
        program.setELFFileName(resource("/monitor/prog/test.elf"));
        program.setSRECFileName(srecFileName);
        arch.setProgramConfig(program);
        return arch.startSession() ? (NDebugger)arch.getDebugger() : null;
    }

    @AfterEach
    void end() {
        // Checks isInSession so that a test whose session never started or has already ended does
        // not call endSession.
        if (arch.getDebugger() != null && arch.getDebugger().isInSession())
            arch.endSession();
    }

    /**
     * Turns longs into BigIntegers so that expected words compare with assertArrayEquals against
     * what readMemoryValues returns.
     */
    private static BigInteger[] words(long... values) {
        BigInteger[] words = new BigInteger[values.length];
        for (int i = 0; i < values.length; i++)
            words[i] = BigInteger.valueOf(values[i]);
        return words;
    }

    @Test
    void loadedProgramIsInMemoryAndThePCAtItsStart() throws Exception {
        NDebugger debugger = start(resource("/monitor/prog/test.srec"));
        Registers registers = debugger.getRegisters();
        assertEquals(START, registers.getValue(registers.getProgramCounter()));
        assertEquals(BigInteger.ZERO, registers.getValue(2));
        // Reads three 4-byte words from START; they must equal the encodings of the three
        // instructions named in the class comment.
        assertArrayEquals(words(0x00800144L, 0x10800044L, 0x003FFE06L), debugger.readMemoryValues(START, 3, 4));
    }

    @Test
    void registerAndMemoryWordWritesReadBack() throws Exception {
        NDebugger debugger = start(resource("/monitor/prog/test.srec"));
        debugger.writeRegisterValue(3, BigInteger.valueOf(0x12345678L));
        assertEquals(BigInteger.valueOf(0x12345678L), debugger.readRegisterValue(3));
        // 0x10000100 lies past the program's three words at 0x10000000 to 0x1000000b, so this
        // write leaves the code alone.
        BigInteger address = START.add(BigInteger.valueOf(0x100));
        debugger.writeMemoryValues(address, words(0xCAFEBABEL), 4);
        assertArrayEquals(words(0xCAFEBABEL), debugger.readMemoryValues(address, 1, 4));
    }

    @Test
    void singleStepRunsOneInstruction() throws Exception {
        NDebugger debugger = start(resource("/monitor/prog/test.srec"));
        debugger.singleStepExec();
        Registers registers = debugger.getRegisters();
        // The first addi sets r2 to 0 + 5 = 5, and the pc moves one word on to LOOP.
        assertEquals(BigInteger.valueOf(5), registers.getValue(2));
        assertEquals(LOOP, registers.getValue(registers.getProgramCounter()));
    }

    @Test
    void continueStopsAtABreakpointAndStepsOverItTheNextTime() throws Exception {
        NDebugger debugger = start(resource("/monitor/prog/test.srec"));
        debugger.getBreakpoints().addBreakpoint(0, LOOP);
        Registers registers = debugger.getRegisters();
        debugger.continueExec();
        // The first continue runs only addi r2, r0, 5 and stops before the instruction at LOOP, so
        // r2 is still 5.
        assertEquals(LOOP, registers.getValue(registers.getProgramCounter()));
        assertEquals(BigInteger.valueOf(5), registers.getValue(2));
        // Once round the loop: the breakpoint is stepped over, then hit again.
        debugger.continueExec();
        assertEquals(LOOP, registers.getValue(registers.getProgramCounter()));
        // Stepping over the breakpoint ran addi r2, r2, 1, so 5 became 6 before br loop came back
        // to LOOP.
        assertEquals(BigInteger.valueOf(6), registers.getValue(2));
    }

    @Test
    void programOutsideTheBoardsMemoryFailsToLoad(@TempDir Path dir) throws Exception {
        // test.srec's words moved to 0x20000000, where the board has no memory.
        Path srec = dir.resolve("outside.srec");
        Files.write(srec, "S31120000000440180004400801006FE3F00F2\nS70520000000DA\n".getBytes());
        // start returns null because startSession reported a failure.
        assertNull(start(srec.toString()));
    }
}
