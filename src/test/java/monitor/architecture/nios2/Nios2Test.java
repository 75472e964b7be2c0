/*
 * Exercises the Nios II architecture object without its window: saving and reloading configuration
 * files for every program type, and building programs with the tool kit's command-line tools. Log
 * messages are captured per test by one output, registered before each test and removed after it.
 * It splits errors from information so assertions can search either buffer. One test puts shell
 * scripts that echo their command line into a temporary bin folder and points the install
 * directory there, so exact command lines can be checked; the others call init first.
 */
package monitor.architecture.nios2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import monitor.Logger;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class Nios2Test
{
    @TempDir
    Path dir;

    private final StringBuilder info = new StringBuilder();
    private final StringBuilder errors = new StringBuilder();
    /**
     * Errors go to one buffer and each other registered type to the other; every message ends with
     * a newline, so whole lines can be matched.
     */
    private final Logger.Output output = (type, msg, color) -> (type == Logger.MSG_ERROR ? errors : info).append(msg).append('\n');

    @BeforeEach
    void captureLog()
    {
        Logger.registerMessageType(Logger.MSG_INFO, output, null);
        Logger.registerMessageType(Logger.MSG_ERROR, output, null);
    }

    @AfterEach
    void releaseLog()
    {
        // Removing the same output object undoes its registration, so one test's messages do not
        // reach the next test's buffers.
        Logger.unregisterMessageType(Logger.MSG_INFO, output);
        Logger.unregisterMessageType(Logger.MSG_ERROR, output);
    }

    // Text in the on-chip memory at 0x10000000 + 0x100, data in the SRAM at 0x08000000 + 0x40.
    private static SystemConfig systemConfig() throws Exception
    {
        SystemConfig config = new SystemConfig();
        config.setSystemPTF(new PTFFile(Paths.get(Nios2Test.class.getResource("system.ptf").toURI()).toString()));
        config.setCable("USB-Blaster [USB-0]");
        config.setCPUDevice("cpu");
        config.setTextMemoryDevice("onchip_memory/s1");
        config.setTextMemoryStartOffset(0x100);
        config.setDataMemoryDevice("sram/avalon_sram_slave");
        config.setDataMemoryStartOffset(0x40);
        config.setTerminalDevice("jtag_uart");
        return config;
    }

    private static ProgramConfig program(ProgramType type, String... sourceFiles)
    {
        ProgramConfig config = new ProgramConfig();
        config.setProgramType(type);
        config.setSourceFiles(sourceFiles);
        config.setStartSymbol("_start");
        // The flags include a quoted path with a space; the full-line matches in the assembly test
        // show that neither as nor ld receives any of them.
        config.setCompilerFlags("-O1 -I\"inc dir\"");
        return config;
    }

    @ParameterizedTest
    @EnumSource(ProgramType.class)
    void ncfFileLoadsBackToTheSavedConfiguration(ProgramType type) throws Exception
    {
        Nios2 arch = new Nios2();
        arch.setSystemConfig(systemConfig());
        ProgramConfig prog = program(type, "prog.s", "lib.s");
        // An SREC program needs no ELF file.
        prog.setELFFileName(type == ProgramType.SREC ? "" : "prog.elf");
        prog.setSRECFileName("prog.srec");
        arch.setProgramConfig(prog);
        assertTrue(arch.hasConfigChanged());

        String saved = dir.resolve("saved.ncf").toString(), again = dir.resolve("again.ncf").toString();
        // Saving clears the changed state, and loading leaves it clear.
        arch.saveConfig(saved);
        assertFalse(arch.hasConfigChanged());

        Nios2 loaded = new Nios2();
        loaded.loadConfig(saved);
        assertFalse(loaded.hasConfigChanged());
        assertEquals(type, loaded.getProgramConfig().getProgramType());
        loaded.saveConfig(again);
        // Saving the loaded configuration again must give identical text, so every field written
        // is read back unchanged.
        assertEquals(Files.readString(Paths.get(saved)), Files.readString(Paths.get(again)));

        // A configuration edited in place and set again counts as changed.
        loaded.getSystemConfig().setCable("other cable");
        // The same, mutated object is passed back, yet the change is still detected.
        loaded.setSystemConfig(loaded.getSystemConfig());
        assertTrue(loaded.hasConfigChanged());
    }

    @Test
    void assemblyProgramIsLinkedAtDeviceBaseAddressesPlusOffsets() throws Exception
    {
        // A tool kit whose tools answer with the command line they were given.
        Path bin = Files.createDirectories(dir.resolve("bin"));
        for (String tool : new String[] { "nios2-elf-as", "nios2-elf-ld", "nios2-elf-objcopy" })
        {
            Files.writeString(bin.resolve(tool), "#!/bin/sh\necho \"got: ${0##*/} $*\"\n").toFile().setExecutable(true);
        }
        Nios2 arch = new Nios2()
        {
            public String getNiosInstallDir()
            {
                // The tools are found under bin of the install directory returned here.
                return dir.toString();
            }
        };
        arch.setSystemConfig(systemConfig());
        ProgramConfig prog = program(ProgramType.ASSEMBLY, "prog.s", "lib.s");
        arch.setProgramConfig(prog);

        assertTrue(arch.compileProgram());
        assertTrue(info.indexOf("got: nios2-elf-as -g -o prog.o prog.s\n") >= 0, info::toString);
        assertTrue(info.indexOf("got: nios2-elf-as -g -o lib.o lib.s\n") >= 0, info::toString);
        // Addresses are device bases plus offsets: 0x10000000 + 0x100 = 0x10000100 for text and
        // 0x08000000 + 0x40 = 0x08000040 for data; object files are listed in source order.
        assertTrue(info.indexOf("got: nios2-elf-ld -e _start -Ttext=0x10000100 -Tdata=0x08000040 -o prog.elf prog.o lib.o\n") >= 0, info::toString);
        assertTrue(info.indexOf("got: nios2-elf-objcopy -O srec prog.elf prog.srec\n") >= 0, info::toString);
        // The ELF and SREC names are taken from the first source file, prog.s.
        assertEquals("prog.elf", prog.getELFFileName());
        assertEquals("prog.srec", prog.getSRECFileName());
    }

    @Test
    void elfProgramIsMadeIntoAnSrecByTheKitsObjcopy() throws Exception
    {
        Nios2 arch = new Nios2();
        arch.init(new String[0]);
        String elf = dir.resolve("prog.elf").toString(), srec = dir.resolve("prog.srec").toString();
        Files.copy(Nios2Test.class.getResourceAsStream("prog.elf"), Paths.get(elf));
        ProgramConfig prog = program(ProgramType.ELF);
        prog.setELFFileName(elf);
        arch.setProgramConfig(prog);

        // Passing errors::toString as the message shows the logged errors if compiling fails.
        assertTrue(arch.compileProgram(), errors::toString);
        assertTrue(info.indexOf("nios2-elf-objcopy -O srec " + elf + " " + srec + "\n") >= 0, info::toString);
        // The SREC file is named after the ELF file and placed beside it.
        assertEquals(srec, prog.getSRECFileName());
        // addi r2, r0, 5; addi r2, r2, 1; br -8 at 0x10000000
        assertTrue(Files.readString(Paths.get(srec)).contains("S31110000000440180004400801006FE3F0002"));
    }

    @Test
    void failingToolMakesCompileFailWithItsOutputLogged() throws Exception
    {
        Nios2 arch = new Nios2();
        arch.init(new String[0]);
        arch.setSystemConfig(systemConfig());
        ProgramConfig prog = program(ProgramType.ASSEMBLY, "prog.s");
        arch.setProgramConfig(prog);

        // With the tools set up by init, the assembler fails and compileProgram returns false.
        assertFalse(arch.compileProgram());
        // The assembler stand-in answers with its command line on its error output.
        assertTrue(errors.indexOf("-o prog.o prog.s") >= 0, errors::toString);
        assertTrue(errors.indexOf("ERROR: nios2-elf-as failed") >= 0, errors::toString);
        // No SREC name is set when a step before objcopy fails.
        assertNull(prog.getSRECFileName());
    }
}
